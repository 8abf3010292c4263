/*
 * Holds one entry of a file listing: its display name, path and kind, plus an optional icon
 * override. The enum maps each kind to a label and a drawable. getImageId prefers a set override
 * over the kind's drawable, and compareTo orders entries by name without regard to case.
 */
package com.evsalia.filepicker;

import com.lorrarix.svscanner.R;

import java.util.Locale;

/**
 * Contains info about file or folder.
 * Containing information about file type, name and path.
 *
 */
public class FileOption implements Comparable<FileOption>{

    public static enum FileType {
        directory, upperdir, file;

        public final String toDescription() {
            String s = "";
            switch(this) {
                case directory:
                    s = "[Directory]";
                    break;
                case file:
                    s = "[File]";
                    break;
                case upperdir:
                    s = "[Upper directory]";
                    break;
            }
            return s;
        }

        /**
         * Directories and the parent-directory entry share the folder icon, and files get the file
         * icon.
         */
        public final int getResourceId() {
            int i = R.drawable.evsalia_filepicker_folder72;
            switch(this) {
                case directory:
                case upperdir:
                    i = R.drawable.evsalia_filepicker_folder72;
                    break;
                case file:
                default:
                    i = R.drawable.evsalia_filepicker_file72;
                    break;
            }
            return i;
        }

    }

    private String name;
    private String path;
    private FileType fileType;
    /**
     * Null means no override, so getImageId falls back to the kind's drawable. Calling
     * setImageId(null) restores that fallback.
     */
    private Integer resId;

    public FileOption(String fileName, String filePath, FileType fileType) {
        this.name = fileName;
        this.path = filePath;
        this.fileType = fileType;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getName() {
        return name;
    }
    public String getDescription() {
        return fileType.toDescription();
    }

    public String getPath() {
        return path;
    }

    public int getImageId() {
        return this.resId != null ?  this.resId : fileType.getResourceId();
    }

    public void setImageId(Integer resId) {
        this.resId = resId;
    }

    @Override
    public int compareTo(FileOption o) {
        // Both names are lowercased under a fixed English locale, so the order does not change
        // with the device locale. For "Zip" and "apple" it compares "zip" with "apple", so "apple"
        // sorts first, where a plain compare would put "Zip" first. An entry with a null name
        // throws.
        if(this.name != null)
            return this.name.toLowerCase(Locale.ENGLISH).compareTo(o.getName().toLowerCase(Locale.ENGLISH));
        else
            throw new IllegalArgumentException();
    }
}
