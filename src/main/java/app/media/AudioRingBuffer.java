/*
 * Keeps a fixed ring of rendered short-sample blocks, filled by a worker thread at urgent-audio
 * priority and drained by a reader. fill asks writeChunk for the samples left before
 * getSampleOffset, capped at one block, and writeBlock renders at position, records the slot's
 * offset, size and wrap flag, then advances. The reader uses the current* accessors on slot
 * readIndex and calls discardOldest to move on. Both indexes only grow and are taken modulo the
 * slot count.
 */
package app.media;

import android.os.Process;

import app.audio.MetronomeRenderer;

public class AudioRingBuffer {
    volatile int writeIndex;
    volatile int readIndex;
    volatile int position;
    volatile short[][] buffers;
    volatile boolean[] wrapped;
    volatile int[] offsets;
    volatile int[] sizes;
    volatile boolean stopRequested;
    MetronomeRenderer source;
    Runnable worker;

    public AudioRingBuffer(int buffer_size, int items, MetronomeRenderer src) {
        buffers = new short[items][buffer_size];
        sizes = new int[items];
        offsets = new int[items];
        wrapped = new boolean[items];
        writeIndex = 0;
        readIndex = 0;
        stopRequested = false;
        // Rendering begins at the window start, the same point a wrap returns to.
        position = src.getWindowSamples();
        source = src;
        worker = () -> fill(src);
    }

    private void fill(MetronomeRenderer src) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int buffer_size = buffers[0].length;
        // Keeps rendering until stop() sets stopRequested. The loop does not sleep between
        // passes.
        do {
            // lim is the number of samples left before the wrap point. For example, with offset
            // 48000, position 47000 and 1024-sample blocks, the next block is 1000 samples and
            // ends exactly at the wrap.
            int lim = src.getSampleOffset() - position;
            int count = Math.min(lim, buffer_size);
            writeChunk(count);
        } while (!stopRequested);
    }

    private void writeBlock(int count) {
        int current = writeIndex % buffers.length;
        source.render(buffers[current], position, count);
        sizes[current] = count;
        ++writeIndex;
        offsets[current] = position;
        wrapped[current] = false;
        position += count;
        // wrap back and mark the block that reached the end
        if (position >= source.getSampleOffset()) {
            // Past the start sample, the position returns to the window start. wrapped flags the
            // block that wrapped, and isWrapPoint reports it to the reader.
            position = source.getWindowSamples();
            wrapped[current] = true;
        }
    }

    public synchronized void writeChunk(int count) {
        // Writes only while 1 to length-2 blocks are pending. With 4 slots, writing resumes once
        // the reader has brought the pending count down to 2 or 1. At 0 pending nothing is
        // written, so fill makes no progress until writeAll has primed the ring.
        if (hasData()) {
            writeBlock(count);
        }
    }

    public synchronized void writeAll() {
        for (short[] buf : buffers) {
            writeBlock(buf.length);
        }
    }

    public boolean isWrapPoint() {
        return wrapped[readIndex % buffers.length];
    }

    public int currentOffset() {
        return offsets[readIndex % buffers.length];
    }

    public int currentSize() {
        return sizes[readIndex % buffers.length];
    }

    public short[] currentBuffer() {
        return buffers[readIndex % buffers.length];
    }

    public void discardOldest() {
        // Keeps at least one block pending, so the current* accessors still point at a written
        // slot.
        if (writeIndex - readIndex > 1) {
            ++readIndex;
        }
    }

    public boolean hasData() {
        int count = writeIndex - readIndex;
        return count > 0 && count < (buffers.length - 1);
    }

    public void start() {
        stopRequested = false;
        Thread t = new Thread(worker);
        t.start();
    }

    public void stop() {
        stopRequested = true;
    }

    public void seek(float fraction) {
        // Only the next rendered block starts at the new position. Blocks already queued keep
        // their earlier offsets.
        position = source.measureFractionToSamples(fraction);
    }
}
