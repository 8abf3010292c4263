package com.evsalia.moaudio.utils.tools;

import android.util.Log;

/**
 * Producer thread that keeps a ring of 10 buffers, each 1/5 s long, filled in advance for a
 * consumer that takes them with getBuffer().
 */
public final class ShortsBufferFillerThread extends Thread {
    private static final String TAG = ShortsBufferFillerThread.class.getSimpleName();

    private final short[][] buffers;
    private int filledBuffersCount = 0;
    private int idxForGet = 0;
    private int idxForFill = 0;
    private final ShortsBufferFiller sbf;
    private volatile boolean stopped = false;

    public ShortsBufferFillerThread(ShortsBufferFiller sbf, final int sampleRate) {
        this.sbf = sbf;
        // sampleRate/5 samples per buffer: 44100 Hz gives 8820 samples, 200 ms each.
        buffers = new short[10][sampleRate/5];
    }

    /**
     * Read without the lock; it is only used before the thread starts.
     */
    public boolean hasAnyBufferToPrefill() {
        return filledBuffersCount < buffers.length - 1;
    }

    public void prefillOneBuffer() {
        fillBufferAndCanSleep();
    }

    /**
     * Returns null when empty. The returned array stays in the ring, but at most nine of the ten
     * buffers are filled, so it is not refilled before the next call.
     */
    public synchronized short [] getBuffer() {
        if(filledBuffersCount <= 0) {
            return null;
        } else {
            filledBuffersCount--;
            short [] buffer =  buffers[idxForGet];
            idxForGet = (idxForGet + 1) % buffers.length;
            return buffer;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while(!stopped) {
            if(fillBufferAndCanSleep()) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills at most one buffer per call, leaving the one the consumer last got alone. It returns
     * true (may sleep 200 ms) once half or more of the ring is full, so the producer refills
     * quickly when the ring runs low.
     */
    private synchronized boolean fillBufferAndCanSleep() {
        if(filledBuffersCount < buffers.length - 1) {
            sbf.fillBuffer(buffers[idxForFill], buffers[idxForFill].length);
            idxForFill = (idxForFill+1) % buffers.length;
            filledBuffersCount++;
            return filledBuffersCount >= 5;
        } else {
            return  true;
        }
    }


    /**
     * Only raises the flag; the thread ends after its current fill and sleep.
     */
    public void close() {
        stopped = true;
        Log.d(TAG, "closed");
    }

    public interface ShortsBufferFiller {
        public void fillBuffer(short [] buffer, int length);
    }
}
