/*
 * Runs AudioRecorder against Robolectric's ShadowAudioRecord, whose source provider serves as the
 * microphone. Each test installs a provider that fills and paces reads, then calls prepare,
 * startCapture, markStart and stopAndJoin in that order. The first test compares what reaches the
 * ByteSink with the recording file. The second checks that an immediate stop, or a read error,
 * ends capture and releases the AudioRecord. The third splits a VoiceRecording's file and plays
 * the second part through AudioPlayer.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;
import android.os.SystemClock;

import app.AppSettings;
import app.InstrumentCatalog;
import app.media.StorageHelper;
import app.music.model.VoiceRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void recordingKeepsWhatWasCapturedAfterTheMark() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a microphone giving a steady tone-like pattern at about real time
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Alternating 0x10 and 0x20 bytes make every 16-bit sample the same nonzero value.
                for (int i = 0; i < sizeInBytes; i++) audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0x10 : 0x20);
                try {
                    // 96 bytes a millisecond is 48 kHz of 16-bit mono, so a 3840-byte read sleeps
                    // 40 ms.
                    Thread.sleep(sizeInBytes / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        final AtomicInteger captured = new AtomicInteger();
        AudioRecorder recorder = new AudioRecorder(context, new AppSettings(context));
        recorder.setListener(new ByteSink() {
            public void start() { }
            public void stop() { }
            // Counts only the bytes passed to writeSamples; the other sink calls do nothing.
            public void writeSamples(byte[] data, int count, long timeUs) { captured.addAndGet(count); }
            public void writeBytes(byte[] data, int count) { }
            public void flush() { }
        });
        File file = recorder.prepare();
        recorder.startCapture();
        // Lets capture run for a moment before the start is marked.
        Thread.sleep(50);
        recorder.markStart();
        long deadline = System.currentTimeMillis() + 10000;
        while (captured.get() < 96000 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        recorder.stopAndJoin();
        // the latency tail recorded after the stop is cut off the start again: 100 ms of 48 kHz mono 16-bit
        int latencyBytes = AudioUtil.fallbackLatencyMs * 96;
        // latencyBytes is 9600. The sink must have seen at least one second plus that tail, and
        // the file must hold exactly the sink's total minus the tail.
        assertTrue(captured.get() >= 96000 + latencyBytes);
        assertEquals(captured.get() - latencyBytes, file.length());
    }

    /**
     * The timeout bounds the two polling loops below, which would otherwise spin for good if the
     * AudioRecord were never released.
     */
    @Test(timeout = 20000)
    public void aCaptureStoppedAtOnceOrFailingEndsAndFreesTheMicrophone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 960 bytes after a 10 ms sleep is again the real-time rate. Setting an error code later
        // makes every following read fail.
        AtomicInteger readResult = new AtomicInteger(960);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(10);
                return readResult.get();
            }
        });
        AudioRecorder recorder = new AudioRecorder(context, new AppSettings(context));
        // a stop right after the start, before the capture thread runs
        recorder.prepare();
        recorder.startCapture();
        // The loop after the stop waits until the AudioRecord is back in STATE_UNINITIALIZED, the
        // state it reaches once released.
        recorder.stopAndJoin();
        while (recorder.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) Thread.sleep(10);
        // a read that returns an error code
        readResult.set(AudioRecord.ERROR_INVALID_OPERATION);
        // The same recorder is prepared again, so it must be reusable after a stop.
        recorder.prepare();
        recorder.startCapture();
        // Nothing calls stop before the wait: the failing read alone has to end capture and
        // release the AudioRecord. stopAndJoin afterwards must still return.
        recorder.markStart();
        while (recorder.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) Thread.sleep(10);
        recorder.stopAndJoin();
        assertFalse(recorder.isRecording());
    }

    @Test
    public void splitRecordingKeepsBothPartsAndPlays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 10 beats of mono 16-bit PCM at 100 bpm (14400 bytes a beat)
        byte[] pcm = new byte[10 * 14400];
        // Even bytes stay 0 and odd bytes run from 20 to 59, so each little-endian sample lies
        // between 5120 and 15104.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (20 + (i / 2) % 40);
        File file = StorageHelper.createFile(context, InstrumentCatalog.recordingsDir, "rec", true);
        Files.write(file.toPath(), pcm);
        VoiceRecording recording = new VoiceRecording();
        recording.setRecordingFile(file);
        recording.setBpm(100);
        // 144000 bytes in blocks of 14400 give the duration of 10.
        recording.setBlockSize(14400);
        assertEquals(10, recording.getDuration());

        // The split returns the part after block 4, placed at position 4. The original keeps the
        // first four blocks, and each file holds exactly its byte range of the source.
        VoiceRecording second = (VoiceRecording) recording.splitAt(context, 4);
        assertEquals(4, recording.getDuration());
        assertEquals(6, second.getDuration());
        assertEquals(4, second.getChannelPosition());
        assertTrue(Arrays.equals(Arrays.copyOfRange(pcm, 0, 4 * 14400), Files.readAllBytes(recording.getRecordingFile().toPath())));
        assertTrue(Arrays.equals(Arrays.copyOfRange(pcm, 4 * 14400, pcm.length), Files.readAllBytes(second.getRecordingFile().toPath())));

        AudioPlayer player = new AudioPlayer(context);
        player.reset(true);
        // Only the second part is queued, so any sound in the render comes from the split-off
        // file.
        player.queueElement(second, 16);
        player.configure(100, 4, 4, 4, 0, 6, 6);
        // Renders 14400 shorts from the start; a peak above 1000 shows the file's samples reach
        // the mix.
        short[] out = new short[14400];
        player.getEngine().allocateMix(out.length);
        player.getEngine().render(out, 0, out.length);
        int peak = 0;
        for (short v : out) peak = Math.max(peak, Math.abs(v));
        assertTrue(peak > 1000);
    }
}
