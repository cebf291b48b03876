package com.fenlanix.android.esnuilib;

import android.content.Context;

/**
 * Finds the app's own drawables by name; 0 means the app has none.
 */
public class SprtIconHandler {

	private Context mContext;

	private SprtIconHandler(Context context) {
		mContext = context;
	}

	public static SprtIconHandler getIconLocatorObject(Context context) {
		return new SprtIconHandler(context);
	}

	public int getDrawableID(String name) {
		return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
	}
}
