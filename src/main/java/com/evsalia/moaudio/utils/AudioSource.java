/*
 * Minimal lifecycle for an audio source: start, stop, then release; AudioRetainThread calls stop
 * and release when its loop ends.
 */
package com.evsalia.moaudio.utils;

public interface AudioSource {

    void start();
    void stop();
    void release();

}
