/*
 * Exposes a recorder, an echo mode and playback of the last recorded file as observable boolean
 * values. Writing true or false through setValueWithNotifyNobody on recordingState, echoState or
 * playbackState starts or stops the matching action on DumbRecorder or DumbSvPlaybackPlayer.
 * Reading them queries those objects rather than a stored field. Completion callbacks notify
 * observers again and report failures through an optional AudioErrorsNotificator.
 * mayPlaybackStateReadonly tells whether playback is possible, and the constructor wires it to
 * refresh the first time recording changes it.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.utils.AudioErrorsNotificator;
import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.svals.SVal;

import java.io.File;

public final class MixEchoRecorder {
    private final DumbRecorder dr = new DumbRecorder();
    private final DumbSvPlaybackPlayer dspp = new DumbSvPlaybackPlayer();
    private final File directory;
    private AudioErrorsNotificator aen = null;

    /**
     * getValue asks the recorder each time, so observers see what dr reports, not the last value
     * written.
     */
    public final SVal<Boolean> recordingState = new SVal<Boolean>() {
        @Override
        public Boolean getValue() {
            return dr.isRecordingNonSync();
        }

        @Override
        protected synchronized  void setValueWithNotifyNobody(Boolean value) {
            if (value) {
                dr.startRecording(directory, new CompletionListener() {
                    @Override
                    public void onComplete(boolean result) {
                        // Observers are notified again when recording ends, so they can re-read
                        // the finished state before any error is reported.
                        notifyObservers(null);
                        if (!result) {
                            audioError("Error while recording.");
                        }
                    }
                });
            } else {
                // stopping record
                dr.stopRecording();
            }
            // Notifies right after the start or stop request; the value observers read comes from
            // dr, not from the argument.
            notifyObservers(null);
        }
    };

    public final SVal<Boolean> echoState = new SVal<Boolean>() {
        @Override
        public Boolean getValue() {
            return dr.isPlayingEchoAsync();
        }

        @Override
        protected synchronized void setValueWithNotifyNobody(Boolean value) {
            if (value) {
                dr.startEcho();
            } else {
                dr.stopEcho();
            }
            notifyObservers(null);
        }
    };

    public final SVal<Boolean> playbackState = new SVal<Boolean>() {
        @Override
        public Boolean getValue() {
            return dspp.isPlayingAsync();
        }

        @Override
        protected synchronized void setValueWithNotifyNobody(Boolean value) {
            if (value) {
                // Plays the file from getLastFile, which is null until a recording has finished or
                // setLastFile was called.
                dspp.start(getLastFile(), new CompletionListener() {
                    @Override
                    public void onComplete(boolean result) {
                        notifyObservers(null);
                        if (!result) {
                            audioError("Error while playing playback.");
                        }
                    }
                });
            } else {
                dspp.stop();
            }
            notifyObservers(null);
        }
    };

    /**
     * Setting this value changes nothing. It only makes observers re-read getValue, which is true
     * once a last file exists or while recording.
     */
    public final SVal<Boolean> mayPlaybackStateReadonly = new SVal<Boolean>() {
        @Override
        public Boolean getValue() {
            return getLastFile() != null || dr.isRecording();
        }
        @Override
        protected void setValueWithNotifyNobody(Boolean value) {
            notifyObservers(null);
        }
    };

    public MixEchoRecorder(File dir) {
        directory = dir;

        // notifies mayPlaybackStateReadonly once, on the first change caused by recording
        recordingState.addObserver(new SVal.SValObserver<Boolean>() {
            // Becomes true after the first differing value has been forwarded; after that the
            // observer does nothing.
            private boolean wasAnyChange;

            // Snapshot of mayPlaybackStateReadonly taken during construction.
            private boolean firstState = mayPlaybackStateReadonly.getValue();

            @Override
            public void onChange(Boolean newValue) {
                if (!wasAnyChange) {
                    boolean actualState = mayPlaybackStateReadonly.getValue();
                    // Example: with no last file and no recording, firstState is false. The
                    // notification after recording starts sees isRecording true, so actualState is
                    // true and observers are notified once; later changes are not forwarded.
                    if (firstState != actualState) {
                        wasAnyChange = true;
                        mayPlaybackStateReadonly.setValue(actualState);
                    }
                }
            }
        });

    }

    /**
     * Stored on the recorder, so it feeds both playback and mayPlaybackStateReadonly; no observer
     * is notified here.
     */
    public void setLastFile(File file) {
        dr.setLastFile(file);
    }

    private File getLastFile() {
        return dr.getLastFile();
    }

    /**
     * Errors are dropped when no notificator has been set.
     */
    private void audioError(String s) {
        if (aen != null) {
            aen.audioErrorOccured(s);
        }
    }

    public void setAudioErrorsNotificator(AudioErrorsNotificator aen) {
        this.aen = aen;
    }

}
