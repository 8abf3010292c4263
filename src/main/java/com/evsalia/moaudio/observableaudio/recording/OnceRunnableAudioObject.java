/*
 * Controls one recording through a start and stop pair; both recorders here stop any running
 * recording when start is called again.
 */
package com.evsalia.moaudio.observableaudio.recording;

public interface OnceRunnableAudioObject {
    void start();
    void stop();
}
