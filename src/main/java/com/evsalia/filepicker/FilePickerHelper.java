/*
 * Starts the picker activity with a global listener as the way the result comes back: file mode
 * with the starter's defaults, or folder mode with both the Ok and New Folder buttons turned on.
 */
package com.evsalia.filepicker;

import android.content.Context;

import java.io.File;

public final class FilePickerHelper {
	
	public static void openForPickFile(Context activity, FilePicker.OnFilePickedListener ofpl, File startingDir) {
		open(activity, ofpl, startingDir, false);
	}

	public static void openForPickFolder(Context activity, FilePicker.OnFilePickedListener ofpl, File startingDir) {
		open(activity, ofpl, startingDir, true);
	}

	private static void open(Context activity, FilePicker.OnFilePickedListener ofpl, File startingDir, boolean forFolder) {
		FilePickerActivityStarter starter = new FilePickerActivityStarter(activity);
		// A null startingDir is not passed to the starter.
		if (startingDir != null) {
			starter.setStartingDir(startingDir);
		}
		starter.setGlobalOnFilePickedListener(ofpl);

		if (forFolder) {
			starter.setPickFolder(true);
			starter.setNewFolderAvailable(true);
		}
		
		starter.startFilePickerActivity();
	}
	
}
