/*
 * Holds process-wide picker settings shared between the launcher and the picker screen: a pending
 * listener and file filter, folder-mode flags, and defaults for the starting directory and filter.
 * Each accessor is synchronized on the class, and lock lets a caller set several values as one
 * step, as pickGlobalValues in the starter does. The starting directory comes from an explicit
 * override, then from the last directory saved in preferences, then from external storage if it is
 * mounted, or else the app's files directory.
 */
package com.evsalia.filepicker;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

/**
 * Contains  constants and common object between Activity and Fragment.
 * Before calling activity to pick the file or folder,
 * "pending" file filter, "pending" OnFilePickedListener could be set
 * statically via setFileFilter and setOnFilePickedListener
 * methods in synchronized block {@link #lock}.
 *
 * When this activity is used as separate component
 * file filter and OnFilePickedListener could be passed as Intent parameters
 * with the same methods as setter methods.
 *
 */
public class FilePicker {

    /**
     * This is a separate monitor from the class monitor used by the synchronized accessors, so
     * holding it excludes only other code that also takes it.
     */
    public static final Object lock = new Object();
    private static OnFilePickedListener onFilePickedListener = null;
    private static FileFilter fileFilter = null;
    private static boolean pickFolder = false;
    private static boolean newFolderAvailable = false;
    private static File defaultStartingDir = null;
    /**
     * Accepts every path, and setDefaultFileFilter keeps this field non-null.
     */
    private static FileFilter defaultFileFilter = new FileFilter() {
    	
		@Override
		public boolean accept(File pathname) {
			return true;
		}
	};
    
    public interface FileImageResourceProvider {
    	public Integer getImageResourceId(File file);
    }
    

    public interface OnFilePickedListener {
        void onFilePicked(File file);
        void onFileNotPicked();
    }

    public static synchronized OnFilePickedListener getOnFilePickedListener() {
        return onFilePickedListener;
    }

    public static synchronized void setOnFilePickedListener(OnFilePickedListener onFilePickedListener) {
        FilePicker.onFilePickedListener = onFilePickedListener;
    }

    public static synchronized FileFilter getFileFilter() {
        return fileFilter;
    }

    public static synchronized void setFileFilter(FileFilter fileFilter) {
        FilePicker.fileFilter = fileFilter;
    }
    
    public static synchronized boolean isPickFolder() {
        return pickFolder;
    }

    public static synchronized void setPickFolder(boolean pickFolder) {
        FilePicker.pickFolder = pickFolder;
    }

    public static synchronized boolean isNewFolderAvailable() {
        return newFolderAvailable;
    }
    
    public static synchronized void setNewFolderAvailable(boolean newFolderAvailable) {
        FilePicker.newFolderAvailable = newFolderAvailable;
    }    
    
    /**
     * Keeps its own absolute copy of the directory. Null clears the override, so the
     * preferences-based default applies again.
     */
    public static synchronized void setDefaultStartingDir(File dir) {
    	if(null == dir)
    		defaultStartingDir = null;
    	else
    		defaultStartingDir = new File(dir.getAbsolutePath());
    }

    public static synchronized void setDefaultFileFilter(FileFilter ff) {
    	// Null is replaced by an accept-all filter, so getDefaultFileFilter never returns null.
    	defaultFileFilter = null != ff ? ff : new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return true;
			}};
    }    
    
    static synchronized File getDefaultStartingDir(Context context) {
    	return null == defaultStartingDir ? getDefaultDir(context) : defaultStartingDir;
    }
    
    public static synchronized FileFilter getDefaultFileFilter() {
    	return defaultFileFilter;
    }    
    
    /**
     * Unlike getDefaultStartingDir, this ignores both the override and the saved preferences.
     */
    public static File getDefaultDirectoryForUsers(Context context) {
    	return getSafeDefaultDir(context);
    }


    private FilePicker() {
    }

	/**
	 * When no last directory is stored yet, this computes the fallback and saves it, so later
	 * calls read it back.
	 */
	private static File getDefaultDir(Context context) {
		PrefsHelper ph = new PrefsHelper(context);
    	File f = ph.getLastDirectory();
    	if(null == f) {
    		f = getSafeDefaultDir(context);
    		ph.setLastDirectory(f);
    	}
		return f;
	}	

    private static File getSafeDefaultDir(Context context) {
    	return isSDCard() ? 
    		Environment.getExternalStorageDirectory() : 
    			context.getFilesDir();	
	}

	private static boolean isSDCard(){
		// Only the fully mounted state counts, so a read-only mount falls back to the app's files
		// directory.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}    
}
