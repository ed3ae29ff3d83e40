/*
 * Builds a fixed two-row composition, queues it on an AudioPlayer, and checks what comes out: the
 * engine's PCM, the playback callbacks, and the WAV, MP3 and MIDI files AudioExporter writes.
 * setUp loads the piano, two pitches and the rhythm from the app's database and configures the
 * player before each test, so every test starts from the same engine state; tearDown stops
 * playback. renderAll pulls the engine's whole measure in 32768-short chunks, and peak measures
 * loudness over a range, so timing checks are step index times STEP. The export tests read the
 * path and MIME type that the shared listener keeps from onExport.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.Note;
import app.music.model.Pitch;
import app.music.model.Rhythm;
import com.android.providers.media.MediaProvider;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A known composition (piano C4 and E4 at steps 4 and 6, the seeded rock rhythm at step 16, 32 steps at
 * 100 bpm) played and exported the way the manual-mode editor hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExportTest {

    private static final int LENGTH = 32;
    /**
     * This follows from the 48000 Hz stereo format the WAV test checks: 100 bpm gives 28800 frames
     * a beat, or 57600 interleaved shorts. Four steps a beat (the MIDI test puts a step at 120 of
     * 480 ticks) makes 14400 shorts a step. So LENGTH * STEP is 460800 shorts, or 921600 bytes of
     * PCM.
     */
    private static final int STEP = 14400; // interleaved shorts per step at 100 bpm, 4/4, mode 4

    private Context context;
    private Composition composition;
    private AudioPlayer player;
    /**
     * These are written by the shared listener's onExport, and the tests read them right after the
     * export call returns.
     */
    private String exportedPath;
    private String exportedMime;
    private boolean exportCancelled;
    /**
     * Keeps only the values of the last onExport call; progress reports are ignored.
     */
    private final ExportListener listener = new ExportListener() {
        @Override
        public void onExport(boolean cancelled, boolean done, Uri uri, String path, String mime, int quality) {
            exportCancelled = cancelled;
            exportedPath = path;
            exportedMime = mime;
        }

        @Override
        public void onSizeChanged(int progress, int max) {
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MediaProvider.register();
        Instrument piano = new Instrument();
        piano.setItemId(1L);
        // Each load is asserted, so a failed database read stops the test in setup instead of
        // showing up later as a silent render.
        assertTrue(piano.loadFromDatabase(context));
        Melody melody = new Melody();
        melody.setInstrument(piano);
        // The melody spans 16 steps and sits at step 4 of its row, so its notes at 0 and 2 sound
        // at steps 4 and 6 of the composition.
        melody.setDuration(16);
        melody.setChannelPosition(4);
        melody.setNotes(new ArrayList<>(Arrays.asList(note(49, 0), note(53, 2))));
        Channel melodyChannel = new Channel(0, 2, 0);
        melodyChannel.setInstrument(piano);
        melodyChannel.addElement(melody);
        Rhythm rock = new Rhythm();
        rock.setItemId(1L);
        assertTrue(rock.loadFromDb(context));
        // Placed at step 16, the rhythm first sounds in the second half of the 32 steps.
        rock.setChannelPosition(16);
        Channel rhythmChannel = new Channel(0, 3, 1);
        rhythmChannel.addElement(rock);
        composition = new Composition();
        composition.setBpm(100);
        composition.addChannel(melodyChannel);
        composition.addChannel(rhythmChannel);

        player = new AudioPlayer(context);
        player.reset(true);
        player.queueAudioFile(composition, LENGTH);
        // Looping is off, so the playback test gets one wrap and an end callback.
        player.setLooping(false);
        player.configure(100, 4, 4, 4, 0, LENGTH, LENGTH);
    }

    @After
    public void tearDown() {
        // Stops any playback the playback test started, so it does not run on into the next test.
        player.stopPlayback();
    }

    private MelodyNote note(long noteId, int position) {
        // Each note is one step long, which is why the MIDI note-off comes 120 ticks after its
        // note-on.
        return new MelodyNote(new Note(pitch(noteId), 0), 1.0, position, 1);
    }

    private Pitch pitch(long noteId) {
        Pitch pitch = new Pitch();
        pitch.setNoteId(noteId);
        assertTrue(pitch.load(context));
        return pitch;
    }

    private short[] renderAll() {
        MetronomeRenderer engine = player.getEngine();
        // pcm is sized from the engine's measure, 460800 shorts here, and filled in 14 full chunks
        // of 32768 shorts plus a last one of 2048.
        short[] pcm = new short[engine.getSamplesPerMeasure()];
        short[] chunk = new short[32768];
        // The mix buffer is allocated for the chunk size before rendering, and no render call
        // below asks for more than that.
        engine.allocateMix(chunk.length);
        for (int done = 0; done < pcm.length; done += chunk.length) {
            int len = Math.min(chunk.length, pcm.length - done);
            // Renders len shorts, starting at offset done of the measure, into the start of chunk;
            // they are then copied to the same offset in pcm.
            engine.render(chunk, done, len);
            System.arraycopy(chunk, 0, pcm, done, len);
        }
        return pcm;
    }

    private static int peak(short[] pcm, int from, int to) {
        int max = 0;
        // Absolute values are taken as ints, so Short.MIN_VALUE counts as 32768 instead of
        // overflowing.
        for (int i = from; i < to; i++) max = Math.max(max, Math.abs(pcm[i]));
        return max;
    }

    @Test
    public void rendersTheCompositionWhereItsNotesAre() {
        // Each range is one step: silence before step 4, sound at the steps where the two notes
        // and the rhythm start, and a cap on the loudest sample anywhere.
        short[] pcm = renderAll();
        assertEquals(LENGTH * STEP, pcm.length);
        assertEquals(0, peak(pcm, 0, 4 * STEP));
        assertTrue(peak(pcm, 4 * STEP, 5 * STEP) > 1000);
        assertTrue(peak(pcm, 6 * STEP, 7 * STEP) > 1000);
        assertTrue(peak(pcm, 16 * STEP, 17 * STEP) > 1000);
        assertTrue(peak(pcm, 0, pcm.length) <= 28016);
        // stereo: the right slot copies the left
        assertEquals(pcm[4 * STEP + 100], pcm[4 * STEP + 101]);
    }

    @Test
    public void aSampleReadInPiecesIsKeptWhole() throws Exception {
        Pitch c4 = pitch(49);
        WaveformCache cache = new WaveformCache();
        // The first copy reads the stream as it comes; the second gets the same bytes in reads of
        // at most 1000. Both must decode to identical samples.
        cache.addAudioData(1, c4.openAudioStream(context, 1L, null));
        // a stream that hands out at most 1000 bytes a read, as an asset or network stream may
        cache.addAudioData(2, new FilterInputStream(c4.openAudioStream(context, 1L, null)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        });
        // A sample longer than one capped read shows that the second copy really took several
        // reads.
        assertTrue(cache.getLength(1) > 1000);
        assertArrayEquals(cache.getSamples(1), cache.getSamples(2));
    }

    @Test
    public void metronomeClicksOnTheBeatWhenSoundIsOn() {
        // At four steps a beat, beats start at steps 0, 4, 8 and so on. Steps 2 and 3 fall between
        // the first two beats, and step 8 holds no note of the composition.
        player.setSoundOn(true);
        short[] pcm = renderAll();
        // the click (instrument 8) on step 0, where the composition is silent, and not between beats
        assertTrue(peak(pcm, 0, STEP) > 1000);
        assertEquals(0, peak(pcm, 2 * STEP, 4 * STEP));
        assertTrue(peak(pcm, 8 * STEP, 9 * STEP) > 0);
    }

    @Test
    public void playsToTheEndAndReportsIt() throws Exception {
        // One-element arrays let the listener callbacks hand values back to the test thread. The
        // latches cap the waits at 10 and 60 seconds.
        final int[] lastCursor = {0};
        final int[] wraps = {0};
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        player.addListener(new PositionListener() {
            public void onStartAt(long t) { }
            public void onChunk(long t, int cursor, float fraction) { lastCursor[0] = cursor; }
            public void onPlaybackStopped(long t) { }
            public void onPlaybackEnded(long t) { ended.countDown(); }
            public void onLoop(long t, int loops) { wraps[0] = loops; }
            public void onPlaybackStarted() { started.countDown(); }
        });
        player.startPlayback();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertTrue(ended.await(60, TimeUnit.SECONDS));
        // Even with looping off, the player reports exactly one loop when it reaches the end of
        // the range.
        assertEquals(1, wraps[0]);
        // streamed to the end of the composition (the wrapping block is the last one)
        assertTrue(LENGTH * STEP - lastCursor[0] <= 256);
    }

    @Test
    public void exportsWavWithCanonicalHeader() throws Exception {
        // Read before the export, so the header can be checked against the engine's own byte
        // count.
        int dataBytes = player.getEngine().getMeasureBytes();
        new AudioExporter(context).exportWavWithTags(player.getEngine(), listener, "song", "me", 0);
        byte[] file = Files.readAllBytes(new File(exportedPath).toPath());
        ByteBuffer header = ByteBuffer.wrap(file, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4));
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        assertEquals(dataBytes + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8));
        assertEquals(16, header.getInt(16));
        // Format 1 is PCM. The byte rate is 48000 frames times 2 channels times 2 bytes, 192000,
        // and each frame is a 4-byte block of 16-bit samples.
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(192000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4));
        assertEquals(dataBytes, header.getInt(40));
        // 460800 shorts at 2 bytes each is 921600 bytes.
        assertEquals(LENGTH * STEP * 2, dataBytes);
        // the app's own reader takes exactly the data chunk back
        assertEquals(dataBytes, AudioUtil.readWavData(new FileInputStream(exportedPath)).length);
        assertFalse(exportCancelled);
    }

    @Test
    public void cancelledWavExportStopsAfterTheCurrentChunk() throws Exception {
        final AudioExporter exporter = new AudioExporter(context);
        // Forwards the result to the shared listener, so exportCancelled and exportedPath get set
        // as in the other tests.
        exporter.exportWavWithTags(player.getEngine(), new ExportListener() {
            @Override
            public void onExport(boolean cancelled, boolean done, Uri uri, String path, String mime, int quality) {
                listener.onExport(cancelled, done, uri, path, mime, quality);
            }

            @Override
            public void onSizeChanged(int progress, int max) {
                // Cancels once progress passes 1; the size check below expects the exporter to
                // finish the current chunk and still write the trailer.
                if (progress > 1) exporter.cancel();
            }
        }, "song", "me", 0);
        assertTrue(exportCancelled);
        // header, one chunk of 32768 shorts, the trailer
        assertEquals(44 + 65536 + "CreatedBy: me Software: ".length(),
                new File(exportedPath).length() - app.InstrumentCatalog.appName.length());
    }

    @Test
    public void exportsMp3WithItsTag() throws Exception {
        new AudioExporter(context).exportMp3(player.getEngine(), listener, "song", "me", 0);
        Mp3File mp3 = new Mp3File(exportedPath);
        // This is 96 kbps stereo at 48 kHz. 460800 shorts over 2 channels over 48 frames a
        // millisecond gives 4800 ms, allowed 100 ms either way.
        assertEquals(48000, mp3.getSampleRate());
        assertEquals(96, mp3.getBitrate());
        assertEquals("Stereo", mp3.getChannelMode());
        assertEquals(LENGTH * STEP / 2 / 48, mp3.getLengthInMilliseconds(), 100);
        assertEquals("song", mp3.getId3v2Tag().getTitle());
        assertEquals("me", mp3.getId3v2Tag().getArtist());
    }

    @Test
    public void exportsMidiWithTheNotesAtTheirTicks() throws Exception {
        // This export takes the composition rather than the engine and reports the MIDI MIME type.
        new AudioExporter(context).exportMp3FromItem(composition, listener, "song", "me", 0);
        assertEquals("audio/mid", exportedMime);
        Sequence midi = MidiSystem.getSequence(new File(exportedPath));
        // 480 ticks a quarter and four steps a quarter make 120 ticks a step, so step 4 is tick
        // 480 and step 16 is tick 1920.
        assertEquals(480, midi.getResolution());
        Track[] tracks = midi.getTracks();
        // A first track holds the tempo, followed by the piano and drum tracks checked below.
        assertEquals(3, tracks.length);
        // tempo of the composition: 60000000 / 100 us per quarter
        byte[] tempo = tracks[0].get(1).getMessage().getMessage();
        // The tempo meta message is FF 51 03 followed by three big-endian bytes, which are put
        // back together here; the & 0xFF undoes Java's signed bytes.
        assertEquals(600000, ((tempo[3] & 0xFF) << 16) | ((tempo[4] & 0xFF) << 8) | (tempo[5] & 0xFF));
        // piano on channel 1, melody at step 4: C4 at step 4, E4 at step 6
        assertEquals(List.of("0:C1:1", "480:91:60", "600:81:60", "720:91:64", "840:81:64"), events(tracks[1]));
        // drums on channel 10 from step 16: kick 36, snare 40, hi-hat 42
        List<String> drums = events(tracks[2]);
        // 0x99 is a note-on on zero-based channel 9, the General MIDI drum channel. 2400 is 1920
        // plus one quarter of 480 ticks.
        assertTrue(drums.contains("1920:99:36"));
        assertTrue(drums.contains("2400:99:40"));
        assertTrue(drums.contains("1920:99:42"));
    }

    private static List<String> events(Track track) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            // Meta and sysex events are skipped, so only channel messages are listed.
            if (event.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) event.getMessage();
                // Formats each event as tick:status:data1, with the status in upper-case hex.
                // Channel statuses are 0x80 or more, so the hex always has two digits.
                out.add(event.getTick() + ":" + Integer.toHexString(m.getStatus()).toUpperCase() + ":" + m.getData1());
            }
        }
        return out;
    }
}
