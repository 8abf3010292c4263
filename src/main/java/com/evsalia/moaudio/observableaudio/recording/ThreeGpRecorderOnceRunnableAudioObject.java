package com.evsalia.moaudio.observableaudio.recording;

import android.media.MediaRecorder;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;
import com.evsalia.moaudio.utils.DumbMediaRecorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records to a file through DumbMediaRecorder, publishing recording state and elapsed milliseconds
 * through observable values.
 */
public class ThreeGpRecorderOnceRunnableAudioObject implements OnceRunnableAudioObject {
    private final Object lock = new Object();
    private final File file;
    private final SettableObservableValue<Boolean> recordingState;
    private final GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener;
    private final SettableObservableValue<Integer> elapsedTime;
    private DumbMediaRecorder mediaRecorder = null;
    private Timer timer;

    public ThreeGpRecorderOnceRunnableAudioObject(File file, SettableObservableValue<Boolean> recordingState, GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener, SettableObservableValue<Integer> elapsedTime) {
        this.file = file;
        this.recordingState = recordingState;
        this.audioExceptionsListener = audioExceptionsListener;
        this.elapsedTime = elapsedTime;
    }

    @Override
    public synchronized void start() {
        // A second start first stops and releases the previous recorder; the false state that
        // posts is dropped once this start has put its new recorder in place.
        if (mediaRecorder != null) {
            stop();
        }
        mediaRecorder = new DumbMediaRecorder();
        mediaRecorder.setAudioExceptionsListener(audioExceptionsListener.getValue());
        // Holding lock here makes the false state posted by a stop or error wait until this start
        // has finished, so it cannot land between the start and its true state.
        synchronized (lock) {
            boolean result = mediaRecorder.start(file,
                    new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mr, int what, int extra) {
                            // A recorder error ends the recording the same way a stop does: clears
                            // the recorder, cancels the timer and posts false.
                            postRecordingEnd();
                        }
                    });
            final long startTime = System.currentTimeMillis();
            timer = new Timer();
            // Runs every 250 ms from 250 ms after start, so elapsedTime advances while recording.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final DumbMediaRecorder mediaRecorder = ThreeGpRecorderOnceRunnableAudioObject.this.mediaRecorder;
                    // The recorder field is copied to a local so the null check and use see the
                    // same value while another thread may clear it.
                    if (mediaRecorder == null) {
                        cancelTimer();
                    } else {
                        //noinspection ConstantConditions
                        if (elapsedTime != null) {
                            elapsedTime.setValue((int) (System.currentTimeMillis() - startTime));
                        }
                    }
                }
            }, 250, 250);
            // The state follows the recorder's start: true on success, false when it failed.
            recordingState.setValue(result);
        }
    }

    @Override
    public synchronized void stop() {
        // Stop and release failures are only printed; the recorder is still dropped and the end
        // still posted.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            mediaRecorder = null;
            postRecordingEnd();
        }
    }

    /**
     * Called both from stop and from the recorder's error callback.
     */
    private void postRecordingEnd() {
        mediaRecorder = null;
        cancelTimer();
        // The false state is set on a new thread under lock, so a caller holding the object
        // monitor is not blocked by start's lock section. It is dropped once a new recorder has
        // taken over, since that start publishes its own state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (mediaRecorder == null) {
                        recordingState.setValue(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Timer is read once into a local so a concurrent clear cannot null it between check and
     * cancel.
     */
    private void cancelTimer() {
        final Timer t = timer;
        if (t != null) {
            try {
                t.cancel();
                timer = null;
            } catch (Throwable th) {
            }
        }
    }
}
