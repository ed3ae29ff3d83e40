/*
 * Decodes the first audio track of a file with an asynchronous MediaCodec and writes the decoded
 * bytes to an OutputStream. The caller runs startTranscode, which stores the stream and progress
 * settings and opens the extractor and decoder, then startCodec. From then on the codec drives the
 * work through the callback: input callbacks pull samples from the extractor and report progress,
 * and output callbacks copy decoded bytes to the stream. The finished flag is raised by an
 * end-of-stream output buffer or a codec error; callers poll isFinished before releaseCodec.
 * setCancelled makes the next input callback end the stream.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AacTranscoder {

    private static final String TAG = "";

    /**
     * Count of compressed bytes queued into the decoder so far, used only to compute progress.
     */
    private int bytesDone = 0;
    /**
     * Width of the progress window this decode covers at the top of a 0–100 scale; with 100 the
     * reported value runs from 0 to 100.
     */
    private int progressRange = 0;
    private long totalBytes = 0;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat outputFormat;
    private OutputStream output;

    private ExportListener progressListener;

    /**
     * Set from the codec callbacks and read through isFinished by a polling thread, hence
     * volatile.
     */
    private volatile boolean finished = false;

    private boolean cancelled = false;

    /**
     * Uses the first track whose MIME type starts with "audio/". It selects that track on the
     * extractor, creates a decoder for the same MIME type and configures it with the track's own
     * format.
     */
    private void openDecoder(String filePath) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i ++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);

                    codec = MediaCodec.createDecoderByType(mime);

                    // The callback is installed before configure, as MediaCodec requires for
                    // asynchronous mode.
                    codec.setCallback(createCallback());

                    codec.configure(format, null, null, 0);
                    // Holds the input track format until onOutputFormatChanged replaces it with
                    // the decoder's real output format.
                    outputFormat = format;

                    break;
                }
            }

            // Any failure here is only logged and reported, never rethrown, so startTranscode
            // returns normally whether or not a decoder exists.
            if (codec == null) throw new IllegalArgumentException("No decoder for file format");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PCMAACEncoderDecoder", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error initializing PCMAACEncoderDecoder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The fields are stored before openDecoder because the callbacks read them once the codec
     * runs. The codec is not started here, so startCodec must follow.
     */
    public void startTranscode(ExportListener listener, OutputStream outputStream, String mp3FilePath, long rawAudioBytes, int progressSegment) {
        progressListener = listener;
        progressRange = progressSegment;
        totalBytes = rawAudioBytes;
        output = outputStream;

        openDecoder(mp3FilePath);
    }

    public MediaCodec.Callback createCallback() {
        return new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(MediaCodec mc, int inputBufferId) {
                ByteBuffer inputBuffer = mc.getInputBuffer(inputBufferId);
                //fill inputBuffer with valid data
                int res = extractor.readSampleData(inputBuffer, 0);
                // A read of 0 or -1 means no samples are left. That case, or a cancel request,
                // queues an empty buffer flagged end-of-stream instead of data.
                if (res > 0 && !cancelled) {
                    mc.queueInputBuffer(inputBufferId, 0, res, extractor.getSampleTime(), 0);
                    extractor.advance();
                    bytesDone += res;
                    // Example: with progressRange 100, totalBytes 1000 and bytesDone 250, the
                    // value is 100 - 100 + 250*100/1000 = 25. With a range of 20 it climbs from 80
                    // to 100.
                    progressListener.onSizeChanged((int) (100 - progressRange + (bytesDone * progressRange) / totalBytes), 0);
                } else {
                    mc.queueInputBuffer(inputBufferId, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int outputBufferId, MediaCodec.BufferInfo bufferInfo) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferId);
                byte[] buff = new byte[bufferInfo.size];
                ((Buffer) outputBuffer).position(0);
                outputBuffer.get(buff, 0, bufferInfo.size);
                // A failed write is logged and reported, and decoding goes on; the buffer is still
                // released below.
                try {
                    output.write(buff);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("PCMAACEncoderDecoder", "Error 3");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error writing " + e.getMessage());
                    e.printStackTrace();
                }
                // The buffer is handed back so the codec can reuse it; false means nothing is
                // rendered to a surface.
                codec.releaseOutputBuffer(outputBufferId, false);
                // The end-of-stream buffer's own bytes are written above before completion is
                // flagged.
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    finished = true;
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Log.e(TAG, "Error mediacodec - " + e.getMessage());
                e.printStackTrace();
                // Errors also set finished, so a poller stops waiting; isFinished does not tell an
                // error apart from success.
                finished = true;
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                outputFormat = mediaFormat;
                Log.d(TAG, "Output format changed - " + outputFormat);
            }
        };
    }

    public boolean isFinished() {
        return finished;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void startCodec() {
        codec.start();
    }

    /**
     * Stops and then releases the decoder, after which this instance's codec cannot be started
     * again.
     */
    public void releaseCodec() {
        codec.stop();
        codec.release();
    }
}
