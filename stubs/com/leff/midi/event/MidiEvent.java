package com.leff.midi.event;

/**
 * Stand-in for the MIDI-file library's event (see com.leff.midi.MidiFile): a tick and the bytes
 * written after its delta time.
 */
public class MidiEvent {

    private final long tick;
    protected byte[] data;

    public MidiEvent(long tick, int... bytes) {
        this.tick = tick;
        data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
    }

    public long getTick() {
        return tick;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isNoteOff() {
        return (data[0] & 0xF0) == 0x80;
    }
}
