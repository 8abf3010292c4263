/*
 * Turns a text specification, typically read from a layout attribute, into a
 * DrawablesCreatorsFactory and then a DrawablesCreator. getLaunchProperties splits the string into
 * a resolver key and a parameter string. create then picks a resolver either from the static name
 * table or by loading a resolver class reflectively and caching it, and hands that resolver the
 * context and parameters. fromTypedArray wraps the whole chain and turns any failure into a logged
 * null.
 */
package com.galratec.relativeui.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.galratec.relativeui.drawables.hxrtextdrawables.HxrTextDrawablesCreatorsFactoryResolver;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DrawablesCreatorsFactory {

	
	private static final String TAG = DrawablesCreatorsFactory.class
			.getSimpleName();

	/**
	 * Resolvers chosen by the text after #resolverName:, or by the null key when the string has no
	 * prefix; the static block registers only the null key.
	 */
	private static HashMap<String, DrawablesCreatorsFactoryResolver<? extends DrawablesCreatorsFactory>> resolversByName = new HashMap<>();
	/**
	 * Resolvers created from #resolverClass: names, keyed by full class name, so each class is
	 * instantiated once and reused by later calls.
	 */
	private static HashMap<String, DrawablesCreatorsFactoryResolver<? extends DrawablesCreatorsFactory>> loadedResolvers = new HashMap<>();

	static {
		resolversByName.put(null,
				new HxrTextDrawablesCreatorsFactoryResolver());
	}

	private static Pattern whitespacePattern = Pattern.compile("\\s+");

	/**
	 * Parse the value from TypedArray attribute and create
	 * according DrawablesCreator
	 *
	 * @param context to send context to factory
	 * @param ta      typed array to take data from
	 * @param resId   source attribute
	 * @return DrawablesCreator (if value is incorrect returns null)
	 */
	public static DrawablesCreator fromTypedArray(Context context, TypedArray ta, int resId){
		String s = ta.getString(resId);
		DrawablesCreator creator;
		try{
			// A null result from create makes this call throw, and the catch below logs it, so
			// every failure path ends in null.
			creator = DrawablesCreatorsFactory.create(context,s).createDrawablesCreator();
		}catch (Throwable e){
			Log.w(TAG, e);
			creator = null;
		}
		return creator;
	}

	private static class LaunchProperties {
		boolean byClass;
		String name;
		String params;

		public LaunchProperties(boolean byClass, String name, String params) {
			super();
			this.byClass = byClass;
			this.name = name;
			this.params = params;
		}
	}

	public static DrawablesCreatorsFactory create(Context context,String s) {
		DrawablesCreatorsFactory out;
		LaunchProperties lp = getLaunchProperties(s);

		if (lp.byClass) {
			if (lp.name.length() < 1) {
				out = null;
			} else {

				DrawablesCreatorsFactoryResolver<?> resolver = loadedResolvers
						.get(lp.name);
				if (resolver == null) {
					try {
						Class<? extends DrawablesCreatorsFactoryResolver<? extends DrawablesCreatorsFactory>> cls = getClassByFullName(lp.name);
						if (cls == null)
							return null;
						// Failures here are logged, leaving resolver null so the result is null.
						resolver = cls.newInstance();

						if (resolver != null) {
							loadedResolvers.put(lp.name, resolver);
						}
					} catch (Throwable e) {
						Log.w(TAG, "Cannot create resolver " + lp.name, e);
					}
				}

				out = (resolver == null) ? null : resolver.resolveToInstance(
						context, lp.name, lp.params);
			}

		} else {

			// Unprefixed strings reach here with a null name and use the default text resolver,
			// with the whole trimmed string, such as "type RoundedRectangle", passed as params.
			DrawablesCreatorsFactoryResolver<?> res = resolversByName
					.get(lp.name);
			out = (res == null) ? null : res.resolveToInstance(context,
					lp.name, lp.params);
		}

		return out;
	}

	private static Class<? extends DrawablesCreatorsFactoryResolver<? extends DrawablesCreatorsFactory>> getClassByFullName(
			String fullname) {
		Class c = null;
		try {
			c = Class.forName(fullname);
		} catch (Throwable e) {

		}
		return c;
	}

	private static LaunchProperties getLaunchProperties(String invocationString) {

		// The #resolverName: prefix is tried first, then #resolverClass:; with neither, the whole
		// trimmed string becomes params under a null name.
		LaunchProperties out = parseStringAfter(false, invocationString,
				"#resolverName:");
		if (out == null) {
			out = parseStringAfter(true, invocationString, "#resolverClass:");
			out = out != null ? out : new LaunchProperties(false, null,
					invocationString.trim());
		}
		return out;
	}

	private static LaunchProperties parseStringAfter(boolean byClass,
			String invocationString, String after) {
		LaunchProperties out = null;
		// The prefix must sit at index 0, so leading spaces defeat it and send the string down the
		// unprefixed path.
		if (invocationString.startsWith(after)) {
			Matcher m = whitespacePattern.matcher(invocationString);
			if (m.find()) {
				// The name runs up to the first whitespace and the rest becomes params, e.g.
				// "#resolverClass:a.b.R type X" gives name "a.b.R" and params "type X"; with no
				// whitespace the params are empty.
				int position = m.start();
				String rest = position < invocationString.length() ? invocationString
						.substring(position) : "";

				out = new LaunchProperties(byClass, invocationString.substring(
						after.length(), position).trim(), rest.trim());
			} else {
				out = new LaunchProperties(byClass, invocationString
						.substring(after.length()).trim(), "");
			}
		}

		return out;
	}

	public abstract DrawablesCreator createDrawablesCreator();

}
