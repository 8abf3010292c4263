/*
 * Stores and reads the last folder picked from, as an absolute path string in a private
 * SharedPreferences file.
 */
package com.evsalia.filepicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

class PrefsHelper {
	private static final String TAG = PrefsHelper.class.getSimpleName();
	
	private static final String P_LAST_DIRECTORY = "lastdir";
	private SharedPreferences prefs;
	
	public PrefsHelper(Context context) {
		prefs = context.getSharedPreferences("com.evsalia.filepicker", Context.MODE_PRIVATE);
	}
	
	public File getLastDirectory() {
		String s = prefs.getString(P_LAST_DIRECTORY, null);
		// Returns null when no folder has been stored yet.
		return s != null ? new File(s) : null;
	}
	
	public void setLastDirectory(File f) {
		// Null is ignored; commit writes the change synchronously on the calling thread.
		if (f != null) {
			Log.d(TAG, "setting last directory: " + f.getAbsolutePath());
			SharedPreferences.Editor e = prefs.edit();
			e.putString(P_LAST_DIRECTORY, f.getAbsolutePath());
			e.commit();
		}
	}
}
