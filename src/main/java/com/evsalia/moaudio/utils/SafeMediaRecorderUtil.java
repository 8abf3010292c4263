/*
 * Null-tolerant wrappers for MediaRecorder. stop and release swallow every exception, while start
 * logs and rethrows a runtime failure so callers such as DumbMediaRecorder can tell that recording
 * did not begin.
 */
package com.evsalia.moaudio.utils;

import android.media.MediaRecorder;
import android.util.Log;

public final class SafeMediaRecorderUtil {

    public static final String TAG = SafeMediaRecorderUtil.class.getSimpleName();

    /**
     * A failing start is logged and thrown on, so callers know that recording did not start.
     */
    public static void start(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in start");
        } else {
            try { mrec.start(); } catch (RuntimeException e) { Log.w(TAG, "start failed", e); throw e; }
        }
    }

    public static void stop(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in stop");
        } else {
            // MediaRecorder.stop throws when no recording was started, for example after a failed
            // start; that is ignored here.
            try { mrec.stop(); } catch (Exception e) {}
        }
    }

    public static void release(MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in release");
        } else {
            stop(mrec);
            // Release follows stop even when stop threw.
            try { mrec.release(); } catch (Exception e) {}
        }
    }

}
