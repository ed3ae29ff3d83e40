/*
 * Writes a playable item, or a mix rendered by a MetronomeRenderer, to a storage document and
 * reports progress and the result through an ExportListener. Each export method opens an output
 * stream through a new StorageHelper, writes its data, and then calls onExport with the helper's
 * last URI and path. Any exception is logged, recorded with Crashlytics and reported as a failed
 * export with a null URI and an empty path. The rendering methods pull fixed-size chunks from the
 * renderer into one reused short buffer. A cancel call sets a flag that those loops test before
 * each chunk, and passes it on to the transcoder when one is set.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.InstrumentCatalog;
import app.media.StorageHelper;
import app.music.model.PlayableItem;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AudioExporter {
    /**
     * Only cancel reads it: when it is non-null it also receives the cancel flag. Nothing in this
     * class assigns it.
     */
    AacTranscoder controller;
    Context context;
    private static final String LOG_TAG = "b";
    /**
     * Once cancel sets it, it stays set for this instance, so a later render on the same object
     * stops before its first chunk. onExport receives it as its first argument.
     */
    boolean cancelled = false;

    /**
     * Reads all the content behind a content URI as text and joins the lines with their line
     * breaks dropped, so "a\nb" comes back as "ab". On a missing file or a read error it logs and
     * returns an empty string; the finally block closes the reader either way.
     */
    public static String readText(Context context, Uri uri) {
        BufferedReader reader = null;
        try {
            File file = new File(uri.getPath());

            InputStream in = context.getContentResolver().openInputStream(uri);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Error leyendo archivo. " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error leyendo archivo. " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, because the success path returns from inside the try.
        return "";
    }

    public AudioExporter(Context context) {
        this.context = context;
        cancelled = false;
    }

    /**
     * Takes effect at the next chunk boundary of a running render loop; a chunk already being
     * rendered or written still finishes.
     */
    public void cancel() {
        cancelled = true;
        if (controller != null) {
            controller.setCancelled(true);
        }
    }

    /**
     * Despite the name, writes only the bytes of the item's type name to a document opened with
     * the JSON MIME type. Progress jumps straight from 0 to 100, and the reported length is always
     * 0.
     */
    public void exportWav(PlayableItem item,
                          ExportListener listener,
                          String exportFileName) {
        try {
            StorageHelper externalStorage = new StorageHelper(context);
            OutputStream os = externalStorage.openDocumentOutput(exportFileName, StorageHelper.MIME_JSON);

            listener.onSizeChanged(0, 0);

            int soundLen = 0;
            os.write(item.getTypeName().getBytes());

            listener.onSizeChanged(100, 0);
            os.close();

            // The first argument is the cancel flag and the second marks success; on the failure
            // path below both are false.
            listener.onExport(
                    cancelled,
                    true,
                    externalStorage.getLastUri(),
                    externalStorage.getLastPath(),
                    StorageHelper.MIME_JSON,
                    soundLen);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(LOG_TAG, "Error exporting wav. " + e.getMessage());
            e.printStackTrace();
            // On failure the listener gets no URI and an empty path, so it must go by the success
            // flag.
            listener.onExport(false, false, null, "", StorageHelper.MIME_JSON, 0);
        }
    }

    /**
     * Encodes a rendered mix to MP3 with LAME at 48000 Hz in and out, stereo, 96 kbps, then
     * replaces the file's tags. The audio goes to a document opened with the AAC MIME type.
     * onExport receives priorityClass in the last slot, where exportWav passes a length.
     */
    public void exportMp3(MetronomeRenderer engine, ExportListener listener, String exportFileName, String author, int priorityClass) {
        try {
            StorageHelper externalStorage = new StorageHelper(context);
            OutputStream os = externalStorage.openAudioOutput(exportFileName, StorageHelper.MIME_AAC);


            int soundLen = engine.getMeasureBytes();
            int numberOfSamplesToEncode = engine.getSamplesPerMeasure();
            // Chunk size in shorts; with interleaved stereo, each render call covers 16384 frames.
            int bufferSize = 32768;
            short[] audioData = new short[32768];
            engine.allocateMix(bufferSize);

            Date today = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTime(today);

            LameBuilder d = new LameBuilder();
            d.setInSampleRate(48000);
            d.setOutBitrate(96);
            d.setMode(LameBuilder.Mode.STEREO);
            d.setOutSampleRate(48000);

            AndroidLame lame = d.build();
            // 32768 + 7200 = 39968 bytes. The same buffer takes each chunk's encoded output and
            // later the flush output, and each is written out before the buffer is reused.
            byte[] mp3Buffer = new byte[bufferSize + 7200];

            // Progress starts at 1, so listeners see that the export has begun before the first
            // chunk is rendered.
            listener.onSizeChanged(1, priorityClass);

            int totWrite = 0;
            // Walks the measure in chunks, with totWrite as the render offset. For example, 100000
            // samples are rendered as 32768, 32768, 32768 and a final 1696.
            while (totWrite < numberOfSamplesToEncode && !cancelled) {
                int buffLen = Math.min(numberOfSamplesToEncode - totWrite, bufferSize);

                engine.render(audioData, totWrite, buffLen);
                // interleaved stereo: the encoder takes the sample count per channel
                int bytesEncoded = lame.encodeBufferInterleaved(audioData, buffLen / 2, mp3Buffer);

                // The encoder may hold input back and return 0 bytes for a chunk, so only a
                // positive count is written.
                if (bytesEncoded > 0) {
                    os.write(mp3Buffer, 0, bytesEncoded);
                }
                totWrite += buffLen;

                // The multiplication is done in long before dividing, so totWrite × 100 cannot
                // overflow an int; 32768 of 100000 gives 32 percent. A 0 result is not sent, so
                // the earlier 1 is never followed by a 0.
                long pctAux = totWrite * 100L;
                pctAux /= numberOfSamplesToEncode;
                if (pctAux > 0) {
                    listener.onSizeChanged((int) pctAux, priorityClass);
                }
            }

            // Writes out the frames the encoder still holds; without this the tail of the audio
            // would be missing from the file.
            int finalByteEncoded = lame.flush(mp3Buffer);
            if (finalByteEncoded > 0) {
                os.write(mp3Buffer, 0, finalByteEncoded);
            }

            os.close();
            lame.close();

            // The file is copied to a temporary cache file and the original is deleted, so that
            // mp3agic can read the copy and save a retagged file back to the original path.
            // mp3agic refuses to save over the file it was read from.
            File inFile = new File(externalStorage.getLastPath());
            File outFile = File.createTempFile("prefix", "mp3", context.getCacheDir());

            StorageHelper.copyFile(inFile, outFile);
            inFile.delete();

            Mp3File mp3file = new Mp3File(outFile.getPath());
            // Strips every existing tag, so the tag set below replaces whatever the encoder or an
            // earlier file left.
            if (mp3file.hasId3v1Tag()) {
                mp3file.removeId3v1Tag();
            }
            if (mp3file.hasId3v2Tag()) {
                mp3file.removeId3v2Tag();
            }
            if (mp3file.hasCustomTag()) {
                mp3file.removeCustomTag();
            }

            // Now let's get an ID3v2 tag for this mp3file and set the values:
            ID3v2 id3v2Tag;
            // The tag was removed above, so this check is false and a new ID3v2.4 tag is always
            // created and attached.
            if (mp3file.hasId3v2Tag()) {
                id3v2Tag = mp3file.getId3v2Tag();
            } else {
                // mp3 does not have an ID3v2 tag, let's create one..
                id3v2Tag = new ID3v24Tag();
                mp3file.setId3v2Tag(id3v2Tag);
            }
            id3v2Tag.setTrack("1");
            id3v2Tag.setArtist(author);
            id3v2Tag.setTitle(exportFileName);
            // The year comes from the device clock at the time of export.
            id3v2Tag.setYear("" + cal.get(Calendar.YEAR));
            id3v2Tag.setComment("Software: Music Creator App");
            id3v2Tag.setUrl("https://play.google.com/store/apps/details?id=com.example.songapp&hl=es&gl=US");

            mp3file.save(externalStorage.getLastPath());

            // The success report names the AAC MIME type and passes priorityClass as its last
            // argument.
            listener.onExport(
                    cancelled,
                    true,
                    externalStorage.getLastUri(),
                    externalStorage.getLastPath(),
                    StorageHelper.MIME_AAC,
                    priorityClass);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(LOG_TAG, "Error exporting mp3. " + e.getMessage());
            e.printStackTrace();
            listener.onExport(false, false, null, "", StorageHelper.MIME_AAC, priorityClass);
        }
    }

    /**
     * Despite the name, this writes MIDI through the writer, and success is reported with the MIDI
     * MIME type while failure is reported with AAC.
     */
    public void exportMp3FromItem(PlayableItem item, ExportListener listener, String exportFileName, String author, int priorityClass) {
        try {
            StorageHelper externalStorage = new StorageHelper(context);
            // MidiWriter receives the stream and the listener, so for this export the progress
            // events come from the writer and not from this method.
            OutputStream os = externalStorage.openAudioOutput(exportFileName, StorageHelper.MIME_MIDI);

            new MidiWriter(item).writeTo(
                    os,
                    listener,
                    priorityClass);

            listener.onExport(
                    cancelled,
                    true,
                    externalStorage.getLastUri(),
                    externalStorage.getLastPath(),
                    StorageHelper.MIME_MIDI,
                    priorityClass);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(LOG_TAG, "Error exporting mp3. " + e.getMessage());
            e.printStackTrace();
            listener.onExport(false, false, null, "", StorageHelper.MIME_AAC, priorityClass);
        }
    }

    /**
     * Renders the mix to a 16-bit PCM WAV file: a header for 2 channels at 48000 Hz, then
     * little-endian sample chunks, then a plain text trailer with the author and the app name
     * after the samples.
     */
    public void exportWavWithTags(MetronomeRenderer engine, ExportListener listener, String exportFileName, String author, int priorityClass) {
        try {
            StorageHelper externalStorage = new StorageHelper(context);
            OutputStream os = externalStorage.openAudioOutput(exportFileName, StorageHelper.MIME_WAV);

            int soundLen = engine.getMeasureBytes();
            // The header length comes from getMeasureBytes before any sample is rendered, not from
            // the count actually written.
            os.write(AudioUtil.wavHeader(soundLen, 2, 48000));

            int totalSamples = engine.getSamplesPerMeasure();
            int chunkSamples = 32768;

            short[] audioData = new short[chunkSamples];
            // Two bytes for each 16-bit sample, so 32768 shorts fill 65536 bytes.
            byte[] mp3Buffer = new byte[chunkSamples * 2];

            engine.allocateMix(chunkSamples);

            listener.onSizeChanged(1, priorityClass);

            int totWrite = 0;
            while (totWrite < totalSamples && !cancelled) {
                int buffLen = Math.min(totalSamples - totWrite, chunkSamples);

                engine.render(audioData, totWrite, buffLen);
                // Converts the whole short buffer to little-endian bytes, the byte order WAV uses.
                // Only buffLen × 2 bytes are written, so samples left from an earlier, longer
                // chunk at the end of the array are ignored.
                ByteBuffer.wrap(mp3Buffer)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .put(audioData);

                os.write(mp3Buffer, 0, buffLen * 2);

                totWrite += buffLen;
                long pctAux = totWrite * 100L;
                pctAux /= totalSamples;
                if (pctAux > 0) {
                    listener.onSizeChanged((int) pctAux, priorityClass);
                }
            }
            // This text comes after the sample data and is not counted in the length written in
            // the header.
            os.write(("CreatedBy: " + author + " Software: " + InstrumentCatalog.appName).getBytes());
            os.close();

            listener.onExport(
                    cancelled,
                    true,
                    externalStorage.getLastUri(),
                    externalStorage.getLastPath(),
                    StorageHelper.MIME_WAV,
                    priorityClass);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioExportManager", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(LOG_TAG, "Error exporting wav. " + e.getMessage());
            e.printStackTrace();
            listener.onExport(false, false, null, "", StorageHelper.MIME_WAV, priorityClass);
        }
    }
}
