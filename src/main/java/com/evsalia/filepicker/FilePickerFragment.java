/*
 * Shows a folder listing in a fragment and lets the user move between folders, create folders, and
 * pick either a file or the folder in view. onCreateView reads its settings from the fragment
 * arguments, falling back to FilePicker's static settings under FilePicker.lock. It then builds a
 * row of buttons and fills the list for the starting or restored folder. Each move into another
 * folder pushes the previous one onto dirStack so Back can return to it. A pick records the folder
 * through PrefsHelper and finishes the host activity, either calling the global listener or
 * setting a result intent that carries the absolute path.
 */
package com.evsalia.filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.svscanner.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class FilePickerFragment extends Fragment {

	/**
	 * Prefix for every argument and saved-state key, so these keys stay distinct from other keys
	 * in the same bundles.
	 */
	private static final String CLASSNAME = FilePickerFragment.class.getName();
	public static final String ARGUMENT_BOOLEAN_PICK_FOLDER = CLASSNAME + ".ARGUMENT_BOOLEAN_PICK_FOLDER";
	public static final String ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE = CLASSNAME + ".ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE";
	public static final String ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER = CLASSNAME + ".ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER";
	public static final String ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER = CLASSNAME + ".ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER";
	/**
	 * The key text says BOOLEAN and FILE_FILTER_CLASS, but it carries a class name string, as
	 * does FilePickerActivity's matching intent extra, which is spelled the same way.
	 */
	public static final String ARGUMENT_STRING_FILE_FILTER_CLASS_NAME = CLASSNAME + ".ARGUMENT_BOOLEAN_FILE_FILTER_CLASS";
	public static final String ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME = CLASSNAME + ".ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME";
	public static final String ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH = CLASSNAME + ".ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH";
	public static final String ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME = CLASSNAME + ".ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME";

	
	
	/**
	 * Log lines from this fragment appear under FilePicker's simple name, not this class's name.
	 */
	private static final String TAG = FilePicker.class.getSimpleName();
	
	/**
	 * Bundle key under which onSaveInstanceState stores the folder in view; onCreateView reads it
	 * back.
	 */
	private static final String KEY_CURRENTDIR = CLASSNAME + ".KEY_CURRENTDIR";
	
	/**
	 * Extra name used for the picked path in the result intent when no
	 * ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME argument is given.
	 */
	public static final String DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME = CLASSNAME + ".DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME";
	public static final FilePickerActivityStarter createStarter(Context ctx) {
		return new FilePickerActivityStarter(ctx);
	}
	
	
	
	private String resultStringAbsolutePathName = DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME;
	
	/**
	 * Folder currently listed; item taps, Back and createdDir change it, and each change is
	 * followed by fill.
	 */
	private File currentDir;
	private boolean pickFolder;
	private boolean newFolderAvailable;
	private boolean useGlobalFileCallback;
	private boolean useGlobalFileFilter;
	private FileFilter fileFilter;
	private FilePicker.FileImageResourceProvider fileImageResourceProvider;
	private File startingDir;

	private ListView listViewFiles;
	private FileArrayAdapter adapter;
	// buttons
	private Button btnBack;
	// labels
	private TextView topLabel;
	/**
	 * Folders visited before currentDir, newest on top. When it is empty, Back closes the picker
	 * instead of navigating.
	 */
	private Stack<File> dirStack;

	/**
	 * Set only when the global listener was requested; otherwise it stays null and results go
	 * through the activity result intent.
	 */
	private FilePicker.OnFilePickedListener onFilePickedListener;
	
	private PrefsHelper prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View lay = null;
	    // With no container the method returns null before any argument is read, so none of the
	    // fields below are set.
	    if (container == null)
	    	return null;
	    
		lay = inflater.inflate(R.layout.evsalia_filepicker_main, container, false);
		
		// getArgString calls getArguments(), so the fragment must be given an arguments bundle (as
		// FilePickerFragmentCreator does) before its view is made, or this throws
		// NullPointerException.
		resultStringAbsolutePathName = getArgString(ARGUMENT_STRING_RESULT_STRING_ABSOLUTEPATH_NAME, DEFAULT_RESULT_STRING_ABSOLUTEPATH_NAME);
		
		prefs = new PrefsHelper(getActivity());

		// get config data from global, activity intent or whatever
		synchronized(FilePicker.lock) {
			pickFolder = getArgBoolean(ARGUMENT_BOOLEAN_PICK_FOLDER, FilePicker.isPickFolder());
			newFolderAvailable = getArgBoolean(ARGUMENT_BOOLEAN_NEW_FOLDER_AVAILABLE, FilePicker.isNewFolderAvailable());
			
			String startingpath = getArgString(ARGUMENT_STRING_STARTING_FOLDER_ABSOLUTE_PATH, FilePicker.getDefaultStartingDir(getActivity()).getAbsolutePath());
			startingDir = new File(startingpath);

			useGlobalFileCallback = getArgBoolean(ARGUMENT_BOOLEAN_USE_GLOBAL_ON_FILE_PICKED_LISTENER, false);

			useGlobalFileFilter = getArgBoolean(ARGUMENT_BOOLEAN_USE_GLOBAL_FILE_FILTER, false);

			// Filter precedence: a named class wins; with no name the global filter is used only
			// when requested; if a named class fails to load, or the chosen filter is null, the
			// default filter is used.
			String filterName = getArgString(ARGUMENT_STRING_FILE_FILTER_CLASS_NAME, null);
			if (filterName != null) {
				Log.d(TAG, "making filefilter: " + filterName);
				// The class must have an accessible no-argument constructor; on any failure the
				// error is logged and fileFilter stays null.
				try {
					// The class must have a public no-argument constructor; any failure is
					// logged and the default filter below takes over.
					fileFilter = (FileFilter)Class.forName(filterName).newInstance();
				} catch (Throwable e) {
					Log.w(TAG, "cannot make filefilter: " + filterName, e);
				}
			} else {
				if (useGlobalFileFilter) {
					fileFilter = FilePicker.getFileFilter();
				}
			}

			String resProviderName = getArgString(ARGUMENT_STRING_FILE_IMAGE_RESOURCE_PROVIDER_CLASS_NAME, null);
			if (resProviderName != null) {
				try {
					// On failure the provider stays null and fill assigns no image ids.
					fileImageResourceProvider = (FilePicker.FileImageResourceProvider)Class.forName(resProviderName).newInstance();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			if (fileFilter == null) {
				fileFilter = FilePicker.getDefaultFileFilter();
			}


			if (useGlobalFileCallback) {
				onFilePickedListener = FilePicker.getOnFilePickedListener();
			} else {
				onFilePickedListener = null;
			}
		}
		
		// A starting path that doesn't exist is replaced by
		// FilePicker.getDefaultDirectoryForUsers.
		if (!startingDir.exists())
			startingDir = FilePicker.getDefaultDirectoryForUsers(getActivity());
		
		listViewFiles = (ListView)lay.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
	    listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, 
					int position, long id) {
				FileOption o = adapter.getItem(position);
				// A ".." entry also pushes the current folder, so Back after going up returns to
				// the child: in /a/b, tapping ".." leaves [/a/b] on the stack and lists /a, and
				// Back lists /a/b again.
				if(o.getFileType() == FileOption.FileType.directory || o.getFileType() == FileOption.FileType.upperdir){
					dirStack.push(currentDir);
					currentDir = new File(o.getPath());
					fill(currentDir);
				}
				else
				{
					// Plain files go to onFileClick, which ignores them in folder mode.
					onFileClick(o);
				}
			}
	    });
		
	    List<Button> lst = new ArrayList<Button>();
	    Button btn = new Button(getActivity());
	    btn.setText("Close");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nofile();
			}
		});
		lst.add(btn);
	    
	    btnBack = new Button(getActivity());
	    btnBack.setText("Back");
	    // Back starts disabled; fill enables it whenever dirStack is non-empty.
	    btnBack.setEnabled(false);
	    btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		lst.add(btnBack);
		
		if(newFolderAvailable) {
			Button btn1 = new Button(getActivity());
			btn1.setText("New Folder");
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newFolder();
				}
			});
			lst.add(btn1);
		}
		
		// In folder mode an Ok button returns the folder in view.
		if(pickFolder) {
			Button btn1 = new Button(getActivity());
			btn1.setText("Ok");
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickCurrentFolder();
				}
			});
			lst.add(btn1);
		}
		
		
		topLabel = (TextView)lay.findViewById(R.id.com_evsalia_filepicker_topLabel);
		topLabel.setText("");
		
		LinearLayout ll = (LinearLayout)lay.findViewById(R.id.com_evsalia_filepicker_linearLayoutForButtons);
		int numOfButtons = lst.size();
		for (Button btn1 : lst) {
			// Each button gets zero width and an equal share of the layout's weightSum; with a
			// weightSum of 4 and three buttons, each gets weight 4/3.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, ll.getWeightSum() / numOfButtons);
			lp.gravity=Gravity.CENTER_VERTICAL;
			ll.addView(btn1, lp);
		}
		
		// History starts empty on every view creation, because saved state keeps only currentDir.
		dirStack = new Stack<File>();
		currentDir = startingDir.getAbsoluteFile();
		
		// A saved folder replaces the starting one only if it still exists and is a directory.
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString(KEY_CURRENTDIR);
			if (path != null) {
				File f = new File(path);
				if (f.exists() && f.isDirectory())
					currentDir = f;
			}
		}
		
		fill(currentDir);

		return lay;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the path lets a recreated fragment list the same folder again.
		if (currentDir != null)
			outState.putString(KEY_CURRENTDIR, currentDir.getAbsolutePath());
	}

	/**
	 * Used for both file and folder picks; the folder stored as last directory is always
	 * currentDir, not the parent of f.
	 */
	private void success(File f) {
		if (useGlobalFileFilter)
			FilePicker.setFileFilter(null);
		
		prefs.setLastDirectory(currentDir);
		
		Activity activity = getActivity();
		
		// Local copy of the listener, because the static listener is cleared before it is called.
		FilePicker.OnFilePickedListener ofpl = onFilePickedListener;
		if (useGlobalFileCallback && ofpl != null) {
			// The global listener is cleared before it is called, so a later picker does not reuse
			// it.
			FilePicker.setOnFilePickedListener(null);
			activity.finish();
			ofpl.onFilePicked(f);
		} else {
			Intent outData = new Intent();
			outData.putExtra(resultStringAbsolutePathName, f.getAbsoluteFile().getAbsolutePath());
			activity.setResult(Activity.RESULT_OK, outData);
			activity.finish();
		}
	}

	/**
	 * Same cleanup as success, but reports onFileNotPicked, or finishes without setting any
	 * result.
	 */
	private void nofile() {
		if (useGlobalFileFilter)
			FilePicker.setFileFilter(null);		
		
		FilePicker.OnFilePickedListener ofpl = onFilePickedListener;
		if (useGlobalFileCallback && ofpl != null) {
			FilePicker.setOnFilePickedListener(null);
			getActivity().finish();
			ofpl.onFileNotPicked();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Lists f through fileFilter: directories first, then files, each group sorted by FileOption's
	 * ordering, with ".." on top when f has a parent. If f can't be listed, listFiles returns
	 * null, the loop's exception is caught, and only ".." is shown.
	 */
	private void fill(File f)
	{
		File[]dirs = f.listFiles();
		topLabel.setText("Path: " + f.getAbsolutePath());
		List<FileOption> dir = new ArrayList<FileOption>();
		List<FileOption> fls = new ArrayList<FileOption>();
		try{
			FileFilter ffilter = fileFilter;
			FilePicker.FileImageResourceProvider imgResProvider = fileImageResourceProvider;
			
			
			// An exception from the filter or the image provider stops the loop, and only the
			// entries collected so far are shown.
			for(File ff: dirs) {
				if (ffilter.accept(ff)) {
					FileOption fo;
					if(ff.isDirectory()){
						fo = new FileOption(ff.getName(), ff.getAbsolutePath(), FileOption.FileType.directory);
						dir.add(fo);
					} else {
						fo = new FileOption(ff.getName(), ff.getAbsolutePath(), FileOption.FileType.file);
						fls.add(fo);
					}
					if (imgResProvider != null) {
						fo.setImageId(imgResProvider.getImageResourceId(ff));
					}
				}
			}
		}catch(Exception e){
			
		}
		Collections.sort(dir);
		Collections.sort(fls);
		// ".." is inserted after sorting so it stays first.
		if(f.getParent() != null)
			dir.add(0,new FileOption("..", f.getParent(), FileOption.FileType.upperdir));
		dir.addAll(fls);
		btnBack.setEnabled(dirStack.size() > 0);
		// A new adapter is made on every fill; the item click listener reads the adapter field, so
		// it always sees the current list.
		adapter = new FileArrayAdapter(getActivity(),dir);
		listViewFiles.setAdapter(adapter);
	}
	
	private void onFileClick(FileOption o)
	{
		// In folder mode, file taps do nothing; otherwise the tapped file becomes the result.
		if(!pickFolder) {
			File f = new File(o.getPath());
			success(f);
		}
	}
	
	public void onBackPressed() {
		// With no history, Back closes the picker with no file picked; otherwise it returns to the
		// folder on top of dirStack.
		if (dirStack.size() == 0) {
			nofile();
		} else {
			currentDir = dirStack.pop();
			fill(currentDir);
		} 
	}
	
	private void newFolder() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Create new folder");
		alert.setMessage("Name:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		alert.setView(input);

		// OK passes the typed text to makeNewDir; Cancel only closes the dialog.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				makeNewDir(value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});


		alert.show();
	}
	
	private void makeNewDir(String filename) {
		// The name is resolved against currentDir, and mkdirs also creates missing parents, so
		// "x/y" creates two levels. mkdirs returns false if the folder already exists or can't be
		// made, which shows the toast.
		File f = new File(currentDir, filename);
		if(f.mkdirs())
			createdDir(f);
		else
			cannotCreateDirectory(filename);
	}

	private void cannotCreateDirectory(String filename) {
		Toast.makeText(getActivity(), "You cannot create folder: `"+filename+"` here.", Toast.LENGTH_SHORT).show();
	}

	private void createdDir(File f) {
		Toast.makeText(getActivity(), "Folder created.", Toast.LENGTH_SHORT).show();
		// Moves into the new folder and pushes the old one, so Back returns to it.
		dirStack.push(currentDir);
		currentDir = f;
		fill(currentDir);
	}

	private void pickCurrentFolder() {
		success(currentDir);
	}
	
	private boolean getArgBoolean(String name, boolean defaultValue) {
		// Returns defaultValue when the key is absent.
		return getArguments().getBoolean(name, defaultValue);
	}
	
	private String getArgString(String name, String defaultValue) {
		// Returns defaultValue when the key is absent or maps to null.
		String s = getArguments().getString(name);
		return s != null ? s : defaultValue;
	}
}
