package app.audio;

/**
 * Callbacks carrying a dataTime position; onStop takes none.
 */
public interface PositionListener {
    void onStartAt(long dataTime);
    void onChunk(long dataTime, int sampleCount, float gain);
    void onPause2(long dataTime);
    void onResume2(long dataTime);
    void onBytes(long dataTime, int sampleCount);
    void onStop();
}
