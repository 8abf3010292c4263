package com.evsalia.moaudio.observableaudio.wav;

/**
 * Static arithmetic helpers for uncompressed PCM: byte rates, frame sizes, durations, time
 * positions derived from frame counts, and conversions between pitch ratios and octave or semitone
 * shifts. They keep no state.
 */
public class WavUtils {
    public static int computeBytesPerSecond(final int samplesRate, final int channels, final int bitsPerSample) {
        // Integer division truncates bits to whole bytes, for example 44100 Hz, 2 channels, 16
        // bits gives 44100 × 2 × 2 = 176400.
        return samplesRate * channels * (bitsPerSample / 8);
    }

    public static double computeLengthInSeconds(final int samplesRate, final int channels, final int bitsPerSample, final long lengthOfDataInBytes) {
        // For example, 529200 bytes at 176400 bytes/s gives 3.0 s, and a zero byte rate gives an
        // infinite or NaN result from floating-point division.
        return (double)lengthOfDataInBytes / (double) computeBytesPerSecond(samplesRate, channels, bitsPerSample);
    }

    public static double computeLengthInSeconds(final SeekableWavFramesReader wavFramesReader) {
        final long lengthInBytes = computeLengthInBytes(wavFramesReader);

        return computeLengthInSeconds(wavFramesReader.getSamplesRate(), wavFramesReader.getChannels(), wavFramesReader.getBitsPerSample(), lengthInBytes);
    }

    public static long computeLengthInBytes(final SeekableWavFramesReader wavFramesReader) {
        // Frame count times frame size, for example 132300 frames of 4 bytes gives 529200.
        return wavFramesReader.getTotalFramesCount() * computeBytesPerFrame(wavFramesReader);
    }

    public static int computeBytesPerFrame(final SeekableWavFramesReader wavFramesReader) {
        // For example, 2 channels at 16 bits gives 2 × 16 / 8 = 4.
        return wavFramesReader.getChannels() * wavFramesReader.getBitsPerSample() / 8;
    }

    public static double computeTimePositionInSeconds(final SeekableWavFramesReader wavFramesReader) {
        return computeTimePositionInSeconds(wavFramesReader.getFramesPosition(), wavFramesReader.getTotalFramesCount(),
                computeLengthInSeconds(wavFramesReader));
    }

    public static double computeTimePositionInSeconds(final SeekableWavFramesReader wavFramesReader, long realFramesPosition) {
        return computeTimePositionInSeconds(realFramesPosition, wavFramesReader.getTotalFramesCount(),
                computeLengthInSeconds(wavFramesReader));
    }

    /**
     * Maps a frame position linearly onto the total duration with the ratio held to 0 to 1, and
     * returns 0 when maxFrame is not positive. For example, frame 22050 of 88200 over 2.0 s gives
     * 0.5 s.
     */
    public static double computeTimePositionInSeconds(final long currentFrame, final long maxFrame, final double totalTimeInSeconds) {
        double positionInSeconds = 0.0;

        if (maxFrame > 0) {
            double ratio;

            if (currentFrame > maxFrame){
                ratio = 1.0;
            } else {
                ratio = (double)currentFrame / (double)maxFrame;

                if (ratio < 0.0){
                    ratio = 0.0;
                } else if (ratio > 1.0){
                    ratio = 1.0;
                }
            }

            positionInSeconds = ratio * totalTimeInSeconds;
        }

        return positionInSeconds;
    }

    public static float computeRelativePitchFromPitchOctaveChange(float pitchOctaveChange){
        // 0.6931472 = ln(2)
        return (float)Math.exp(0.6931472f * pitchOctaveChange);
    }

    public static float computePitchOctaveChangeFromRelativePitch(float relativePitch){
        // 0.69314718056 = ln(2)
        return (float) (Math.log(relativePitch) / 0.69314718056);
    }

    public static float computeRelativePitchFromPitchSemiTonesChange(float pitchSemiTonesChange){
        // Twelve semitones make one octave, so 12 gives 2.0 and 7 gives about 1.498.
        return computeRelativePitchFromPitchOctaveChange(pitchSemiTonesChange / 12.0f);
    }
}
