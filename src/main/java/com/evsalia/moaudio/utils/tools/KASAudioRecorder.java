/*
 * Records raw PCM bytes into a temp file and, on stop, copies them into the output file behind a
 * 44-byte WAV header. In sync mode putBytes writes each chunk straight to the temp stream. In
 * async mode it gathers chunks in a BigBuffer, queues a copy to WriteThread when full, and that
 * thread drains the queue to the same stream. Call order is startRecivingData, then putBytes any
 * number of times, then stopRecivingData, which flushes, closes, builds the WAV and deletes the
 * temp file. The stream t_os is shared between the caller's thread and the writer thread.
 */
package com.evsalia.moaudio.utils.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Class acts as audio recorder
 * 
 * one create KASAudioRecorder(outputFile, ...); then it possible to trigger instance 
 * for each data pack via putBytes(), starting writing via startRecivingData() and 
 * stop recording at the end via stopRecivingData()
 * 
 * when data writing started, its not needed to close/open file between them, its done automatically
 * (btw resultin WAV audio file is fitted when stopRecivingData() called)
 * 
 * things needed to be set in constructor: 
 *  - samplesRate
 *  - channles (one == 1, stereo == 2)
 *  - bitsPerSample (most commonly == 16)
 * this info usually taken from inputstream/mic that create the source of data
 * 
 * 
 */
public class KASAudioRecorder {
    /**
     * Fixed-capacity byte accumulator whose count is the number of valid bytes; putBytes expects
     * mayAdd to have been checked, otherwise arraycopy throws IndexOutOfBoundsException.
     */
    private static final class BigBuffer {
        private final int size;
        public final byte[] data;
        public int count = 0;

        public BigBuffer(int size) {
            this.size = size;
            data = new byte[size];
        }

        public void putBytes(byte[] d) {
            System.arraycopy(d, 0, data, count, d.length);
            count += d.length;
        }

        /**
         * Example: size 40960, count 40000, chunk 1024 gives 41024 > 40960, so false.
         */
        public boolean mayAdd(byte[] d) {
            return (count + d.length <= size);
        }

        /**
         * Only rewinds count; old bytes stay in data but readers use count, so they are ignored.
         */
        public void reset() {
            count = 0;
        }
    }
    /**
     * A Thread can be started only once, so the async start works once per instance; a second
     * start throws IllegalThreadStateException.
     */
    private final WriteThread writingThread = new WriteThread();
    private final BigBuffer bb;
    private final File ouputFile;
    private final int samplesRate;
    private final int channels;
    private final byte bitsPerSample;
    private final boolean isAsync;
    private final File tempFile;
    private int bufferSize = 0;
    /**
     * Opened by startRecivingData and closed and nulled by stopRecivingData; the writer thread
     * also writes to it and skips writes while it is null.
     */
    FileOutputStream t_os = null;

