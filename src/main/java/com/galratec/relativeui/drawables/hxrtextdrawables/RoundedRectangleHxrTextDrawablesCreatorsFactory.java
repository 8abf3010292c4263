/*
 * Configures a RoundedRectangleRelativeDrawablesCreator from text parameters, applying corner
 * radius, padding and fill colour only for the keys that are present.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.graphics.Color;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.predefinied.RoundedRectangleRelativeDrawablesCreator;

import java.util.HashMap;

public class RoundedRectangleHxrTextDrawablesCreatorsFactory extends
		HxrTextDrawablesCreatorsFactory {

	public RoundedRectangleHxrTextDrawablesCreatorsFactory() {

	}

	@Override
	public DrawablesCreator createDrawablesCreator(
			HashMap<String, String> params) {
		DrawablesCreator out;

		// Resources

		RoundedRectangleRelativeDrawablesCreator rrrdc = new RoundedRectangleRelativeDrawablesCreator();

		if (hasParam("relativeCornerRadius"))
			rrrdc.setCornerRadius(getRelativeCornersParam("relativeCornerRadius"));
		if (hasParam("relativePadding"))
			rrrdc.setPadding(getRelativeSizeParam("relativePadding"));
		// A colour that fails to parse is set as transparent instead of leaving the creator's own
		// colour.
		if (hasParam("color"))
			rrrdc.setColor(getColorParam("color", Color.TRANSPARENT));
		
		

		out = rrrdc;
		return out;
	}

}
