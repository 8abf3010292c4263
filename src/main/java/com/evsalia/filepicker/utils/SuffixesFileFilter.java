/*
 * Accepts or rejects regular files by a case-insensitive filename suffix. Whether a match means
 * accept or reject is chosen at construction. Anything that is not a regular file, such as a
 * directory, passes unchanged.
 */
package com.evsalia.filepicker.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class SuffixesFileFilter implements FileFilter
{
	
	private final String[] suffixes;
	private final boolean acceptMatchingFiles;
	public SuffixesFileFilter(final String[] suffixes)
	{
		this(suffixes,true);
	}
	public SuffixesFileFilter(final String[] suffixes, boolean acceptMatchingFiles)
	{
		// Suffixes are copied and lower-cased once here, so matches only lower-cases the name on
		// each call. A null array or null element throws here.
		this.suffixes = new String[suffixes.length];
		for (int i=0; i<suffixes.length; ++i)
		{
			this.suffixes[i] = suffixes[i].toLowerCase(Locale.ENGLISH);
		}
		this.acceptMatchingFiles = acceptMatchingFiles;
	}
	@Override
	public boolean accept(File pathname) 
	{
		// directories always pass; files pass when matching equals acceptMatchingFiles
		return !pathname.isFile() || !(matches(pathname.getName()) ^ acceptMatchingFiles);
	}
	/**
	 * Any suffix matches. An empty suffix array never matches, and an empty suffix matches every
	 * name.
	 */
	private boolean matches(final String name)
	{
		final String lowerName = name.toLowerCase(Locale.ENGLISH);
		for (final String suffix : suffixes)
		{
			if (lowerName.endsWith(suffix))
			{
				return true;
			}
		}
		return false;
	}
	
}
