/*
 * Prefixes each bare extension with a dot and hands the result to SuffixesFileFilter, which does
 * all the matching.
 */
package com.evsalia.filepicker.utils;

/**
 * A SuffixesFileFilter given extensions without the dot: "wav" matches a name that ends in ".wav".
 */
public class ExtensionsFileFilter extends SuffixesFileFilter
{
	public ExtensionsFileFilter(final String[] extensions, boolean acceptMatchingFiles)
	{
		super(toSuffixes(extensions), acceptMatchingFiles);
	}

	private static String[] toSuffixes(final String[] extensions)
	{
		// Same length and order as the input, so an empty array yields an empty suffix list.
		final String[] suffixes = new String[extensions.length];
		for (int i=0; i<extensions.length; ++i)
		{
			suffixes[i] = "." + extensions[i];
		}
		return suffixes;
	}
}
