package com.fenlanix.android.esnuilib.utility;

import android.content.Context;
import android.webkit.WebView;

import com.fenlanix.android.esnuilib.R;

public class UiUtil {

	/**
	 * A bool resource, false here, that an app overrides.
	 */
	public static boolean isNexusConnectApp(Context context) {
		return context.getResources().getBoolean(R.bool.is_nexus_connect_app);
	}

	/**
	 * The WebView user agent with " SPRT" added, as ImageHandler builds it.
	 */
	public static String getUserAgent(Context context) {
		WebView wv = new WebView(context);
		return wv.getSettings().getUserAgentString() + " SPRT";
	}
}
