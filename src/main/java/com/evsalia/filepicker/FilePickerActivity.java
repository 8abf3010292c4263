package com.evsalia.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorrarix.svscanner.R;

/**
 * Contains fragment with the same name.
 * Used when activity is invoked as separate component.
 * Additional parameters could be provided in the intent.
 *
 */
public class FilePickerActivity extends FragmentActivity {
	
	private static final String CLASSNAME = "com.evsalia.filepicker.FilePickerActivity";
	
	private static final String FRAGMENT_TAG = CLASSNAME + ".FRAGMENT_TAG";

    /**
     * String intent extra parameter indicating which directory
     * should be used as a starting dir.
     *
     * Value is a {@link java.io.File#getAbsolutePath()} value.
     */
    public static final String EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH = CLASSNAME + ".EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH";


    /**
     * Boolean intent extra parameter indicating whether we
     * are picking folder or file
     *
     */
    public static final String EXTRA_BOOLEAN_PICK_FOLDER = CLASSNAME + ".EXTRA_BOOLEAN_PICK_FOLDER";
    
    /**
     * Boolean intent extra parameter indicating whether
     * new folder creation is available if picking folder.
     *
     */
    public static final String EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE = CLASSNAME + ".EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE";

    /**
     * String intent extra parameter set as a result to calling Activity.<br>
     *
     * Value is a {@link java.io.File} getAbsolutePath.
     */
    public static final String RESULT_STRING_ABSOLUTEPATH_NAME = CLASSNAME + ".RESULT_STRING_ABSOLUTEPATH_NAME";

    /**
     * Boolean intent extra parameter indicating whether the
     * {@link java.io.FileFilter} set statically in {@link FilePicker} should be used.
     */
    public static final String EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER = CLASSNAME + ".EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER";

    /**
     * String intent extra parameter containing name of the class in {@link String} format
     * which should be instantiated to use custom {@link java.io.FileFilter}.
     *
     * Value is a {@link String} getName value of the {@link java.io.FileFilter}'s subclass.
     *
     */
    public static final String EXTRA_STRING_FILE_FILTER_CLASS_NAME = CLASSNAME + ".EXTRA_BOOLEAN_FILE_FILTER_CLASS";

    /**
     * String intent extra parameter containing name of the class in {@link String} format
     * which should be instantiated to use custom {@link com.evsalia.filepicker.FilePicker.FileImageResourceProvider}
     *
     * Value is a {@link String} getName value of the {@link com.evsalia.filepicker.FilePicker.FileImageResourceProvider}'s
     * implementation.
     *
     */
    public static final String EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME = CLASSNAME + ".EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME";

    
    /**
     * Boolean intent extra parameter indicating whether the
     * {@link FilePicker.OnFilePickedListener} set statically in {@link FilePicker} should be used.
     */
    public static final String EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER = CLASSNAME + ".EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER";
    
    public static final FilePickerActivityStarter createStarter(Context ctx) {
    	return new FilePickerActivityStarter(ctx);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evsalia_filepicker_activity);
        // After recreation the fragment manager restores the fragment, so a new one is only added
        // when none exists under the tag.
        Fragment mFilePickerFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFilePickerFragment == null) {
            // The fragment is built from the intent extras and the current static values in
            // FilePicker.
            mFilePickerFragment = FilePickerFragmentCreator.fromIntentAndCurrentGlobals(getIntent())
                    .setResultStringAbsolutePathName(RESULT_STRING_ABSOLUTEPATH_NAME)
                    .createFilePickerFragment();
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.evsalia_filepicker_activityRoot, mFilePickerFragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        	
        }
	}

    @Override
	public void onBackPressed() {
        // Back is forwarded to the picker fragment so it can handle it first, for example moving
        // up a directory; other fragments fall back to the default behaviour.
        final Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if ( f instanceof FilePickerFragment) {
            ((FilePickerFragment) f).onBackPressed();
        } else super.onBackPressed();
	}
}
