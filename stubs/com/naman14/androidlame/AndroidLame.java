/*
 * Encodes 16-bit interleaved stereo PCM to MP3 through jump3r's pure-Java LAME. The constructor
 * wires jump3r's modules to one another, then fills one shared flags object from the builder, with
 * two channels, quality 5 and automatic ID3 tags off. Each block goes through
 * encodeBufferInterleaved, the encoder's last bytes come from flush, and close ends the session.
 */
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Stand-in for the androidlame MP3 encoder, which can't be had here: 16-bit stereo PCM to MP3
 * through jump3r's pure-Java LAME (its low-level API, which needs no javax.sound).
 */
public class AndroidLame {

    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;

    AndroidLame(LameBuilder builder) {
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        flags = lame.lame_init();
        flags.num_channels = 2;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        flags.mode = MPEGMode.valueOf(builder.mode.name());
        flags.brate = builder.outBitrate;
        flags.quality = 5;
        id3Tag.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samplesPerChannel frames of interleaved left/right samples; returns the bytes put in
     * mp3buf.
     */
    public int encodeBufferInterleaved(short[] pcm, int samplesPerChannel, byte[] mp3buf) {
        int[] left = new int[samplesPerChannel];
        int[] right = new int[samplesPerChannel];
        for (int i = 0; i < samplesPerChannel; i++) {
            left[i] = pcm[2 * i] << 16;
            right[i] = pcm[2 * i + 1] << 16;
        }
        return lame.lame_encode_buffer_int(flags, left, right, samplesPerChannel, mp3buf, 0, mp3buf.length);
    }

    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }
}
