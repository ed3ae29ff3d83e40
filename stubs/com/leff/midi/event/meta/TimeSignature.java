package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

/**
 * Stand-in for the MIDI-file library's time-signature meta event (see com.leff.midi.MidiFile), at
 * tick 0, 4/4 until set.
 */
public class TimeSignature extends MidiEvent {

    public TimeSignature() {
        super(0, 0xFF, 0x58, 4, 4, 2, 24, 8);
    }

    public void setTimeSignature(int numerator, int denominator, int meter, int division) {
        // the denominator is stored as its power of two
        data[3] = (byte) numerator;
        data[4] = (byte) (31 - Integer.numberOfLeadingZeros(denominator));
        data[5] = (byte) meter;
        data[6] = (byte) division;
    }
}
