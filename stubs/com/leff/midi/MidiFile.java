package com.leff.midi;

import app.codec.HexUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the MIDI-file library the app was built with, which can't be had here: a Standard
 * MIDI File of the given tracks at the given resolution (ticks per quarter note).
 */
public class MidiFile {

    private final int resolution;
    private final List<MidiTrack> tracks;

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    /**
     * Writes the header chunk and every track chunk, then flushes and closes the stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write("MThd".getBytes());
        out.write(HexUtil.intToBytes(6, 4));
        out.write(HexUtil.intToBytes(tracks.size() > 1 ? 1 : 0, 2));
        out.write(HexUtil.intToBytes(tracks.size(), 2));
        out.write(HexUtil.intToBytes(resolution, 2));
        for (MidiTrack track : tracks) {
            track.writeTo(out);
        }
        out.flush();
        out.close();
    }
}
