package com.leff.midi.event.meta;

import app.codec.HexUtil;
import com.leff.midi.event.MidiEvent;

/**
 * Stand-in for the MIDI-file library's tempo meta event (see com.leff.midi.MidiFile), at tick 0,
 * 120 bpm until set.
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
