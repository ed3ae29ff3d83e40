/*
 * Turns a PlayableItem into a Standard MIDI File using the com.leff.midi library. writeTo builds a
 * conductor track with time signature and tempo. For a composition it adds one MidiTrack per
 * channel through writeTrack, which sends melody channels to addNotes and rhythm channels to
 * addDrumHits; channels of other types add no track. Melody channels get MIDI channel numbers from
 * 1 upward, skipping 9, which every drum hit uses. Progress is reported to an ExportListener on a
 * 0–100 scale.
 */
package app.audio;

import android.util.Log;

import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.ProgramChange.MidiProgram;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiWriter {

    private PlayableItem track;

    private static final String TAG = "";

    /**
     * Index 9 is the tenth MIDI channel, which General MIDI reserves for percussion.
     */
    private static int drumChannel = 9;
    /**
     * Duration of a melody note in ticks; drum hits last twice as long.
     */
    private static int noteLength = 120;
    private static int timeSigNumerator = 4;
    private static int timeSigDenominator = 4;

    public MidiWriter(PlayableItem track) {
        this.track = track;
    }

    /**
     * Maps an instrument name to a General MIDI program number. Several names, and any unknown
     * name, give BRIGHT_ACOUSTIC_PIANO. A null name throws NullPointerException from the string
     * switch.
     */
    public static int instrumentFor(String name) {
        switch (name) {
            case "accordion":
                return MidiProgram.ACCORDION.programNumber();
            case "bandoneon":
                return MidiProgram.BRIGHT_ACOUSTIC_PIANO.programNumber();
            case "banjo":
                return MidiProgram.BANJO.programNumber();
            case "clarinet":
                return MidiProgram.CLARINET.programNumber();
            case "flute":
                return MidiProgram.FLUTE.programNumber();
            case "granpiano":
                return MidiProgram.ACOUSTIC_GRAND_PIANO.programNumber();
            case "guitar":
                return MidiProgram.ACOUSTIC_GUITAR_NYLON.programNumber();
            case "marimba":
                return MidiProgram.MARIMBA.programNumber();
            case "bass":
                return MidiProgram.ACOUSTIC_BASS.programNumber();
            case "piano":
                return MidiProgram.BRIGHT_ACOUSTIC_PIANO.programNumber();
            case "pad":
                return MidiProgram.PAD_1_NEW_AGE.programNumber();
            case "sax":
                return MidiProgram.ALTO_SAX.programNumber();
            case "steeldrum":
                return MidiProgram.STEEL_DRUMS.programNumber();
            case "trumpet":
                return MidiProgram.TRUMPET.programNumber();
            case "violin":
                return MidiProgram.VIOLIN.programNumber();
            case "vocal":
                return MidiProgram.VOICE_OOHS.programNumber();
            case "harp":
                return MidiProgram.HARPSICHORD.programNumber();
            case "trombone":
                return MidiProgram.TROMBONE.programNumber();
            case "organ":
                return MidiProgram.CHURCH_ORGAN.programNumber();
            case "electricguitar":
                return MidiProgram.ELECTRIC_GUITAR_CLEAN.programNumber();
            case "trumpetmute":
                return MidiProgram.MUTED_TRUMPET.programNumber();
            case "ukelele":
                return MidiProgram.BRIGHT_ACOUSTIC_PIANO.programNumber();
            default:
                return MidiProgram.BRIGHT_ACOUSTIC_PIANO.programNumber();
        }
    }

    /**
     * Maps a drum name to a note number written as 35 plus an offset. Some names share a note, for
     * example C and AC both give 37. Unknown names give 36.
     */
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

    /**
     * Adds one track for channel i. Melody tracks start with a ProgramChange at tick 0 on channel
     * i, while rhythm tracks have none. Elements are cast to Melody or Rhythm according to the
     * channel type. Progress goes from progress to progress + segmentLen. For example, progress
     * 25, segmentLen 25 and 5 elements gives 35 after the second element. An empty channel never
     * divides by its zero count, because the loop does not run.
     */
    public void writeTrack(int i, Channel channel, List<MidiTrack> midiTracks, final ExportListener exportListener, int maxValue, int progress, int segmentLen) throws Exception{
        int cnt = 0;
        int totalCount = channel.getMusicalElements().size();
        if (channel.getChannelType() == 4 || channel.getChannelType() == 2) { //melody
            MidiTrack track = new MidiTrack();
            track.insertEvent(new ProgramChange(0, i, instrumentFor(channel.getInstrument().getDatetime())));

            for (PlayableItem track2 : channel.getMusicalElements()) {
                Melody trk = (Melody) track2;
                addNotes(i, track, trk, trk.getChannelPosition());
                cnt++;
                if (exportListener != null) exportListener.onSizeChanged(progress + (cnt * segmentLen / totalCount), maxValue);
            }

            midiTracks.add(track);

        } else if (channel.getChannelType() == 3) { //rhythm
            MidiTrack track = new MidiTrack();

            for (PlayableItem track2 : channel.getMusicalElements()) {
                Rhythm trk = (Rhythm) track2;
                addDrumHits(i, track, trk, trk.getChannelPosition());
                cnt++;
                if (exportListener != null) exportListener.onSizeChanged(progress + (cnt * segmentLen / totalCount), maxValue);
            }

            midiTracks.add(track);
        }
    }

    public void addNotes(int i, MidiTrack track, Melody trk, int offset) {
        for (MelodyNote n : trk.getNotes()) {
            // Maps a volume from 0–1 to a velocity of 1–127; 0.5 gives 1 + 63 = 64.
            int volume = (int) (1 + (126.0 * n.getVolume()));
            // Each position unit is 120 ticks, a quarter of the 480-tick file resolution. Offset 8
            // and position 3 give tick 1320.
            long tickNotes = (offset + n.getPosition()) * 120L;
            track.insertNote(i, n.getPitch(), volume, tickNotes, noteLength);

            Log.d(TAG, "tickNotes=" + tickNotes);
        }
    }

    /**
     * Looks up each hit's instrument by id and turns its name into a note with drumPitch. The note
     * goes on drumChannel with a duration of 240 ticks, at the same tick scale as melody notes.
     */
    public void addDrumHits(int t, MidiTrack track, Rhythm trk, int offset) throws Exception {
        for (RhythmInstrument n : trk.getNotes()) {
            String dname = trk.findInstrument(n.getInstrumentId()).getDatetime();
            int pitch = drumPitch(dname);
            long tickNotes = (offset + n.getPosition()) * 120L;
            int volume = (int) (1 + (126.0 * n.getVolume()));
            track.insertNote(drumChannel, pitch, volume, tickNotes, noteLength * 2);

            Log.d(TAG, "tickNotes=" + tickNotes);
        }
    }

    /**
     * The conductor track always comes first. Only a composition (type 1) adds channel tracks; any
     * other item gives a file with only tempo and time signature. value is passed through as the
     * listener's max, and 100 is reported at the end.
     */
    public void writeTo(OutputStream os, final ExportListener exportListener, int value) throws Exception {
        MidiTrack conductorTrack = new MidiTrack();
        TimeSignature timeSigMetaEvent = new TimeSignature();
        // 4/4 time, with the standard meta-event fields of 24 MIDI clocks per metronome click and
        // 8 thirty-second notes per quarter.
        timeSigMetaEvent.setTimeSignature(timeSigNumerator, timeSigDenominator, 24, 8);
        Tempo tempoMetaEvent = new Tempo();
        tempoMetaEvent.setBpm(track.getBpm());
        conductorTrack.insertEvent(timeSigMetaEvent);
        conductorTrack.insertEvent(tempoMetaEvent);
        ArrayList<MidiTrack> midiTracks = new ArrayList<>();
        midiTracks.add(conductorTrack);

        if (track.getType() == 1) {
            Composition composition = (Composition) track;
            int maxValue = composition.getChannels().size();
            int i = 1;
            int c = 0;
            int progress = 0;
            for (Channel channel : composition.getChannels()) {
                // Each channel gets an equal share of 100. With 3 channels, segmentLen is 33 and
                // the channels start at 0, 33 and 66. A composition with no channels never reaches
                // this division.
                int segmentLen = 100 / maxValue;
                writeTrack(i, channel, midiTracks, exportListener, value, progress, segmentLen);
                c++;
                progress = c * 100 / maxValue;
                i++;
                // Channel numbers run 1 to 8 and then from 10, leaving 9 to drum hits.
                if (i == drumChannel) i++;
            }
        }

        // 480 is the file's resolution in ticks per quarter note.
        MidiFile midi = new MidiFile(480, midiTracks);
        midi.writeTo(os);

        if (exportListener != null) exportListener.onSizeChanged(100, value);

    }
}
