/*
 * Holds one process-wide WavRandomPlayer, built eagerly with the flag true, and returns that same
 * instance to every caller.
 */
package com.lorrarix.svscanner;

import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayer;

public class Playback {
    private final static Playback instance = new Playback();

    public static Playback get() {
        return instance;
    }

    private final WavRandomPlayer wavRandomPlayer;

    private Playback() {
        wavRandomPlayer = new WavRandomPlayer(true);
    }

    public WavRandomPlayer getPlayer() {
        return wavRandomPlayer;
    }
}
