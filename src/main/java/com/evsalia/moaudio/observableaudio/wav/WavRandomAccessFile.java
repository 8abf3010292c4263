package com.evsalia.moaudio.observableaudio.wav;

import android.content.res.AssetManager;
import android.util.Log;

import com.evsalia.moaudio.AudioException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads PCM data from a WAV file or asset: a 44-byte canonical header, or one with other chunks
 * before the data chunk.
 */
public class WavRandomAccessFile implements SeekableWavFramesReader {
    public static final int HEADER_SIZE = 44;
    private static final String TAG = WavRandomAccessFile.class.getSimpleName();
    public final int channels;
    public final int sampleRate;
    public final int bitsPerSample;
    public final long lengthOfData; // excluding header
    public final int bytesPerSecond;
    public final double lengthInSeconds;
    public final int bitsPerFrame;
    final int bytesPerFrame;
    private SeekableResReader raf;
    private long framesPosition;
    /**
     * Where the PCM data starts: 44 for a canonical header, later when chunks come before "data".
     */
    private final int dataOffset;

    private static class WavInfo {
        public final int channels;
        public final int rate;
        public final int bitsPerSample;
        public final int dataBytes;
        public final int dataOffset;

        public WavInfo(int channels, int rate, int bitsPerSample, int dataBytes, int dataOffset) {
            this.channels = channels;
            this.rate = rate;
            this.bitsPerSample = bitsPerSample;
            this.dataBytes = dataBytes;
            this.dataOffset = dataOffset;
        }
    }

    /**
     * Expects the format chunk at byte 12 of a canonical header and skips other chunks until the
     * "data" chunk.
     */
    private static WavInfo readHeader(InputStream wavStream) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        ((Buffer) buffer).rewind();
        ((Buffer) buffer).position(buffer.position() + 20);
        int format = buffer.getShort();
        if (format != 1) {
            throw new Exception("non-linear pcm");
        }
        int channels = buffer.getShort();
        int rate = buffer.getInt();
        ((Buffer) buffer).position(buffer.position() + 6);
        int bits = buffer.getShort();
        int dataOffset = HEADER_SIZE;
        while (buffer.getInt() != 0x61746164) { // "data"
            Log.d(TAG, "Skipping non-data chunk");
            int size = buffer.getInt();
            dataOffset += size + 8;
            // Skips the chunk body, then reads the next 8-byte chunk id and size into the buffer
            // start.
            wavStream.skip(size);

            ((Buffer) buffer).rewind();
            wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
            ((Buffer) buffer).rewind();
        }
        int dataSize = buffer.getInt();
        if (dataSize <= 0) {
            throw new Exception("empty wav file");
        }
        return new WavInfo(channels, rate, bits, dataSize, dataOffset);
    }

    public WavRandomAccessFile(WavRandomPlayerThread.WavResource file) throws AudioException {
        InputStream is = null;
        try {
            if (file.isFile) {
                is = new FileInputStream(file.file);
            } else {
                is = file.context.getAssets().open(file.assetName, AssetManager.ACCESS_RANDOM);
            }
            WavInfo wi = readHeader(is);
            channels = wi.channels;
            sampleRate = wi.rate;
            bitsPerSample = wi.bitsPerSample;
            dataOffset = wi.dataOffset;
            // The data length is taken from the header size fields, e.g. 88200 data bytes after a
            // canonical header gives a known size of 88244.
            raf = SeekableResReader.create(file, is, wi.dataBytes + dataOffset);
            long lengthOfFile = raf.length();
            // Data length counts from the data chunk, after any chunks that came before it, and
            // ends with the data chunk's size, before any chunk that follows it.
            lengthOfData = Math.min(wi.dataBytes, lengthOfFile >= dataOffset ? lengthOfFile - dataOffset : 0);
            // Bytes per second, e.g. 44100 Hz stereo 16-bit gives 176400.
            bytesPerSecond = (sampleRate * channels * bitsPerSample) / 8;
            lengthInSeconds = lengthOfData / (double) bytesPerSecond;
            bitsPerFrame = bitsPerSample * channels;
            framesPosition = 0;
            bytesPerFrame = (bitsPerFrame) / 8;
        } catch (Throwable t) {
            String desc;
            if (file.isFile) {
                desc = "<FILE>:" + file.file.getAbsolutePath();
            } else {
                desc = "<ASSET>:" + file.assetName;
            }
            Log.w(TAG, "failed opening resource: " + desc);
            if (is != null) {
                try { is.close(); } catch (Throwable th) { /* ignore */ }
            }
            throw new AudioException("Invalid WAV file", t);
        }
    }

    /**
     * Get raw PCM data
     *
     * @param targetBuffer    buffer to fill with pcm data
     * @param startPcmOffset  byte offset from the start of the pcm data (after the data chunk header)
     * @param requestedBytes requested bytes (less then buffer.length for example)
     * @return really read bytes, or -1 if nothing could be requested
     * @throws Exception
     */
    public int getData(byte[] targetBuffer, long startPcmOffset, int requestedBytes) throws Exception {
        if (requestedBytes <= 0) {
            return -1;
        }
        long startOffset = startPcmOffset;
        if (requestedBytes + startOffset > lengthOfData) {
            requestedBytes = (int) (lengthOfData - startOffset);
        }
        if (requestedBytes <= 0) {
            return -1;
        }
        // align start and size to whole frames
        long alignStartOffset = (startOffset / bytesPerFrame) * bytesPerFrame;
        int end = requestedBytes / bytesPerFrame;
        requestedBytes = end * bytesPerFrame;
        // The position advances to the frame after the requested block, even if the buffer cut the
        // read shorter.
        framesPosition = (alignStartOffset + requestedBytes) / bytesPerFrame;
        if (requestedBytes > targetBuffer.length) {
            Log.w(TAG, "Given buffer is too small");
            requestedBytes = targetBuffer.length;
        }
        return raf.read(targetBuffer, (int) (dataOffset + alignStartOffset), requestedBytes);
    }

    public int getData(byte[] buffer, double start, double duration) throws Exception {
        // Converts seconds to bytes, e.g. 0.5 s at 176400 bytes per second is 88200 bytes.
        long startOffset = Math.round(bytesPerSecond * start);
        long requestedBytes_ = Math.round(bytesPerSecond * duration);
        if (requestedBytes_ > Integer.MAX_VALUE) {
            return -1; // consider more convenient implementation with long sizes?
        }
        int requestedBytes = (int) requestedBytes_;
        return getData(buffer, startOffset, requestedBytes);
    }

    @Override
    public void close() {
        if (raf != null) {
            try { raf.close(); } catch (Throwable t) { /* ignore */ }
        }
    }

    @Override
    public int getChannels() {
        return channels;
    }

    @Override
    public int getSamplesRate() {
        return sampleRate;
    }

    @Override
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    @Override
    public long getTotalFramesCount() {
        return lengthOfData / bytesPerFrame;
    }

    @Override
    public long getFramesPosition() {
        return framesPosition;
    }

    @Override
    public void setFramesPosition(long frames) {
        framesPosition = frames;
    }

    @Override
    public int readFramesBytes(byte[] dst, int frames) {
        try {
            return getData(dst, framesPosition * bytesPerFrame, bytesPerFrame * frames);
        } catch (Exception e) {
            return -1;
        }
    }
}
