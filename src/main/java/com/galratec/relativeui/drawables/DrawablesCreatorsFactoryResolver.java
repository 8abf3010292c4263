/*
 * Declares how a resolver maps a creator string's parts to a factory of type T.
 */
package com.galratec.relativeui.drawables;

import android.content.Context;

/**
 * Turns the name and params of a creator string into a factory instance, or null when it cannot.
 */
public interface DrawablesCreatorsFactoryResolver<T extends DrawablesCreatorsFactory> {
    T resolveToInstance(Context context, String name, String params);
}
