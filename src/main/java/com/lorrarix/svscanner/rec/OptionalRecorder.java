/*
 * Writes incoming PCM buffers to whichever file the SynchronizedFile holds at that moment, through
 * a KASAudioRecorder. On each buffer, onBuffer compares the shared file with the one being
 * written. It starts a writer when a file appears, stops it and removes the .raw temp file when
 * the shared value becomes null, and swaps writers when the file changes. clear stops writing and
 * resets the shared file to null if it still names the file being written.
 */
package com.lorrarix.svscanner.rec;

import com.evsalia.moaudio.utils.tools.KASAudioRecorder;

import java.io.File;

public class OptionalRecorder {
    public OptionalRecorder(SynchronizedFile synchronizedFile, int sampleRate, int bufferSize){
        this.synchronizedFile = synchronizedFile;
        this.sampleRate = sampleRate;
        // A size of zero or less, such as an error code from getMinBufferSize, is replaced by 16.
        this.bufferSize = bufferSize<=0 ? 16 : bufferSize;

        // If a file is already set, writing starts right away instead of waiting for the first
        // buffer.
        File newFile = synchronizedFile.getValue();
        if (null!=newFile){
            doNewFile(newFile);
        }
    }

    private File currentFile = null;
    private File tmpFile = null;
    private KASAudioRecorder kasAudioRecorder = null;
    private final int bufferSize;
    private final int sampleRate;
    private final SynchronizedFile synchronizedFile;
    public void onBuffer( final byte buffer[] ){
        File newFile = synchronizedFile.getValue();

        // When both are null, the buffer is dropped.
        if (currentFile!=null || newFile!=null) {
            if (null==currentFile){//waiting for file
                doNewFile(newFile);
            }else{
                if (null==newFile){// delete everything & wait
                    doDelete();
                }else{
                    // Compares by identity, so a different File object with the same path still
                    // restarts the writer.
                    if(currentFile != newFile){
                        doReplace(newFile);
                    }
                }
            }
            if (null!=currentFile) {
                if (null != kasAudioRecorder) {
                    kasAudioRecorder.putBytes(buffer);
                }
            }
        }
    }

    public void clear(){
        // закрываем пишущий поток
        synchronized (synchronizedFile){
            File lastFile = currentFile;
            if (null!=lastFile) {
                doDelete();
                // Resets the shared value only if it still names the file just closed, so a newer
                // file set meanwhile is kept.
                if (synchronizedFile.getValue() == lastFile) {
                    synchronizedFile.setValue(null);
                }
            }
        }
    }

    private void doNewFile(File newFile){
        currentFile = newFile;
        // The temp path is the target path plus ".raw". deleteOnExit covers the case where
        // doDelete never runs.
        tmpFile = new File(newFile.getAbsolutePath() + ".raw");
        tmpFile.deleteOnExit();
        kasAudioRecorder = new KASAudioRecorder(
                currentFile,
                tmpFile,
                bufferSize,
                sampleRate,
                1, // channels
                (byte)16);
        kasAudioRecorder.startRecivingData();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // Keeps the request to stop for the thread's owner.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removes only the .raw temp file. currentFile is left as the stopped writer left it.
     */
    private void doDelete(){
        if (null!=kasAudioRecorder){
            kasAudioRecorder.stopRecivingData();
            kasAudioRecorder = null;
        }
        if (null!=tmpFile){
            tmpFile.delete();
            tmpFile = null;
        }
        currentFile = null;
    }

    private void doReplace(File newFile){
        doDelete();
        doNewFile(newFile);
    }
}
