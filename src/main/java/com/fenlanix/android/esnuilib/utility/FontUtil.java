/*
 * Caches Typefaces loaded from the app's assets in a static map keyed by asset path. Each font
 * file is therefore read once per process and then reused by every caller.
 */
package com.fenlanix.android.esnuilib.utility;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtil {

	public static final String FONTAWESOME = "fonts/fontawesome-webfont.ttf";

	private static Map<String, Typeface> sTypefaces = new HashMap<>();

	/**
	 * Each asset font is loaded once and then served from the cache.
	 */
	public static Typeface getTypeface(Context context, String asset) {
		Typeface typeface = sTypefaces.get(asset);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), asset);
			sTypefaces.put(asset, typeface);
		}
		return typeface;
	}
}