    /**
     *
     * @param ouputFile
     * @param tempFile Temp file overwritten if exists
     * @param bufferSize
     * @param samplesRate
     * @param channels
     * @param bitsPerSample
     * @param isAsync
     */
    public KASAudioRecorder(File ouputFile, File tempFile, int bufferSize, int samplesRate, int channels, byte bitsPerSample, boolean isAsync) {
        // Capacity is ten times bufferSize, e.g. bufferSize 4096 holds 40960 bytes before a flush
        // is queued.
        this.bb = new BigBuffer(bufferSize * 10);
        this.ouputFile = ouputFile;
        this.samplesRate = samplesRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.bufferSize = bufferSize;
        this.isAsync = isAsync;
        this.tempFile = tempFile;
        // A leftover temp file is removed up front, so stale audio is never copied into the
        // output.
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    public KASAudioRecorder(File ouputFile, File tempFile, int bufferSize, int samplesRate, int channels, byte bitsPerSample) {
        // Defaults to async mode.
        this(ouputFile, tempFile, bufferSize, samplesRate, channels, bitsPerSample, true);
    }

    private String getFilename() {
        return ouputFile.getAbsolutePath();
    }

    private String getTempFilename() {
        return tempFile.getAbsolutePath();
    }

    /**
     * Must run before putBytes; if the temp stream can't be opened, the error is only printed,
     * t_os stays null and the writer thread is not started.
     */
    public void startRecivingData() {

        String filename = getTempFilename();
        try {
            t_os = new FileOutputStream(filename);
            if (isAsync) {
                writingThread.setRunning(true);
                writingThread.start();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function called by libs that have data to be recorded
     */
    public void putBytes(byte[] buffer) {
        // Sync mode: each chunk is written on the caller's thread.
        if (!isAsync) {
            try {
                t_os.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // If the chunk fits, it is appended; otherwise the collected bytes are queued, the
            // buffer is rewound and the append is retried. A chunk larger than the whole buffer,
            // e.g. 50000 bytes against 40960, is queued on its own.
            if (bb.mayAdd(buffer)) {
                bb.putBytes(buffer);
            } else {
                writeBytesAsync(bb.data, bb.count);
                bb.reset();
                if (bb.mayAdd(buffer)) {
                    bb.putBytes(buffer);
                } else {
                    writeBytesAsync(buffer, buffer.length);
                }
            }
        }
    }

    private void writeBytesAsync(byte[] buffer, int validLength) {
        // transferBuff copies the valid bytes, so bb can be rewound and reused right after.
        writingThread.transferBuff(buffer, validLength);
    }

    /**
     * Order matters: leftover bytes are queued, setRunning(false) ends the run loop and drains the
     * queue, handleBuffer drains anything queued in between, and join waits for the thread to
     * exit. Only then is the stream closed, because closing earlier would lose queued chunks.
     */
    public void stopRecivingData() {
        try {
            if (isAsync) {
                writeBytesAsync(bb.data, bb.count);
                bb.reset();
                writingThread.setRunning(false);
                writingThread.handleBuffer();
                writingThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (t_os != null) {
                t_os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        t_os = null;

        // The WAV is built from the closed temp file, whose size gives the data length.
        copyWaveFile(getTempFilename(), getFilename(), channels, bitsPerSample, samplesRate, bufferSize);
        deleteTempFile();
    }

    private void deleteTempFile() {
        File file = new File(getTempFilename());
        file.delete();
    }

    /**
     * Writes a header sized from the temp file, then copies its bytes after it. Example for
     * byteRate: 16 bits, 44100 Hz, 2 channels gives 16*44100*2/8 = 176400.
     */
    private static void copyWaveFile(String inFilename, String outFilename, int channels, byte bitsPerSample, int samplesRate, int bufferSize) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen = 0;
        long longSampleRate = samplesRate;
        long byteRate = bitsPerSample * samplesRate * channels / 8;

        // A bufferSize of 0 copies through a 1024-byte buffer, since reading into an empty array
        // returns 0 each time and the copy loop would never end.
        byte[] data = new byte[bufferSize > 0 ? bufferSize : 1024];

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            totalAudioLen = in.getChannel().size();
            // The RIFF size field counts everything after the first 8 header bytes: the 36
            // remaining header bytes plus the audio data.
            long totalDataLen = totalAudioLen + 36;
            writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate, bitsPerSample);
            int read;
            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed on failure too, so no handle is left open.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Derives byte rate and RIFF size from the format and data length. Example: 1 channel, 16
     * bits, 8000 Hz and 16000 data bytes give byteRate 16000 and totalDataLen 16036.
     */
    public static byte[] createWavHeader(int channels, byte bitsPerSample, int samplesRate, int audioDataLength) {

        long longSampleRate = samplesRate;
        long byteRate = bitsPerSample * samplesRate * channels / 8;
        long totalAudioLen = audioDataLength;
        long totalDataLen = totalAudioLen + 36;

        return createWavHeader(totalAudioLen, totalDataLen, longSampleRate, channels, byteRate, bitsPerSample);
    }

    /**
     * Builds a 44-byte PCM WAV header; multi-byte fields are stored low byte first, and only the
     * low 32 bits of each length are kept.
     */
    public static byte[] createWavHeader(long totalAudioLen, long totalDataLen, long longSampleRate,
                                         int channels, long byteRate, byte bitsPerSample) {

        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);//file-size (equals file-size - 8)
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; // Mark "WAVE" (File-Type == WAVE)
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // Mark "fmt " (Format-Chunk)
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; //Length of the format data to follow (==16), 4bytes
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // Format-Type (1==PCM), 2bytes
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff); // Sample-Rate, 4bytes
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff); // Bytes-Per-Second, 4bytes
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Example: 2 channels at 16 bits gives (32+7)/8 = 4 bytes per frame.
        header[32] = (byte) ((channels * bitsPerSample + 7) / 8); //(channelcount*bitspersample+7)/8 => Bytes-Per-Complete-Sample-Tick, 2bytes
        header[33] = 0;
        header[34] = bitsPerSample; //Bits-per-sample, 2bytes
        header[35] = 0;
        header[36] = 'd'; // mark "data" (SubChunk2) (data-chunk)
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff); //size of the audio data
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        return header;
    }

    public static void writeWaveFileHeader(
            FileOutputStream out, long totalAudioLen,
            long totalDataLen, long longSampleRate, int channels,
            long byteRate, byte bitsPerSample) throws IOException {
        byte[] header = createWavHeader(totalAudioLen, totalDataLen, longSampleRate, channels, byteRate, bitsPerSample);
        out.write(header, 0, 44);
    }

    /**
     * Holds a queue of byte copies guarded by its own monitor and keeps draining it while running.
     */
    private final class WriteThread extends Thread {

        private boolean running = true;
        private final ArrayList<byte[]> array = new ArrayList<byte[]>(3);

        /**
         * Clearing the flag drains the queue at once under the lock, so chunks queued earlier are
         * written even if run has not looped again.
         */
        public synchronized void setRunning(boolean v) {
            this.running = v;
            if (!this.running) {
                handleBuffer();
            }
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public void run() {


            // isRunning is synchronized, so this loop sees the flag set by setRunning.
            while (isRunning()) {
                handleBuffer();
            }
        }

        /**
         * The copy decouples the queued bytes from the caller's reusable array.
         */
        public synchronized void transferBuff(byte[] d, int length) {
            byte[] b = new byte[length];
            System.arraycopy(d, 0, b, 0, length);
            array.add(b);
        }

        /**
         * Writes and removes chunks in arrival order; it holds the same lock as transferBuff, so a
         * caller queuing bytes waits while a write is in progress.
         */
        private synchronized void handleBuffer() {

            while (array.size() > 0) {
                byte[] d = array.remove(0);
                if (t_os != null) {
                    try {
                        t_os.write(d);
                    } catch (IOException e) {
                        // Handle error!
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
