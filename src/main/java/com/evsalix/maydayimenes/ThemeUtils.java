/*
 * Reads resource ids, colours and the disabled alpha from a Context's theme by attribute id, and
 * wraps a context so that it uses another theme.
 */
package com.evsalix.maydayimenes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme attributes the screens colour themselves with.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute names, or 0 when the theme lacks it.
	 */
	static int getAttrResourceId(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so when the attribute points to a resource, data holds that
		// resource's id rather than its resolved value.
		return context.getTheme().resolveAttribute(attrId, value, false) ? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getForegroundColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour at the theme's disabled alpha.
	 */
	static int getDimmedColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// 0.5 when the theme defines no disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Keeps the RGB bits and scales only the alpha: 0xFF336699 at 0.5 gives alpha round(127.5)
		// = 128, so 0x80336699.
		return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
	}

	static int getAttrColor(Context context, int attrId) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
		// 0, which is fully transparent, when the attribute is missing; the value is read before
		// recycle, and the array must not be used after it.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
