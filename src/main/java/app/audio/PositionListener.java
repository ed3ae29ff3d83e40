package app.audio;

/**
 * Playback callbacks carrying a dataTime position; onPlaybackStarted takes none.
 */
public interface PositionListener {
    void onStartAt(long dataTime);
    void onChunk(long dataTime, int sampleCount, float fraction);
    void onPlaybackStopped(long dataTime);
    void onPlaybackEnded(long dataTime);
    void onLoop(long dataTime, int loopCount);
    void onPlaybackStarted();
}
