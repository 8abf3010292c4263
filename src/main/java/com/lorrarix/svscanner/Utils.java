/*
 * Static helpers for toasts, external-storage checks and the app's folders on external storage,
 * plus a small listener interface. Each folder getter builds its path under the external storage
 * root and calls mkdirs before returning, so the directory exists whenever creation succeeded.
 */
package com.lorrarix.svscanner;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class Utils {
    public static void toast(final Context ctx, final String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true, after showing a toast, when external storage is not mounted, and false
     * otherwise.
     */
    public static boolean warnIfNoSDCard(final Context ctx) {
        if (!isSDCard()) {
            toast(ctx, "Please mount SD card");
            return true;
        } else {
            return false;
        }
    }

    public static File getDataDirectoryForRecordings() {
        final File file = new File(getDataDirectory(), "recordings");
        // The mkdirs result is ignored; an existing folder and a failed creation both return the
        // same File.
        file.mkdirs();
        return file;
    }

    public static File getDataDirectoryForReverbPresets() {
        final File file = new File(getDataDirectory(), "reverb_presets");
        file.mkdirs();
        return file;
    }

    public static File getDataDirectory() {
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "EVTouch");
        file.mkdirs();
        return file;
    }

    /**
     * Creates the file, writes one character, closes it, then deletes it. Each step swallows its
     * own failure and the next step still runs, so the file can be left behind if delete fails.
     */
    public static void forceFileCreateAndDelete(final File file) {
        try {
            file.createNewFile();
        } catch (IOException ignored) {
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write("0");
        } catch (Exception ignored) {
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
        try {
            file.delete();
        } catch (Exception ignored) {
        }
    }

    public static boolean isSDCard() {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public interface OnModifyListener<T> {
        void onModify(T modified);
    }
}
