package com.evsalia.moaudio.utils;

import android.media.MediaRecorder;
import android.util.Log;

public final class SafeMediaRecorderUtil {

    public static final String TAG = SafeMediaRecorderUtil.class.getSimpleName();

    /**
     * All failures are swallowed, so callers cannot tell whether recording actually started.
     */
    public static void start(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in start");
        } else {
            try { mrec.start(); } catch (Exception e) {}
        }
    }

    public static void stop(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in stop");
        } else {
            try { mrec.stop(); } catch (Exception e) {}
        }
    }

    public static void release(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in release");
        } else {
            // Stopping a recorder that never started throws, and that is ignored here.
            stop(mrec);
            try { mrec.release(); } catch (Exception e) {}
        }
    }

}
