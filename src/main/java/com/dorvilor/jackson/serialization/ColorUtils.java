/*
 * Converts colors between ARGB ints, #AARRGGBB hex strings and ColorDrawables for the serializers
 * and deserializers in this package.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

public class ColorUtils {
	public static String hexStringFromColor(int colorInt) {
		// E.g. 0xFF336699 becomes #FF336699; a negative int prints as its two's-complement hex.
		return String.format("#%08X", colorInt);
	}

	public static int colorIntFor(ColorDrawable drawable) {
		// Draws a fresh copy so the caller's drawable keeps its own bounds.
		ColorDrawable drawableCopy = (ColorDrawable) drawable.getConstantState().newDrawable();
		drawableCopy.setBounds(0, 0, 1, 1);

		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawableCopy.draw(canvas);
		
		int colorInt = bitmap.getPixel(0, 0);
		bitmap.recycle();

		return colorInt;
	}

	public static int colorIntFor(String hex) {
		// Drops the leading # and parses as a long, because FF336699 exceeds the int range; the
		// cast keeps the low 32 bits.
		return (int) Long.parseLong(hex.substring(1), 16);
	}

	public static String hexStringFromDrawable(ColorDrawable drawable) {
		return hexStringFromColor(colorIntFor(drawable));
	}
}
