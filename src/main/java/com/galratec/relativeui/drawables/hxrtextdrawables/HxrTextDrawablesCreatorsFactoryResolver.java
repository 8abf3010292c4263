/*
 * Default resolver for unprefixed specification strings. It parses a comma-separated parameter
 * list, maps the type value to a factory class in this package by naming convention, and returns a
 * new instance carrying the context and the parsed map. Classes found by reflection are cached per
 * resolver instance in classesForName.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.content.Context;

import com.galratec.relativeui.drawables.DrawablesCreatorsFactoryResolver;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HxrTextDrawablesCreatorsFactoryResolver
        implements
        DrawablesCreatorsFactoryResolver<HxrTextDrawablesCreatorsFactory> {

    private HashMap<String, Class<? extends HxrTextDrawablesCreatorsFactory>> classesForName = new HashMap<String, Class<? extends HxrTextDrawablesCreatorsFactory>>();

    public HxrTextDrawablesCreatorsFactoryResolver() {

    }

    @Override
    public HxrTextDrawablesCreatorsFactory resolveToInstance(Context context, String invoName,
                                                             String params) {
        HxrTextDrawablesCreatorsFactory out = null;
        HashMap<String, String> map = parseParams(params);

        // Get type.
        String type = map.get("type");

        // Get class
        Class<? extends HxrTextDrawablesCreatorsFactory> cls = getLoadedClassForName(type);
        // The class name is built from this package plus type plus
        // HxrTextDrawablesCreatorsFactory, so "type RoundedRectangle" loads
        // RoundedRectangleHxrTextDrawablesCreatorsFactory; a missing or unknown type gives null.
        if (cls == null) {
            cls = getClassForNameByReflection(type);
            if (cls == null)
                return null;
            setLoadedClassForName(cls, type);
        }

        try {
            // Needs an accessible no-argument constructor; any failure here returns null.
            out = cls.newInstance();
        } catch (Throwable e) {
            return out;
        }

        // Context and params are set before returning, because the factory's helpers read params
        // directly.
        out.setContext(context);
        out.setParams(map);

        return out;
    }

    // Helpers

    public Class<? extends HxrTextDrawablesCreatorsFactory> setLoadedClassForName(
            Class<? extends HxrTextDrawablesCreatorsFactory> cls, String name) {
        return classesForName.put(name, cls);
    }

    public Class<? extends HxrTextDrawablesCreatorsFactory> getLoadedClassForName(
            String name) {
        return classesForName.get(name);
    }

    public Class<? extends HxrTextDrawablesCreatorsFactory> getClassForNameByReflection(
            String name) {
        Class c = null;
        try {
            c = Class
                    .forName("com.galratec.relativeui.drawables.hxrtextdrawables."
                            + name + "HxrTextDrawablesCreatorsFactory");
        } catch (Throwable e) {

        }
        return c;
    }

    public static HashMap<String, String> parseParams(String s) {
        // Commas separate entries, so values cannot contain commas; within an entry the key is the
        // first token and the value is the trimmed remainder. Example: "type RoundedRectangle,
        // relativeCornerRadius 0.1 ofLower" maps type to "RoundedRectangle" and
        // relativeCornerRadius to "0.1 ofLower". Repeated keys keep the last value, and a bare key
        // maps to an empty string.
        String[] sets = s.split(",");
        HashMap<String, String> out = new HashMap<String, String>(sets.length);

        Pattern p = Pattern.compile("\\s+");

        for (String pair : sets) {

            pair = pair.trim();
            Matcher m = p.matcher(pair);
            if (m.find()) {
                int position = m.start();
                String s1 = position < pair.length() ? pair
                        .substring(position) : "";
                out.put(pair.substring(0, position).trim(), s1.trim());
            } else {
                out.put(pair, "");
            }

        }

        return out;
    }

}
