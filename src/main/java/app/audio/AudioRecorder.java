/*
 * Records 48 kHz mono 16-bit PCM from the default audio source on a background thread into a new
 * file and passes every buffer read to an optional ByteSink. prepare must run first: it creates
 * the file, reloads settings, sizes the buffer and builds the AudioRecord. startCapture then runs
 * recordLoop on a new thread until requestStop or stopAndJoin. Bytes reach the file only after
 * markStart has set a timestamp, while the listener sees all bytes. With trimStart on, recording
 * continues past the stop by the configured latency, and the same byte count is then cut from the
 * start of the file.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import app.AppSettings;
import app.InstrumentCatalog;
import app.media.StorageHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorder {

    private static final String TAG = "";

    private AppSettings settings;

    private Context context;

    private Thread thread;
    AudioRecord recorder;
    private File outputFile;
    byte buffer[];
    /**
     * System.nanoTime() taken at markStart. Zero means no mark yet, so nothing is written to the
     * file.
     */
    private long markTime;
    private boolean trimStart;

    private ByteSink listener;

    /**
     * Both flags are written by caller threads and read by the recording thread, hence volatile.
     */
    public volatile boolean running;
    public volatile boolean stopRequested;

    public AudioRecorder(Context context, AppSettings settings) {
        this.context = context;
        this.settings = settings;
        trimStart = true;
    }

    /**
     * Runs on the capture thread and shares this object's monitor with prepare, so a prepare call
     * waits for a running loop to end.
     */
    private synchronized void recordLoop() throws Exception {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        int bytesRead;

        // The listener is flushed before any new audio reaches it.
        if (listener != null) listener.flush();

        OutputStream os = new FileOutputStream(outputFile);

        recorder.startRecording();

        while (!stopRequested) {
            bytesRead = recorder.read(buffer, 0, buffer.length);
            // The listener receives every buffer, including audio read before markStart.
            if (listener != null) listener.writeBytes(buffer, bytesRead);
            if (markTime > 0 && !stopRequested) {
                // Elapsed time since the mark in milliseconds; for example, 1,500,000,000 ns gives
                // 1500.
                long timePlayed = ((System.nanoTime()) - markTime) / 1000000;
                if (listener != null) listener.writeSamples(buffer, bytesRead, timePlayed);
                os.write(buffer, 0, bytesRead);
            }
        }
        // keep recording for the latency duration; the same amount is trimmed from the start afterwards
        if (trimStart) {
            // Converts the latency in ms to bytes at 48000 samples per second and 2 bytes per mono
            // sample. For example, 100 ms gives 0.1 * 48000 * 2 = 9600 bytes. Whole buffers are
            // read, so the total can pass this count by up to one buffer.
            float latencyBytes = (settings.latencyValue / 1000f) * 48000f * 2f;
            int totalRead = 0;
            while(totalRead < latencyBytes) {
                bytesRead = recorder.read(buffer, 0, buffer.length);
                totalRead += bytesRead;
                if (listener != null) listener.writeBytes(buffer, bytesRead);
                // Unlike the main loop, there is no stopRequested check here, because the stop has
                // already been requested.
                if (markTime > 0) {
                    long timePlayed = ((System.nanoTime()) - markTime) / 1000000;
                    if (listener != null) listener.writeSamples(buffer, bytesRead, timePlayed);
                    os.write(buffer, 0, bytesRead);
                }
            }
        }

        // The recorder is released here, so each capture needs a new prepare.
        recorder.stop();
        recorder.release();

        os.flush();
        os.close();
        // The trim runs only after the stream is closed, because trimLeadingBytes reopens the file
        // by its path.
        if (trimStart) trimLeadingBytes();
        if (stopRequested) {
            if (listener != null) listener.stop();
        }
        // When stopRequested is still set, the listener gets stop() and then start(), in that
        // order.
        if (listener != null) listener.start();
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isRecording() {
        return running;
    }

    /**
     * From this point buffers go to the file, and writeSamples receives the time elapsed since
     * this mark.
     */
    public void markStart() {
        markTime = System.nanoTime();
    }

    @SuppressLint("MissingPermission")
    public synchronized File prepare() throws Exception {
        running = false;
        stopRequested = false;

        outputFile = StorageHelper.createFile(context, InstrumentCatalog.recordingsDir, "rec", true);

        settings.loadSettings();

        markTime = 0;

        int _bufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (_bufferSize == AudioRecord.ERROR || _bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // Fallback size of 48000 * 2 bytes, which is one second of mono 16-bit audio at this
            // rate.
            _bufferSize = 48000 * 2;
        }
        buffer = new byte[_bufferSize];

        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                _bufferSize
        );
        // Throws so the caller gets no file for a recorder that cannot start; the file created
        // above is left in place.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio Record can't initialize!");
            throw new Exception("Audio Record can't initialize!");
        }
        // Effects are attached to the recorder's session: echo cancelling and noise suppression
        // are turned on when available, and automatic gain control is turned off. The effect
        // objects are not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler echoCancel = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCancel != null) {
                    if (!echoCancel.getEnabled()) echoCancel.setEnabled(true);
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(
                        recorder.getAudioSessionId());
                if (noiseSuppressor != null) {
                    if (!noiseSuppressor.getEnabled()) noiseSuppressor.setEnabled(true);
                }
            }
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl automaticGainControl = AutomaticGainControl.create(
                        recorder.getAudioSessionId());
                if (automaticGainControl != null) {
                    automaticGainControl.setEnabled(false);
                }
            }
        }

        return outputFile;
    }

    public void setListener(ByteSink listener) {
        this.listener = listener;
    }

    public void setTrimStart(boolean trimStart) {
        this.trimStart = trimStart;
    }

    /**
     * A pending stop request is cleared even when a thread already exists. While the thread field
     * is set, no new thread is started; only stopAndJoin clears that field.
     */
    public void startCapture() {
        stopRequested = false;
        if (thread != null) return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // running is set on the new thread, so isRecording can still return false
                    // right after startCapture returns.
                    running = true;
                    recordLoop();
                    running = false;
                } catch (Exception e) {
                    // On failure the recorder is released and running is reset, so stopAndJoin's
                    // wait can end.
                    recorder.release();
                    running = false;
                    FirebaseCrashlytics.getInstance().setCustomKey("AudioRecorder", "Error 1");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error while recording: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Requests a stop and spins until the capture thread clears running, then clears the thread
     * field so startCapture can start another. If the thread has already ended, the field is left
     * set.
     */
    public void stopAndJoin() {
        if (thread != null && thread.isAlive()) {
            requestStop();
            while (running) { //wait for thread to finish
                //block
            }
            thread = null;
        }
    }

    /**
     * Recomputes the latency byte count from freshly loaded settings and skips that many bytes. It
     * reads the rest into memory, writes it to a ".tmp" file beside the original, and renames that
     * file over the original. For example, a 1,000,000-byte file with 9600 latency bytes is left
     * with 990,400 bytes.
     */
    public void trimLeadingBytes() {
        try {
            settings.loadSettings();
            float latencyBytes = (settings.latencyValue / 1000f) * 48000f * 2f;
            InputStream is = new FileInputStream(outputFile);
            is.skip((long) latencyBytes);
            byte[] buff = new byte[(int) (outputFile.length() - (int) latencyBytes)];
            is.read(buff);
            is.close();
            File trimmedFile = new File(outputFile.getPath() + ".tmp");
            OutputStream os = new FileOutputStream(trimmedFile);
            os.write(buff);
            os.flush();
            os.close();
            trimmedFile.renameTo(outputFile);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioRecorder", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
