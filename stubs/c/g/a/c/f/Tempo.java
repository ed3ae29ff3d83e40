package c.g.a.c.f;

import app.codec.HexUtil;
import c.g.a.c.MidiEvent;

/**
 * Stand-in for the MIDI-file library's tempo meta event (see c.g.a.MidiFile), at tick 0, 120 bpm
 * until set.
 */
public class Tempo extends MidiEvent {

    public Tempo() {
        super(0, 0xFF, 0x51, 3, 0, 0, 0);
        setBpm(120);
    }

    public void setBpm(float bpm) {
        // microseconds per quarter note, 3 bytes big-endian
        System.arraycopy(HexUtil.intToBytes((int) (60000000 / bpm), 3), 0, data, 3, 3);
    }
}
