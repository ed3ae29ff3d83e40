/*
 * Lifecycle and write calls for a sink of sample or raw bytes.
 */
package app.audio;

public interface ByteSink {
    void start();
    void stop();
    void writeSamples(byte[] data, int count, long timeUs);
    void writeBytes(byte[] data, int count);
    void flush();
}
