/*
 * Receives progress values scaled by the caller while data is copied.
 */
package app.database;

public interface ProgressListener {
    public void onProgress(long progress);
}
