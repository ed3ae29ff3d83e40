package app.audio;

import android.util.Log;

import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiWriter {

    private PlayableItem track;

    private static final String TAG = "";

    private static int drumChannel = 9;
    private static int noteLength = 120;
    private static int timeSigNumerator = 4;
    private static int timeSigDenominator = 4;

    public MidiWriter(PlayableItem track) {
        this.track = track;
    }

    public static int instrumentFor(String name) {
        switch (name) {
            case "accordion":
                return c.g.a.c.e_2.a_2.ACCORDION.n();
            case "bandoneon":
                return c.g.a.c.e_2.a_2.BRIGHT_ACOUSTIC_PIANO.n();
            case "banjo":
                return c.g.a.c.e_2.a_2.BANJO.n();
            case "clarinet":
                return c.g.a.c.e_2.a_2.CLARINET.n();
            case "flute":
                return c.g.a.c.e_2.a_2.FLUTE.n();
            case "granpiano":
                return c.g.a.c.e_2.a_2.ACOUSTIC_GRAND_PIANO.n();
            case "guitar":
                return c.g.a.c.e_2.a_2.ACOUSTIC_GUITAR_NYLON.n();
            case "marimba":
                return c.g.a.c.e_2.a_2.MARIMBA.n();
            case "bass":
                return c.g.a.c.e_2.a_2.ACOUSTIC_BASS.n();
            case "piano":
                return c.g.a.c.e_2.a_2.BRIGHT_ACOUSTIC_PIANO.n();
            case "pad":
                return c.g.a.c.e_2.a_2.PAD_1_NEW_AGE.n();
            case "sax":
                return c.g.a.c.e_2.a_2.ALTO_SAX.n();
            case "steeldrum":
                return c.g.a.c.e_2.a_2.STEEL_DRUMS.n();
            case "trumpet":
                return c.g.a.c.e_2.a_2.TRUMPET.n();
            case "violin":
                return c.g.a.c.e_2.a_2.VIOLIN.n();
            case "vocal":
                return c.g.a.c.e_2.a_2.VOICE_OOHS.n();
            case "harp":
                return c.g.a.c.e_2.a_2.HARPSICHORD.n();
            case "trombone":
                return c.g.a.c.e_2.a_2.TROMBONE.n();
            case "organ":
                return c.g.a.c.e_2.a_2.CHURCH_ORGAN.n();
            case "electricguitar":
                return c.g.a.c.e_2.a_2.ELECTRIC_GUITAR_CLEAN.n();
            case "trumpetmute":
                return c.g.a.c.e_2.a_2.MUTED_TRUMPET.n();
            case "ukelele":
                return c.g.a.c.e_2.a_2.BRIGHT_ACOUSTIC_PIANO.n();
            default:
                return c.g.a.c.e_2.a_2.BRIGHT_ACOUSTIC_PIANO.n();
        }
    }

    public static int drumPitch(String nam) {
        switch (nam) {
            case "C":
            case "AC":
                return 35 + 2;
            case "H":
            case "AH":
                return 35 + 7;
            case "S":
                return 35 + 5;
            case "AS":
                return 35 + 3;
            case "PC":
                return 35 + 40;
            case "AHC":
                return 35 + 9;
            case "AHT":
                return 35 + 15;
            case "ALT":
                return 35 + 10;
            case "AMT":
                return 35 + 13;
            case "PBHO":
                return 35 + 21;
            case "PBMH":
                return 35 + 23;
            case "PBMO":
                return 35 + 25;
            case "PBMS":
                return 35 + 24;
            case "PBMT":
                return 35 + 22;
            case "PCH":
                return 35 + 27;
            case "PCO":
                return 35 + 28;
            case "PCT":
                return 35 + 29;
            case "PCB":
                return 35 + 32;
            case "PCS":
                return 35 + 26;
            case "PGL":
                return 35 + 39;
            case "PGD":
                return 35 + 38;
            case "PGU":
                return 35 + 37;
            case "PTC":
                return 35 + 31;
            case "PMD":
                return 35 + 35;
            case "PMU":
                return 35 + 34;
            case "PBB":
                return 35 + 33;
            default:
                return 35 + 1;
        }
    }

    public void writeTrack(int i, Channel channel, List<c.g.a.b_2> midiTracks, final ExportListener exportListener, int maxValue, int progress, int segmentLen) throws Exception{
        int cnt = 0;
        int totalCount = channel.getMusicalElements().size();
        if (channel.getChannelType() == 4 || channel.getChannelType() == 2) { //melody
            c.g.a.b_2 track = new c.g.a.b_2();
            track.b(new c.g.a.c.e_2(0, i, instrumentFor(channel.getInstrument().getName())));

            for (PlayableItem track2 : channel.getMusicalElements()) {
                Melody trk = (Melody) track2;
                addNotes(i, track, trk, trk.getPosition());
                cnt++;
                exportListener.onSizeChanged(progress + (cnt * segmentLen / totalCount), maxValue);
            }

            midiTracks.add(track);

        } else if (channel.getChannelType() == 3) { //rhythm
            c.g.a.b_2 track = new c.g.a.b_2();

            for (PlayableItem track2 : channel.getMusicalElements()) {
                Rhythm trk = (Rhythm) track2;
                addChords(i, track, trk, trk.getPosition());
                cnt++;
                exportListener.onSizeChanged(progress + (cnt * segmentLen / totalCount), maxValue);
            }

            midiTracks.add(track);
        }
    }

    public void addNotes(int i, c.g.a.b_2 track, Melody trk, int offset) {
        for (MelodyNote n : trk.getNotes()) {
            int volume = (int) (1 + (126.0 * n.getVolume()));
            long tickNotes = (offset + n.getPosition()) * 120L;
            track.c(i, n.getPitch(), volume, tickNotes, 120);

            Log.d(TAG, "tickNotes=" + tickNotes);
        }
    }

    public void addChords(int t, c.g.a.b_2 track, Rhythm trk, int offset) throws Exception {
        for (RhythmInstrument n : trk.getNotes()) {
            String dname = trk.findInstrument(n.getInstrumentId()).getName();
            int pitch = drumPitch(dname);
            long tickNotes = (offset + n.getPosition()) * 120L;
            int volume = (int) (1 + (126.0 * n.getVolume()));
            track.c(drumChannel, pitch, volume, tickNotes, noteLength * 2);

            Log.d(TAG, "tickNotes=" + tickNotes);
        }
    }

    public void writeTo(OutputStream os, final ExportListener exportListener, int value) throws Exception {
        c.g.a.b_2 conductorTrack = new c.g.a.b_2();
        c.g.a.c.f.d_2 timeSigMetaEvent = new c.g.a.c.f.d_2();
        timeSigMetaEvent.l(timeSigNumerator, timeSigDenominator, 24, 8);
        c.g.a.c.f.c_2 keySignatureMetaEvent = new c.g.a.c.f.c_2();
        keySignatureMetaEvent.j(track.getHeight());
        conductorTrack.b(timeSigMetaEvent);
        conductorTrack.b(keySignatureMetaEvent);
        ArrayList<c.g.a.b_2> midiTracks = new ArrayList<>();
        midiTracks.add(conductorTrack);

        if (track.getType() == 1) {
            Composition composition = (Composition) track;
            int maxValue = composition.getChannels().size();
            int i = 1;
            int c = 0;
            int progress = 0;
            for (Channel channel : composition.getChannels()) {
                int segmentLen = 100 / maxValue;
                writeTrack(i, channel, midiTracks, exportListener, value, progress, segmentLen);
                c++;
                progress = c * 100 / maxValue;
                i++;
                if (i == drumChannel) i++;
            }
        }

        c.g.a.a_2 midi = new c.g.a.a_2(480, midiTracks);
        midi.a(os);

        if (exportListener != null) exportListener.onSizeChanged(100, value);

    }
}
