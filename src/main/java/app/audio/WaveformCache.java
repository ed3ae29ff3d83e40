/*
 * Caches 16-bit sample arrays by integer key, each with its minimum and maximum value. Audio
 * arrives either as a WAV stream, read by AudioUtil.readWavData and converted here from
 * little-endian bytes, or as ready samples. The first entry stored under a key is kept, and later
 * data for that key is ignored.
 */
package app.audio;

import android.util.Log;
import android.util.SparseArray;

import app.music.model.Scale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveformCache {
    private SparseArray<WaveData> waveDataMap;
    private static final String TAG = Scale.class.getSimpleName();

    public WaveformCache() {
        waveDataMap = new SparseArray<>();
    }

    /**
     * A read error is logged and recorded and leaves the key absent, so hasAudioData then reports
     * false.
     */
    public void addAudioData(int key, InputStream is) {
        WaveData waveData = waveDataMap.get(key);
        if (waveData == null) {
            try {
                byte[] data = AudioUtil.readWavData(is);
                // Two bytes per sample; an odd trailing byte is dropped, so 9 bytes give 4
                // samples.
                short[] result = new short[data.length / 2];
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
                addSamples(key, result);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("AudioFileMap", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error extracting data - addAudioData: " + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    public void addSamples(int key, short[] samples) {
        WaveData waveData = waveDataMap.get(key);
        if (waveData == null) {
            waveData = new WaveData(samples);
            waveDataMap.put(key, waveData);
        }
    }

    /**
     * Throws NullPointerException for a key that was never added; the same holds for getSamples,
     * so check hasAudioData first.
     */
    public int getLength(int key) {
        WaveData audioData = waveDataMap.get(key);
        int len = audioData.samples.length;
        return len;
    }

    public short[] getSamples(int key) {
        WaveData waveData = waveDataMap.get(key);
        return waveData.samples;
    }

    public boolean hasAudioData(int key) {
        return waveDataMap.get(key) != null;
    }

    /**
     * The minimum and maximum come from AudioUtil.minMax when the entry is created; the array is
     * stored as passed, without a copy.
     */
    class WaveData {
        short min;
        short max;
        short[] samples;

        public WaveData(short[] samples) {
            short[] values = AudioUtil.minMax(samples);
            min = values[0];
            max = values[1];
            this.samples = samples;
            int maxVolumen = Math.max(Math.abs(max), Math.abs(min));
        }
    }
}
