/*
 * Runs one recording session on its own thread: it reads mono 16-bit PCM from the microphone,
 * publishes its level to WhisperAudio's shared volume meter and scales it by the mic volume. Each
 * buffer is optionally written to a file through KASAudioRecorder and, after playbackDelay
 * milliseconds, echoed through an AudioTrack at the playback volume, or muted when realtime
 * playback is off. The static listeners and reverb session id are set under the class lock and
 * read once per run. close() only raises the stopped flag; the loop then records one more buffer,
 * releases the audio objects in finally and sets recordingState back to false.
 */
package com.evsalia.moaudio.observableaudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.lorrarix.svscanner.WhisperAudio;
import com.lorrarix.svscanner.rec.SynchronizedVolumeMeter;
import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;
import com.evsalia.moaudio.utils.tools.KASAudioRecorder;

import java.io.File;
import java.util.LinkedList;

public class WavAudioRecorderAndPlayerThread extends Thread {

    private static final String TAG = WavAudioRecorderAndPlayerThread.class.getSimpleName();

    /**
     * Used for both the recorder and the track, so the echo plays at the rate it was captured.
     */
    private final int sampleRate;
    /**
     * Milliseconds after start before playback begins; recorded chunks pile up in packs until
     * then.
     */
    private final int playbackDelay;
    private final File file;
    private final SettableObservableValue<Boolean> recordingState;
    /**
     * Guarded by this, and raised by close or when run ends.
     */
    private boolean stopped = false;
    private final SettableObservableValue<Integer> elapsedTime;
    private final GettableObservableValue<Boolean> doRealtimePlayback;
    private final GettableObservableValue<Float> micVolume;
    private final GettableObservableValue<Float> playbackVolume;
    /**
     * Read only in the catch block when an error occurs.
     */
    private GettableObservableValue<AudioExceptionsListener> audioExceptionsListener;
    private static OnAudioTrackCreatedListener audioTrackCreatedListener;
    private static OnAudioRecordCreatedListener audioRecordCreatedListener;
    /**
     * Null means no auxiliary effect is attached to the track.
     */
    private static Integer reverbSessionId;

    public static void setAudioTrackCreatedListener(OnAudioTrackCreatedListener listener) {
        synchronized (WavAudioRecorderAndPlayerThread.class) {
            audioTrackCreatedListener = listener;
        }
    }

    public static void setAudioRecordCreatedListener(OnAudioRecordCreatedListener listener) {
        synchronized (WavAudioRecorderAndPlayerThread.class) {
            audioRecordCreatedListener = listener;
        }
    }

    public static void setReverbSessionId(int sessId) {
        synchronized (WavAudioRecorderAndPlayerThread.class) {
            reverbSessionId = sessId;
        }
    }

    /**
     * A null playbackVolume becomes a constant 1; micVolume and doRealtimePlayback are read on
     * every loop pass, and elapsedTime may be null.
     */
    public WavAudioRecorderAndPlayerThread(File file,
                                           SettableObservableValue<Boolean> recordingState,
                                           GettableObservableValue<Boolean> doRealtimePlayback,
                                           int playbackDelay,
                                           int sampleRate,
                                           GettableObservableValue<Float> playbackVolume,
                                           GettableObservableValue<Float> micVolume,
                                           SettableObservableValue<Integer> elapsedTime) {
        this.sampleRate = sampleRate;
        this.playbackDelay = playbackDelay;
        this.file = file;
        this.recordingState = recordingState;
        this.doRealtimePlayback = doRealtimePlayback;
        this.micVolume = micVolume;
        if (playbackVolume == null) {
            this.playbackVolume = ObservableValues.toSimpleObservableValue(1f);
        } else {
            this.playbackVolume = playbackVolume;
        }
        this.elapsedTime = elapsedTime;
    }

    public void setAudioExceptionsListener(GettableObservableValue<AudioExceptionsListener>
                                                   audioExceptionsListener) {
        this.audioExceptionsListener = audioExceptionsListener;
    }

    public File getRecordFile() {
        return file;
    }

