/*
 * Groups child audio sources so that starting, stopping or releasing the blender passes the same
 * call to each child in the order they were added. Children can be added until lock() is called;
 * later additions are silently dropped.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.utils.AudioSource;
import com.evsalia.moaudio.utils.SValAudioSource;

import java.util.ArrayList;

public class AudioBlender extends SValAudioSource {
    private final ArrayList<AudioSource> sources = new ArrayList<>();
    private boolean locked = false;

    public synchronized void addAudioSource(AudioSource as) {
        // Once locked, the source is ignored without any error or return value.
        if (!locked) {
            sources.add(as);
        }
    }

    public void lock() {
        locked = true;
    }

    @Override
    public synchronized void startAudio() {
        for (AudioSource as : sources) {
            as.start();
        }
    }

    @Override
    public synchronized void stopAudio() {
        for (AudioSource as : sources) {
            as.stop();;
        }
    }

    @Override
    public synchronized void release() {
        for (AudioSource as : sources) {
            as.release();
        }
    }

}
