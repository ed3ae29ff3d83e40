package com.leff.midi;

import app.codec.HexUtil;
import app.codec.VarIntEncoder;
import com.leff.midi.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the MIDI-file library's track (see MidiFile): events kept by tick, written as a
 * MTrk chunk with variable-length delta times and an end-of-track event.
 */
public class MidiTrack {

    private final List<MidiEvent> events = new ArrayList<>();

    public void insertEvent(MidiEvent event) {
        events.add(event);
    }

    /**
     * A note-on at tick and its note-off at tick + duration.
     */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new MidiEvent(tick, 0x90 | channel, pitch, velocity));
        insertEvent(new MidiEvent(tick + duration, 0x80 | channel, pitch, 0));
    }

    void writeTo(OutputStream out) throws IOException {
        List<MidiEvent> sorted = new ArrayList<>(events);
        // stable: at equal ticks a note-off goes before the rest, otherwise insertion order
        sorted.sort(Comparator.comparingLong(MidiEvent::getTick).thenComparing(e -> !e.isNoteOff()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long last = 0;
        for (MidiEvent event : sorted) {
            body.write(new VarIntEncoder((int) (event.getTick() - last)).getBytes());
            body.write(event.getData());
            last = event.getTick();
        }
        body.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        out.write("MTrk".getBytes());
        out.write(HexUtil.intToBytes(body.size(), 4));
        body.writeTo(out);
    }
}