    /**
     * Also true before start, and stays true if run returns early at the WhisperAudio check.
     */
    public synchronized boolean isRunning() {
        return !stopped;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        AudioRecord ar = null;
        AudioTrack aT = null;
        KASAudioRecorder kasrec = null;

        try {
            Log.d(TAG, "Waiting 10ms");
            Thread.sleep(10);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        // Shared volume meter of WhisperAudio
        final WhisperAudio sva = WhisperAudio.get(null);
        // This return happens before recordingState is set or any audio object is created.
        if (sva == null) {
            Log.wtf(TAG, "WhisperAudio should already exist");
            return;
        }
        SynchronizedVolumeMeter svm = sva.volumeMeter;

        // Copies of recorded buffers waiting for playback, oldest first.
        GrowingRingBuffer packs = new GrowingRingBuffer();
        // Set before setup, so observers see true even when setup then fails; finally runs before
        // it is reset.
        recordingState.setValue(true);
        long lastElapsedTime = 0;
        long startTime = 0;
        try {
            final int minRecordBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A negative size is one of AudioRecord's error codes.
            if (minRecordBufferSize < 0) {
                throw new AudioException("Cannot set up audio buffer.");
            }

            // At least one destination is needed, either a file or realtime playback.
            if (file == null && !doRealtimePlayback.getValue()) {
                throw new AudioException("File for recording not set.");
            }

            if (file != null) {
                // A raw companion file next to the target is handed to KASAudioRecorder.
                final File tmpfile = new File(file.getAbsolutePath() + ".raw");
                tmpfile.deleteOnExit();
                kasrec = new KASAudioRecorder(file, tmpfile, minRecordBufferSize, sampleRate, 1, (byte) 16);
                kasrec.startRecivingData();

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            
            // Thirty-two rotating read buffers; since packs and the recorder receive the bytes,
            // each buffer can be overwritten 32 passes later.
            byte[][] aa = new byte[32][minRecordBufferSize];

            ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordBufferSize);
            aT = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minRecordBufferSize, AudioTrack.MODE_STREAM);

            final OnAudioRecordCreatedListener ard;
            final OnAudioTrackCreatedListener atr;
            final Integer sessId;

            // A snapshot taken under the class lock, so setters called during a run affect only
            // later threads.
            synchronized (WavAudioRecorderAndPlayerThread.class) {
                ard = audioRecordCreatedListener;
                atr = audioTrackCreatedListener;
                sessId = reverbSessionId;
            }

            if (ard != null) {
                ard.onAudioRecordCreated(ar);
            }
            if (atr != null) {
                atr.onAudioTrackCreated(aT);
            }
            
            // Starts muted, which matches currentPlaybackVolume starting at 0, until the delay has
            // passed.
            aT.setStereoVolume(0,0);
            ar.startRecording();
            if (sessId != null) {
                aT.setAuxEffectSendLevel(1.0f);
                aT.attachAuxEffect(sessId);
            }
            aT.play();

            startTime = System.currentTimeMillis();
            final long waitingDelayEnd = startTime + playbackDelay;
            long currentTime;
            float currentPlaybackVolume = 0f;
            int i = 0;
            while (isRunning()) {
                currentTime = System.currentTimeMillis();
                // lastElapsedTime starts at 0, so the first pass publishes about 0, and after that
                // it is published at most once per second.
                if (currentTime - lastElapsedTime > 1000) {
                    if (elapsedTime != null)  {
                        elapsedTime.setValue((int) (currentTime - startTime));
                    }
                    lastElapsedTime = currentTime;
                }

                // i starts at 0, so the first buffer used is aa[1], and the index wraps from 31
                // back to 0.
                i = (i + 1) % aa.length;
                byte[] a = aa[i];
                // A negative error count makes calcVol loop zero times and return 0.
                final int mrd = ar.read(a, 0, a.length);
                svm.set((float) calcVol(a, mrd));
                final float mv = micVolume.getValue();
                // A gain above 0.99 leaves the samples unscaled.
                if (mv <= 0.99f) {
                    mulBuffer(a, mv);
                }

                if (currentTime > waitingDelayEnd) {
                    final float targetVolume;
                    if (!doRealtimePlayback.getValue()) {
                        // With realtime playback off, the track is only muted; it still receives
                        // data.
                        targetVolume = 0f;
                    } else {
                        targetVolume = playbackVolume.getValue();
                    }
                    // setStereoVolume is called only when the target changes.
                    if (targetVolume != currentPlaybackVolume) {
                        currentPlaybackVolume = targetVolume;
                        aT.setStereoVolume(currentPlaybackVolume, currentPlaybackVolume);
                    }

                    // Up to two chunks are played for each one added, so a backlog of N built up
                    // during the delay empties in about N passes.
                    if (!packs.isEmpty()) {
                        byte[] b = packs.pop().bytes;
                        aT.write(b, 0, b.length);
                    }
                    if (!packs.isEmpty()) {
                        byte[] b = packs.pop().bytes;
                        aT.write(b, 0, b.length);
                    }
                }
                if (file != null) {
                    kasrec.putBytes(a);
                }
                // add copies a, so rotating the buffer later does not change what is played.
                packs.add(a);

            } // end while

            {
                // One more buffer after stopping is scaled and written to the file but not played,
                // and its read count is ignored.
                i = (i + 1) % aa.length;
                byte[] a = aa[i];
                ar.read(a, 0, a.length);
                final float mv = micVolume.getValue();
                if (mv <= 0.99f) {
                    mulBuffer(a, mv);
                }

                if (file != null) {
                    kasrec.putBytes(a);
                }
            }

        } catch (Throwable t) {
            // Any failure, including an Error, is logged and passed to the listener as an
            // AudioException.
            Log.w(TAG, "Error while recording.", t);
            AudioExceptionsListener l = audioExceptionsListener.getValue();
            if (l != null) {
                l.onAudioException(AudioException.ensureAudioException(
                        "Error while recording.", t));
            }
        } finally {
            if (kasrec != null) {
                kasrec.stopRecivingData();
            }
            if (ar != null) {
                try {
                    ar.stop();
                } catch (Exception e) {
                    // ignore
                }
                try {
                    ar.release();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (aT != null) {
                try {
                    aT.stop();
                } catch (Exception e) {
                    // ignore
                }
                try {
                    aT.release();
                } catch (Exception e) {
                    // ignore
                }
            }
            svm.set(0);
        }
        // recordingState is reset before the flag, so isRunning turns false only after observers
        // have seen it.
        recordingState.setValue(false);
        endedRunning();

    }

    /**
     * Returns false when already closed or finished; it does not wait for run to end.
     */
    public synchronized boolean close() {
        if (stopped) {
            Log.d(TAG, "cannot close, thread is stopped");
            return false;
        } else {
            Log.d(TAG, "close");
            stopped = true;
            return true;
        }
    }

    private synchronized void endedRunning() {
        stopped = true;
    }

    /**
     * Scales each 16-bit little-endian sample by v. Results are truncated toward zero by the cast.
     */
    public static void mulBuffer(byte[] a, float v) {
        // An odd trailing byte is left untouched; for example, bytes 0x10,0x27 (10000) at 0.5
        // become 5000, stored as 0x88,0x13.
        final int c = a.length;
        for (int i=0; i + 1 < c; i += 2) {
            final int sample = (int) ((short) ((a[i] & 0xff) | (a[i + 1] << 8)) * v);
            a[i] = (byte) sample;
            a[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Takes the root mean square of bytesRead/2 samples and divides it by 4000, so a constant
     * sample of 2000 gives 0.5, and zero samples give 0.
     */
    private double calcVol(byte[] audioData, int bytesRead){   // audioData[] buffer is passed as arg and the size as bytesRead
        double sum = 0;
        for(int i=0; i<bytesRead; i+=2)   // 16/8 = 2 Bytes per sample. So we have to move 2 bytes to get to the next one
        {
            final short val = (short) ((audioData[i] & 0xff) + ((audioData[i+1] & 0xff) << 8));
            sum += val*val;
        }
        int ss = bytesRead/2;
        double v = 0;
        if (ss > 0) {
            double rms = sum/ss;
            v = (float)Math.sqrt(rms) / 4000;
        }
        return v;
    }

    /**
     * A FIFO of byte copies; popped packs go to restored and are refilled by later adds instead of
     * being reallocated.
     */
    static final class GrowingRingBuffer {
        private final LinkedList<BytesPack> active = new LinkedList<>();
        private final LinkedList<BytesPack> restored = new LinkedList<>();

        /**
         * fill copies p.length bytes into the recycled array, so every chunk must be the same
         * length, which holds here because all are minRecordBufferSize.
         */
        public void add(byte[] p) {
            final BytesPack np;
            if (restored.size() > 0) {
                np = restored.poll();
                np.fill(p);
            } else {
                np = new BytesPack(p);
            }
            active.add(np);
        }

        /**
         * Callers check isEmpty first; the returned bytes stay valid only until a later add reuses
         * the pack.
         */
        public BytesPack pop() {
            BytesPack np = active.poll();
            restored.add(np);
            return np;
        }

        public boolean isEmpty() {
            return active.isEmpty();
        }

        public final class BytesPack {
            final byte[] bytes;
            public BytesPack(byte[] init) {
                bytes = new byte[init.length];
                fill(init);
            }

            public void fill(byte[] src) {
                System.arraycopy(src, 0, bytes, 0, src.length);
            }
        }
    }

    /**
     * Called on the recording thread after the track is created, before the effect is attached and
     * before play.
     */
    public static interface OnAudioTrackCreatedListener {
        void onAudioTrackCreated(AudioTrack at);
    }

    /**
     * Called on the recording thread after the recorder is created and before startRecording.
     */
    public static interface OnAudioRecordCreatedListener {
        void onAudioRecordCreated(AudioRecord ar);
    }
}
