/*
 * Captures mono 16-bit PCM from the microphone on a background thread, scales each buffer by the
 * microphone volume, and hands it to an OptionalRecorder. It also queues a copy in a
 * GrowingRingBuffer, which feeds a streaming AudioTrack once the playback delay has passed. The
 * loop runs until close() or endedRunning() sets the shared stopped flag; both take the object's
 * monitor, as does isRunning(), so a close from another thread is seen by the loop. recordingState
 * is true while run() works and is set back to false in the final cleanup, after the recorder and
 * track are stopped and released. Errors are logged and passed to the listener supplied through
 * setAudioExceptionsListener.
 */
package com.lorrarix.svscanner.rec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observableaudio.WavAudioRecorderAndPlayerThread;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;

import java.util.LinkedList;

public class PVWavAudioRecorderAndPlayerThread extends Thread {

    /**
     * Set only under the monitor and read through isRunning(); once true it stays true, which is
     * why a second close() returns false.
     */
    private boolean stopped = false;

    private GettableObservableValue<AudioExceptionsListener> audioExceptionsListener;

    private final int sampleRate;
    private final int playbackDelay;

    private final SynchronizedFile synchronizedFile;
    private final SynchronizedVolumeMeter volumeMeter;

    private final SettableObservableValue<Boolean> recordingState;
    private final GettableObservableValue<Boolean> doRealtimePlayback;

    private final GettableObservableValue<Float> micVolume;
    private final GettableObservableValue<Float> playbackVolume;
    private final SettableObservableValue<Integer> elapsedTime;

    public PVWavAudioRecorderAndPlayerThread(
            final SynchronizedFile file,
            final SynchronizedVolumeMeter volumeMeter,
            final SettableObservableValue<Boolean> recordingState,
            final GettableObservableValue<Boolean> doRealtimePlayback,
            final int playbackDelay,
            final int sampleRate,
            final GettableObservableValue<Float> playbackVolume,
            final GettableObservableValue<Float> micVolume,
            final SettableObservableValue<Integer> elapsedTime
    ) {
        this.sampleRate = sampleRate;
        this.playbackDelay = playbackDelay;
        this.synchronizedFile = file;
        this.volumeMeter = volumeMeter;
        this.recordingState = recordingState;
        this.doRealtimePlayback = doRealtimePlayback;
        this.micVolume = micVolume;
        // A null playback volume becomes a constant 1f, so enabled realtime playback runs at full
        // volume.
        if (playbackVolume == null) {
            this.playbackVolume = ObservableValues.toSimpleObservableValue(1f);
        } else {
            this.playbackVolume = playbackVolume;
        }
        this.elapsedTime = elapsedTime;
    }

    public void setAudioExceptionsListener(GettableObservableValue<AudioExceptionsListener> audioExceptionsListener) {
        this.audioExceptionsListener = audioExceptionsListener;
    }

    public synchronized boolean isRunning() {
        return !stopped;
    }

    private final static String TAG = WavAudioRecorderAndPlayerThread.class.getSimpleName();

