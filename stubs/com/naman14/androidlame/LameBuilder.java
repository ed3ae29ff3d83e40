package com.naman14.androidlame;

/**
 * Stand-in for the androidlame MP3 encoder's builder, which can't be had here: the settings the app
 * gives, for an AndroidLame that encodes with de.sciss:jump3r.
 */
public class LameBuilder {

    /**
     * Only STEREO here; the real enum also has JSTEREO, MONO and DEFAULT.
     */
    public enum Mode {
        STEREO
    }

    int inSampleRate;
    int outSampleRate;
    int outBitrate;
    Mode mode;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
