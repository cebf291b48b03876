package com.fenlanix.android.esnuilib;

/**
 * Tells whether the see-support camera library is on the class path, looked up by name.
 */
public class SprtCameraHandler {

	public static boolean isSeeSupportLibraryIntegrated() {
		try {
			Class.forName("sprt.see.support.SprtOpenTokCameraFragment");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
