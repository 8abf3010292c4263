/*
 * Wraps one SharedPreferences store behind typed get and set helpers for subclasses. Each setter
 * first reads the stored value and returns without writing when it already equals the new one.
 * Otherwise it opens an editor and commits a single key. Files are stored as absolute path
 * strings, and a null string or file removes the key.
 */
package com.evsalia.galratec.shared.abstractpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evsalia.filepicker.FilePicker;

import java.io.File;

public class AbstractPreferencesManager
{
    protected final Context context;
    protected final SharedPreferences prefs;


    public AbstractPreferencesManager(final Context context)
    {
        this(context, null);
    }

    /**
     * A null name selects the app's default preferences; any other name opens that private named
     * store.
     */
    public AbstractPreferencesManager(final Context context, final String name)
    {
        this.context=context;
        if (name==null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        else
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Context getContext(){
        return context;
    }

    protected File getDefaultDirectory(){
        return FilePicker.getDefaultDirectoryForUsers(context);
    }

    protected float getFloat(final String key, float defValue)
    {
        return prefs.getFloat(key, defValue);
    }

    protected void setFloat(final String key, final float value)
    {
        // the default passed to getFloat must differ from value so it can't fake a match
        float diffValue=Float.MIN_VALUE;
        if (prefs.contains(key))
        {
            // The sentinel must differ from value. Float.MIN_VALUE is the usual sentinel, so 0 is
            // used when value is exactly that.
            if (value==Float.MIN_VALUE) diffValue=0;
            if (prefs.getFloat(key, diffValue) == value)
                return;
        }
        SharedPreferences.Editor editor=prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    protected int getInteger(final String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    protected void setInteger(final String key, final int value)
    {
        // Using value+1 as the default keeps a missing key from looking equal. At
        // Integer.MAX_VALUE it wraps to MIN_VALUE, which still differs.
        if (prefs.contains(key) && prefs.getInt(key, value+1)==value) return;
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected String getString(final String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    protected void setString(final String key, final String value)
    {
        // Writes when the key is absent, when value is null, or when the text differs. A null
        // value removes the key, even if it was already absent.
        if (!prefs.contains(key) || value==null || !value.equals(prefs.getString(key, null)))
        {
            SharedPreferences.Editor editor=prefs.edit();
            if (value==null) editor.remove(key);
            else editor.putString(key, value);
            editor.commit();
        }
    }

    protected File getFile(final String key, final File defaultValue)
    {
        String path=prefs.getString(key, null);
        return path==null?defaultValue:new File(path);
    }

    protected void setFile(final String key, final File file)
    {
        File curr = getFile(key, null);
        // Reference equality covers both being null. Otherwise equal absolute paths count as
        // unchanged, so a relative and an absolute form of one path cause no write.
        if (curr == file || (curr != null && file != null && curr.getAbsolutePath().equals(file.getAbsolutePath() )) )
            return;
        if (file==null) setString(key, null);
        else setString(key, file.getAbsolutePath());
    }

    protected boolean getBoolean(final String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    protected void setBoolean(final String key, final boolean value)
    {
        // Passing !value as default means a missing key can never read back as equal.
        if (prefs.contains(key) && prefs.getBoolean(key, !value)==value) return;
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