    /**
     * Records from the microphone until closed, passing each buffer to the optional file recorder
     * and, after the playback delay, playing it back through an audio track.
     */
    @Override
    public void run() {
        // Audio priority lets the read/write loop keep pace with the hardware buffers.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            Log.d(TAG, "Waiting 1ms");
            Thread.sleep(1);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        long time;
        final byte[][] buffers;
        AudioRecord recorder = null;
        AudioTrack track = null;

        OptionalRecorder optionalRecorder = null;
        int bufferIndex = 0;
        GrowingRingBuffer packs = new GrowingRingBuffer();
        float prevPlaybackVolume = 0;
        // Set before any resource is created, so observers see recording even if setup then fails;
        // the finally block resets it in every case.
        recordingState.setValue(true);
        try {
            // A negative result is the AudioRecord error code for an unsupported rate or format;
            // throwing sends it to the catch below and the listener.
            final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize < 0) {
                throw new AudioException("Cannot set up audio buffer.");
            }
            // Eight buffers of the minimum size are reused in turn; the ring buffer stores copies,
            // so overwriting a buffer on a later read does not change queued audio.
            buffers = new byte[8][bufferSize];
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
            );
            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );

            optionalRecorder = new OptionalRecorder(synchronizedFile, sampleRate, bufferSize);
            // The track starts silent to match prevPlaybackVolume = 0; the first pass after the
            // delay applies the real volume when it differs.
            track.setStereoVolume(prevPlaybackVolume, prevPlaybackVolume);
            recorder.startRecording();
            track.play();

            // ets anchors the playback delay and recStartTime the published elapsed time; both
            // start at the same instant.
            long ets = SystemClock.uptimeMillis();
            long recStartTime = ets;
            long lastStatUpdTs = 0;
            while (isRunning()) {
                time = SystemClock.uptimeMillis();
                // Elapsed time is published at most about once a second; lastStatUpdTs starting at
                // 0 lets the first pass publish.
                if (time - lastStatUpdTs > 1000) {
                    if (elapsedTime != null) {
                        elapsedTime.setValue((int) (time - recStartTime));
                    }
                    lastStatUpdTs = time;
                }
                // The index advances before reading, so the first read fills buffers[1] and index
                // 7 wraps to 0.
                bufferIndex = (bufferIndex + 1) % buffers.length;
                recorder.read(buffers[bufferIndex], 0, buffers[bufferIndex].length);

                float floatMicVol = micVolume.getValue();
                // Volumes above 0.99 leave the samples unscaled.
                if (floatMicVol <= 0.99f) {
                    WavAudioRecorderAndPlayerThread.mulBuffer(buffers[bufferIndex], floatMicVol);
                }

                // playback starts after the delay; up to two queued buffers are written per read
                if (time > ets + playbackDelay) {
                    // With realtime playback off the track keeps receiving data but at volume 0,
                    // so turning it back on resumes without restarting the track.
                    float curVolume = ((doRealtimePlayback.getValue()) ? playbackVolume.getValue() : 0f);
                    if (curVolume != prevPlaybackVolume) {
                        prevPlaybackVolume = curVolume;
                        track.setStereoVolume(prevPlaybackVolume, prevPlaybackVolume);
                    }
                    // Up to two buffers leave the queue per pass while one is added below, so a
                    // backlog built up during the delay shrinks by one per pass; for example, 10
                    // queued buffers drop to a single one after 9 more passes.
                    if (!packs.isEmpty()) {
                        byte[] bytes = packs.pop().bytes;
                        track.write(bytes, 0, bytes.length);
                    }
                    if (!packs.isEmpty()) {
                        byte[] bytes = packs.pop().bytes;
                        track.write(bytes, 0, bytes.length);
                    }
                }
                // The buffer is queued after the playback step, so it is played on a later pass at
                // the earliest.
                optionalRecorder.onBuffer(buffers[bufferIndex]);
                packs.add(buffers[bufferIndex]);
            }
            // After close, one more buffer is read, scaled and passed to the recorder but not
            // played.
            bufferIndex = (bufferIndex + 1) % buffers.length;
            recorder.read(buffers[bufferIndex], 0, buffers[bufferIndex].length);

            float floatMicVol = micVolume.getValue();
            if (floatMicVol <= 0.99f) {
                WavAudioRecorderAndPlayerThread.mulBuffer(buffers[bufferIndex], floatMicVol);
            }
            optionalRecorder.onBuffer(buffers[bufferIndex]);
        } catch (Throwable e) {
            Log.w(TAG, "Error while recording.", e);
            final AudioExceptionsListener ael = audioExceptionsListener.getValue();
            if (ael != null) {
                ael.onAudioException(AudioException.ensureAudioException("Error while recording.", e));
            }
        } finally {
            // Nested finally blocks make sure the recorder and track are released, and the state
            // reset runs, even if clear() throws.
            try {
                if (optionalRecorder != null) {
                    optionalRecorder.clear();
                }
            } finally {
                if (recorder != null) {
                    try {
                        // Stop and release are guarded separately so a failure in one does not
                        // skip the other.
                        recorder.stop();
                    } catch (Exception e) {
                    }
                    try {
                        recorder.release();
                    } catch (Exception e) {
                    }
                }
                try {
                    if (track != null) {
                        try {
                            track.stop();
                        } catch (Exception e) {
                        }
                        try {
                            track.release();
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    recordingState.setValue(false);
                    // Marks the thread as stopped, so isRunning() turns false and a later close()
                    // returns false.
                    endedRunning();
                }
            }
        }
    }

    /**
     * Returns true only for the first close while running; it only sets the flag, and the loop
     * notices it after its current read.
     */
    public synchronized boolean close() {
        boolean isClosed = true;
        if (stopped) {
            Log.d(TAG, "cannot close, thread is stopped");
            isClosed = false;
        } else {
            Log.d(TAG, "close");
            stopped = true;
        }
        return isClosed;
    }
    private synchronized void endedRunning() {
        stopped = true;
    }

    /**
     * FIFO of byte copies where popped packs move to the restored pool and are refilled by add(),
     * so new arrays are allocated only while the pool is empty; bytes from pop() stay valid until
     * the next add() reuses that pack.
     */
    static final class GrowingRingBuffer {
        private final LinkedList<BytesPack> active = new LinkedList<>();
        private final LinkedList<BytesPack> restored = new LinkedList<>();

        public GrowingRingBuffer() {
        }

        public void add(final byte[] buffer) {
            BytesPack p;
            if (restored.size() > 0) {
                // fill() copies buffer.length bytes into the reused array, which fits because
                // every buffer run() passes has the same size.
                p = restored.poll();
                p.fill(buffer);
            } else {
                p = new BytesPack(buffer);
            }

            active.add(p);
        }

        public BytesPack pop() {
            BytesPack p = active.poll();
            restored.add(p);
            return p;
        }

        public boolean isEmpty() {
            return active.isEmpty();
        }

        public final class BytesPack {

            final byte[] bytes;

            public BytesPack(final byte[] buffer) {
                // The copy is sized to the first buffer it holds and keeps that size when reused.
                this.bytes = new byte[buffer.length];
                fill(buffer);
            }

            public void fill(byte[] buffer) {
                System.arraycopy(buffer, 0, this.bytes, 0, buffer.length);
            }
        }
    }
}
