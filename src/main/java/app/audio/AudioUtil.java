/*
 * Static helpers for 16-bit PCM audio. They build and read a 44-byte WAV header, wrap raw PCM in
 * it, and decode a compressed file to raw bytes by running AacTranscoder and polling it. Other
 * helpers estimate how long an AudioTrack still needs to play its queued frames, find a sample
 * array's range, and load PCM into short arrays, either as is or with every sample doubled.
 */
package app.audio;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.MusicUtils;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtil {

    private static final String TAG = "";

    /**
     * Multiplies before dividing to keep precision; for example, 48000 frames at 48000 Hz gives
     * 1,000,000,000 ns.
     */
    private static long framesToNanos(long frameCount, int sampleRate) {
        return frameCount * 1000000000l / sampleRate;
    }

    /**
     * Latency in ms returned by playbackLatency when neither the timestamp nor getLatency yields a
     * value.
     */
    public static int fallbackLatencyMs = 100;

    /**
     * Builds the 44-byte header: "RIFF", the chunk size, "WAVE", a 16-byte "fmt " chunk with
     * format code 1 (PCM), channel count, rate, byte rate, block align and 16 bits per sample,
     * then "data" and its length. The chunk size is pcmLength + 36, which is the 44-byte header
     * minus the first 8 bytes. Stereo at 48000 Hz gives a byte rate of 192000 and a block align of
     * 4.
     */
    public static byte[] wavHeader(int pcmLength, int channels, int sampleRate) {
        byte[] cLen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pcmLength + 36).array();
        byte[] cChannels = {(byte) channels, 0};
        byte[] sRate = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate).array();
        byte[] byteRate = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate * channels * 16 / 8).array();
        byte[] blockAlign = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (channels * 16 / 8)).array();
        byte[] bitsPerSample = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 16).array();
        byte[] dataLen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pcmLength).array();
        return ArrayUtils.concatByteArrays("RIFF".getBytes(),
                cLen, "WAVE".getBytes(), "fmt ".getBytes(),
                new byte[] {16, 0, 0, 0}, new byte[] {1, 0}, cChannels, sRate,
                byteRate, blockAlign, bitsPerSample,
                "data".getBytes(), dataLen);
    }

    /**
     * Returns {min, max}; an empty array yields {Short.MAX_VALUE, Short.MIN_VALUE}.
     */
    public static short[] minMax(short[] data) {
        short min = Short.MAX_VALUE;
        short max = Short.MIN_VALUE;
        for (short d : data) {
            if (min > d) min = d;
            if (max < d) max = d;
        }
        return new short[] {min, max};
    }

    /**
     * Writes a header fixed at 2 channels and 48000 Hz, whatever the input holds, then copies the
     * PCM in 65535-byte chunks. An empty input produces an empty output file. The PCM file is
     * deleted only when the copy completes without an exception.
     */
    public static void wrapAsWav(File pcmFile, File outputWav, boolean deletePcmFile) {
        try {
            InputStream is = new FileInputStream(pcmFile);
            OutputStream os = new FileOutputStream(outputWav);
            long cLen = pcmFile.length();
            if (cLen > 0) {
                byte[] data = new byte[65535];
                int b;
                os.write(AudioUtil.wavHeader((int) cLen,
                        2,
                        48000)
                );
                while ((b = is.read(data)) != -1) {
                    os.write(data, 0, b);
                }
            }
            is.close();
            os.close();
            if (deletePcmFile) pcmFile.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error converting file to wav. " + e.getMessage());
            e.printStackTrace();
        }
    }

    // decodes the compressed audio file into raw PCM written to outputFile
    public static void decodeMp3ToWav(File mp3File, File outputFile, boolean deletePcmFile) {
        try {
            OutputStream os = new FileOutputStream(outputFile);
            long cLen = mp3File.length();
            // Four minutes expressed in ms, which is 240000.
            long timeOut = 4L * 60L * 1000L;

            AacTranscoder pp = new AacTranscoder();
            // The listener does nothing, and a progress segment of 100 makes the transcoder report
            // values from 0 to 100.
            pp.startTranscode(new ExportListener() {
                @Override
                public void onExport(boolean isSuccess, boolean isRunning, Uri outputFilePath, String savedFileName, String savedFilePath, int reason) {

                }

                @Override
                public void onSizeChanged(int size, int max) {

                }
            }, os, mp3File.getAbsolutePath(), cLen, 100);
            pp.startCodec();
            long current = System.currentTimeMillis();
            // Polls the transcoder until its callbacks report completion. Passing the timeout
            // throws into the catch below, where the error is only logged and reported.
            while (!pp.isFinished()) {
                MusicUtils.busyWaitNanos(100);
                if (System.currentTimeMillis() - current > timeOut) throw new Exception("Error wainting decoder to finish - timeout");
            }
            pp.releaseCodec();

            os.close();
            // Despite the parameter name, the file deleted here is the compressed source.
            if (deletePcmFile) mp3File.delete();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error decoding mp3. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the remaining playback time in nanoseconds. With a timestamp, the frames not yet
     * presented are converted to time and added to the timestamp's nanoTime, then the current time
     * is subtracted. For example, totalFrames 96000, framePosition 48000 at 48000 Hz leaves 1 s; a
     * timestamp taken 0.2 s ago gives about 0.8 s.
     */
    public static long playbackLatency(AudioTrack audioTrack, long totalFrames, int sampleRate) {
        long nanoseconds = 0;
        if (Build.VERSION.SDK_INT >= 19 && audioTrack != null) {
            AudioTimestamp timestamp = new AudioTimestamp();
            if(audioTrack.getTimestamp(timestamp)) {
                long lastFrame = totalFrames;
                long madeFrame = timestamp.framePosition;
                long leftFrame = lastFrame - madeFrame;
                long leftNanos = framesToNanos(leftFrame, sampleRate);
                long totalPlayTime = leftNanos + timestamp.nanoTime;
                long currentTime = System.nanoTime();
                nanoseconds = totalPlayTime - currentTime;
            }
        }
        // fall back to the hidden getLatency() on API 18+
        if (nanoseconds == 0 && Build.VERSION.SDK_INT >= 18) {
            try {
                // getLatency is not part of the public AudioTrack API, so it is reached by
                // reflection; its result is in ms. A failure here is only reported.
                Method m = AudioTrack.class.getMethod("getLatency", null);
                int latencyMillis = ((Integer) m.invoke(audioTrack, null)).intValue();
                nanoseconds = latencyMillis * 1000000L;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 4");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Only an exact zero falls back, giving 100 ms as 100,000,000 ns by default; a nonzero
        // result, negative or not, is returned as computed.
        return nanoseconds == 0 ? fallbackLatencyMs * 1000000 : nanoseconds;
    }

    /**
     * Skips 40 bytes to reach the little-endian data length at offset 40 of the header layout
     * wavHeader writes, then reads up to that many bytes. If no length could be read, it collects
     * whatever remains. The caller's stream is closed here.
     */
    public static byte[] readWavData(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] sizeReadBuffer = new byte[4];
        byte[] data;
        int b;
        is.skip(40);
        long redCount = is.read(sizeReadBuffer);
        if (redCount == -1) {
            data = new byte[65535];
            while ((b = is.read(data)) != -1) {
                baos.write(data, 0, b);
            }
        } else {
            int size = ByteBuffer.wrap(sizeReadBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
            data = new byte[size];
            int len = 0;//the length of data
            while (len < size && (b = is.read(data, len, size - len)) != -1) len += b;
            if (redCount != -1) {
                b = len;
                baos.write(data, 0, b);
            }
        }
        byte[] decryptedData = baos.toByteArray();
        baos.close();
        is.close();

        return decryptedData;
    }

    public static short[] readShorts(File pcmFile) {
        return readSamples(pcmFile, false);
    }

    /**
     * Reads the whole file as little-endian 16-bit samples. With keepAsIs, it returns size/2
     * shorts. Otherwise it returns size shorts with each sample written twice in a row. Errors
     * return null.
     */
    public static short[] readSamples(File pcmFile, boolean keepAsIs) {
        try {
            InputStream is = new FileInputStream(pcmFile);

            int size = (int) pcmFile.length();
            byte[] arr = new byte[size];
            is.read(arr);
            is.close();

            if (keepAsIs) {
                short[] shortArr = new short[size / 2];
                ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArr, 0, size / 2);
                return shortArr;
            } else {
                // duplicate every sample, filling the array from the end backwards
                short[] shortArr = new short[size];
                ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArr, 0, size / 2);
                int half = size / 2 - 1;
                for (int i = 0; i < size / 2; i++) {
                    // Writing from the end backwards never overwrites a source sample before it is
                    // copied. For example, samples [a, b] with size 4: i=0 sets [3] and [2] to b,
                    // i=1 sets [1] to a, and [0] already holds a, giving [a, a, b, b].
                    shortArr[size - 2 - i * 2 + 1] = shortArr[half - i];
                    if (half - i > 0) shortArr[size - 2 - i * 2] = shortArr[half - i];
                }
                return shortArr;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioUtil", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }
}
