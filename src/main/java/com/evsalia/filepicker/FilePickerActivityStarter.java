package com.evsalia.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileFilter;

public class FilePickerActivityStarter {
	
    private final Context context;
    private final Intent intent;
    /**
     * These stay local until the picker starts, so several starters never overwrite the statics
     * early.
     */
    private FilePicker.OnFilePickedListener globalOnFilePickedListener;
	private FileFilter globalFileFilter;  
	 
    public FilePickerActivityStarter(Context ctx) {
 	 	context = ctx;
 	 	intent = new Intent(ctx, FilePickerActivity.class);
    }


    /**
     * see {@link FilePickerActivity#EXTRA_BOOLEAN_PICK_FOLDER}
     */    
    public FilePickerActivityStarter setPickFolder(boolean value) {
    	intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_PICK_FOLDER, value);
    	return this;
    }    

    /**
     * see {@link FilePickerActivity#EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE}
     */     
    public FilePickerActivityStarter setNewFolderAvailable(boolean value) {
    	intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_NEW_FOLDER_AVAILABLE, value);
    	return this;
    }      

    /**
     * Sets listener globally, using data transfer on static object.
     * Will use putExtra(EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, true)
     * Will set global listener only on start
     */     
    public FilePickerActivityStarter setGlobalOnFilePickedListener(FilePicker.OnFilePickedListener ofpl) {
    	intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, true);
    	globalOnFilePickedListener = ofpl;
    	return this;
    }  

    /**
     * Sets file filter globally, using data transfer on static object.
     * Will use putExtra(EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER, true)
     * Will set global file filter only on start
     */     
    public FilePickerActivityStarter setGlobalFileFilter(FileFilter fileFilter) {
    	intent.putExtra(FilePickerActivity.EXTRA_BOOLEAN_USE_GLOBAL_FILE_FILTER, true);
    	globalFileFilter = fileFilter;
    	return this;
    }   
    
    /**
     * see {@link FilePickerActivity#EXTRA_STRING_FILE_FILTER_CLASS_NAME}
     */    
    public FilePickerActivityStarter setFileFilter(Class<? extends FileFilter> cls) {
    	// The picker instantiates the class by name, so it must be instantiable from its name
    	// alone. Null removes the extra.
    	_putClassName(FilePickerActivity.EXTRA_STRING_FILE_FILTER_CLASS_NAME, cls);
    	return this;
    }   
    
    /**
     * see {@link FilePickerActivity#EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME}
     */        
    public FilePickerActivityStarter setFileImageResourceProvider(Class<? extends FilePicker.FileImageResourceProvider> cls) {
    	_putClassName(FilePickerActivity.EXTRA_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, cls);
    	return this;
    }    
   
    
    /**
     * see {@link FilePickerActivity#EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH}
     */       
    public FilePickerActivityStarter setStartingDir(String absolutePath) {
    	intent.putExtra(FilePickerActivity.EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH, absolutePath);
    	return this;
    }
    
    /**
     * see {@link FilePickerActivity#EXTRA_STRING_STARTING_FOLDER_ABSOLUTE_PATH}
     */       
    public FilePickerActivityStarter setStartingDir(File dir) {
    	// A null dir stores a null path extra.
    	return setStartingDir(null == dir ? null : dir.getAbsolutePath());
    }    
    
    /**
     * starts activity using context passed by constructor.
     * @see #startFilePickerActivity(Context)
     */    
    public void startFilePickerActivity() {
    	 startFilePickerActivity(context);
    } 
    
    /**
     * Starts activity using context passed as parameter.
     * First sets static field, and pass other values in the 
     * {@link #getIntent()}
     */
    public void startFilePickerActivity(Context ctx) {
    	// The statics must be set before startActivity so the new activity reads this starter's
    	// values.
    	pickGlobalValues();
        ctx.startActivity(intent);
    }    
    
    /**
     * Using passed activity will start new one.
     * before starting it will set  static field values.
     */
    public void startFilePickerActivityForResult(Activity activity, int requestCode) {
    	pickGlobalValues();
    	activity.startActivityForResult(getIntent(), requestCode);
    }
    
    public static interface OnStartWithIntentListener {
		void startWithIntent(Intent intent);
    }
    
    public void start(OnStartWithIntentListener listener) {
    	pickGlobalValues();
    	listener.startWithIntent(getIntent());
    }
    
    public Intent getIntent() {
    	return intent;
    }

    public Context getContext() {
    	return context;
    }
    
    /**
     * Both fields are written under the lock, even when null, so values left by an earlier starter
     * are cleared.
     */
    protected void pickGlobalValues() {
    	synchronized (FilePicker.lock) {
        	FilePicker.setFileFilter(this.globalFileFilter);
        	FilePicker.setOnFilePickedListener(this.globalOnFilePickedListener);	
		}
    }
    
    
    /**
     * Null removes the extra rather than storing a null class name.
     */
    private void _putClassName(String name, Class<?> cls) {
    	if(null == cls)
    		intent.removeExtra(name);
    	else
    		intent.putExtra(name, cls.getName());	
    }  
}
