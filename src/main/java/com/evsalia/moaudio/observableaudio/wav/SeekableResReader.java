/*
 * Reads byte ranges at absolute offsets from a WAV resource, in one of three ways chosen by
 * create. Files use a RandomAccessFile. A mark-supporting asset stream is reset to its mark and
 * skipped forward on each read. Any other asset is reopened by name on each read. Offsets count
 * from the start of the resource, so callers add the header length themselves. length returns the
 * real size for files and the size given to create for the stream cases.
 */
package com.evsalia.moaudio.observableaudio.wav;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

abstract class SeekableResReader {
    /**
     * Skips to offset, then reads until readBytes bytes are in buffer or the stream ends; for
     * example, offset 44 and readBytes 100 on a 120-byte stream skips 44 and returns 76.
     */
    static int read(InputStream is, byte[] buffer, int offset, int readBytes) throws IOException {
        int skipped = skip(is, offset);
        if (skipped < offset) {
            return -1; // not enough data in stream to skip requested offset
        }
        int readResult = 0;
        while (readBytes - readResult > 0) {
            final int reallyRead = is.read(buffer, readResult, readBytes - readResult);
            if (reallyRead <= 0) {
                break;
            }
            readResult += reallyRead;
        }
        return readResult;
    }

    /**
     * Loops because skip can return fewer bytes than asked; the total falls short of bytesCount
     * when the stream ends first, where skip returns 0.
     */
    static int skip(InputStream is, int bytesCount) throws IOException {
        int totalSkipped = 0;
        while (bytesCount - totalSkipped > 0) {
            long lastSkipped = is.skip(bytesCount - totalSkipped);
            if (lastSkipped <= 0) {
                break;
            }
            totalSkipped += lastSkipped;
        }
        return totalSkipped;
    }

    /**
     * The file reader opens the file itself, so the passed stream is closed here and may be null;
     * the other two cases need a non-null stream. reset is relied on to return to the stream
     * start, before the header already read. mark(knownDataSize) then keeps that mark valid across
     * reads up to the end of the data chunk.
     */
    static SeekableResReader create(WavRandomPlayerThread.WavResource wavResource, InputStream inputStream, int knownDataSize) throws IOException {
        if (wavResource.isFile) {
            if (inputStream != null)
                try { inputStream.close(); } catch (Throwable t) { /* ignore */ }
            return new FileSeekableResReader(wavResource.file);
        } else if (inputStream.markSupported()) {
            inputStream.reset();
            inputStream.mark(knownDataSize);
            return new AssetSeekableResReader(inputStream, knownDataSize);
        } else {
            inputStream.close();
            return new RecreatingAssetSeekableResReader(wavResource, knownDataSize);
        }
    }

    abstract int read(byte[] dst, int offset, int size) throws IOException;
    abstract void close() throws IOException;

    abstract long length() throws IOException;

    static class FileSeekableResReader extends SeekableResReader {
        private final RandomAccessFile randomAccessFile;

        public FileSeekableResReader(File file) throws IOException {
            randomAccessFile = new RandomAccessFile(file, "r");
        }

        @Override
        public int read(byte[] dst, int offset, int size) throws IOException {
            // Seeks to the absolute offset on every call; unlike the stream readers, an offset
            // past the end returns 0, not -1.
            randomAccessFile.seek(offset);
            int res = 0;
            while (size - res > 0) {
                int lastRead = randomAccessFile.read(dst, res, size - res);
                if (lastRead <= 0) {
                    break;
                }
                res += lastRead;
            }
            return res;
        }

        @Override
        public void close() throws IOException {
            randomAccessFile.close();
        }

        @Override
        public long length() throws IOException {
            return randomAccessFile.length();
        }
    }

    static class AssetSeekableResReader extends SeekableResReader {
        private final InputStream seekableInputStream;
        private int dataSize;

        public AssetSeekableResReader(InputStream seekableInputStream, int dataSize) {
            this.seekableInputStream = seekableInputStream;
            this.dataSize = dataSize;
        }

        @Override
        public int read(byte[] dst, int offset, int size) throws IOException {
            // Each read rewinds to the mark and skips forward, so its cost grows with the offset.
            seekableInputStream.reset();
            return SeekableResReader.read(seekableInputStream, dst, offset, size);
        }

        @Override
        public void close() throws IOException {
            seekableInputStream.close();
        }

        @Override
        public long length() throws IOException {
            // The size given to create, the header length plus the data bytes, not a measured
            // length.
            return dataSize;
        }
    }

    static class RecreatingAssetSeekableResReader extends SeekableResReader {
        private final AssetManager assetManager;
        private final String name;
        private InputStream inputStream;
        private int dataSize;

        public RecreatingAssetSeekableResReader(WavRandomPlayerThread.WavResource wavResource, int dataSize) {
            this.assetManager = wavResource.context.getAssets(); // what about non-asset locations?
            this.name = wavResource.assetName;
            this.dataSize = dataSize;
        }

        @Override
        public int read(byte[] dst, int offset, int size) throws IOException {
            // A fresh stream per call starts at offset zero. It is stored in the field so close
            // can still release it if the read throws before it is closed here.
            inputStream = assetManager.open(name);
            final int r = SeekableResReader.read(inputStream, dst, offset, size);
            inputStream.close();
            inputStream = null;
            return r;
        }

        @Override
        public void close() throws IOException {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }

        @Override
        public long length() throws IOException {
            return dataSize;
        }
    }
}
