package com.evsalia.moaudio.observableaudio.wav;

/**
 * Random-access view of PCM audio measured in frames, one sample per channel.
 */
public interface SeekableWavFramesReader {
    int getChannels();
    int getSamplesRate();
    int getBitsPerSample();
    long getTotalFramesCount();
    long getFramesPosition();
    void setFramesPosition(long framesOffset);

    /**
     * @param dst buffer to fill with frame bytes
     * @param frames frames to read
     * @return bytes read
     */
    int readFramesBytes(byte[] dst, int frames);

    void close();
}
