/*
 * Collects fragment arguments through chained setters and builds a FilePickerFragment from them.
 * The filter and listener objects are held as fields, not in args; their setters only set a flag
 * in args. createFilePickerFragment publishes these objects into FilePicker's statics under
 * FilePicker.lock, and the fragment then reads them in onCreateView. fromIntentAndCurrentGlobals
 * fills a creator from matching FilePickerActivity extras and the current globals.
 */
package com.evsalia.filepicker;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileFilter;

public class FilePickerFragmentCreator {
	/**
	 * getArguments returns this same instance, so changes made to it alter what the fragment is
	 * given.
	 */
	private final Bundle args = new Bundle();
	private FileFilter globalFileFilter;
	private FilePicker.OnFilePickedListener globalOnFilePickedListener;
	
	public FilePickerFragmentCreator setPickFolder(boolean value) {
		args.putBoolean(FilePickerFragment.ARGUMENT_BOOLEAN_PICK_FOLDER, value);		
		return this;
	}

	public FilePickerFragmentCreator setNewFolderAvailable(boolean value) {
		args.putBoolean(FilePickerFragment.ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE, value);
		return this;
	}

	public FilePickerFragmentCreator setGlobalOnFilePickedListener(FilePicker.OnFilePickedListener ofpl) {
		args.putBoolean(FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, true);
		globalOnFilePickedListener = ofpl;
		return this;
	}

	public FilePickerFragmentCreator setGlobalFileFilter(FileFilter fileFilter) {
		args.putBoolean(FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER, true);
		this.globalFileFilter = fileFilter;
		return this;
	}

	public FilePickerFragmentCreator setFileFilter(Class<? extends FileFilter> cls) {
		// Only the class name is stored; the fragment creates the filter by reflection, so the
		// class needs an accessible no-argument constructor.
		args.putString(FilePickerFragment.ARGUMENT_STRING_FILE_FILTER_CLASS_NAME, cls.getName());
		
		return this;
	}

	public FilePickerFragmentCreator setFileImageResourceProvider(Class<? extends FilePicker.FileImageResourceProvider> cls) {
		args.putString(FilePickerFragment.ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, cls.getName());
		return this;
	}

	public FilePickerFragmentCreator setStartingDir(String absolutePath) {
		args.putString(FilePickerFragment.ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH, absolutePath);
		return this;
	}
	
	public FilePickerFragmentCreator setResultStringAbsolutePathName(String resultName) {
		args.putString(FilePickerFragment.ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME, resultName);
		return this;
	}
	
	public FilePickerFragmentCreator setStartingDir(File dir) {
		// A null dir stores null, which the fragment's getArgString treats as absent, so the
		// default starting folder is used.
		return setStartingDir(dir == null ? null : dir.getAbsolutePath());
	}

	public FilePickerFragment createFilePickerFragment() {
		// Both globals are overwritten on every call, with null when the matching setter was not
		// used.
		synchronized(FilePicker.lock) {
			FilePicker.setFileFilter(globalFileFilter);
			FilePicker.setOnFilePickedListener(globalOnFilePickedListener);
		}
		
		FilePickerFragment f = new FilePickerFragment();
		f.setArguments(args);
		
		return f;
	}
	
	public Bundle getArguments() {
		return args;
	}
	
	public static FilePickerFragmentCreator fromIntentAndCurrentGlobals(Intent intent) {
		FilePickerFragmentCreator fpfc = new FilePickerFragmentCreator();
		Bundle args = fpfc.getArguments();
		synchronized(FilePicker.lock) {
			// The current globals are copied first, so a later createFilePickerFragment writes the
			// same values back instead of clearing them.
			fpfc.globalFileFilter = FilePicker.getFileFilter();
			fpfc.globalOnFilePickedListener = FilePicker.getOnFilePickedListener();
		}

		
		transferBoolean(intent, args, FilePickerActivity.EXTRA_BOOLEAN_PICK_FOLDER,
				FilePickerFragment.ARGUMENT_BOOLEAN_PICK_FOLDER);
		
		transferBoolean(intent, args, FilePickerActivity.EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE,
				FilePickerFragment.ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE);
		transferBoolean(intent, args, FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER,
				FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER);
		transferBoolean(intent, args, FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER,
				FilePickerFragment.ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER);


		transferString(intent, args, FilePickerActivity.EXTRA_STRING_FILE_FILTER_CLASS_NAME,
				FilePickerFragment.ARGUMENT_STRING_FILE_FILTER_CLASS_NAME);
		transferString(intent, args, FilePickerActivity.EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME,
				FilePickerFragment.ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME);
		transferString(intent, args, FilePickerActivity.EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH,
				FilePickerFragment.ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH);

		return fpfc;
	}

	private static void transferBoolean(Intent intent, Bundle args, String intentName, String argName) {
		// Copies a value only when the extra is present, so otherwise the fragment's own default
		// applies.
		if (intent.hasExtra(intentName))
			args.putBoolean(argName, intent.getBooleanExtra(intentName, false));
	}

	private static void transferString(Intent intent, Bundle args, String intentName, String argName) {
		if (intent.hasExtra(intentName))
			args.putString(argName, intent.getStringExtra(intentName));
	}

}
