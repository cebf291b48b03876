/*
 * Builds two JSON objects from the platform. One holds camera features read from the
 * PackageManager. The other holds OS version, manufacturer, model and screen metrics, read from
 * Build and the resources' DisplayMetrics.
 */
package com.fenlanix.android.esnuilib.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device reports about itself to the server after first contact.
 */
public class DeviceDataUtil {

	public static JSONObject getDeviceCapabilities(Context context) {
		JSONObject capabilities = new JSONObject();
		try {
			PackageManager pm = context.getPackageManager();
			// FEATURE_CAMERA_ANY is true for any camera, including a front-only or external one. A
			// device with just a front camera therefore reports camera true.
			capabilities.put("camera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
			capabilities.put("flash", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
			capabilities.put("autofocus", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return capabilities;
	}

	public static JSONObject getDeviceInfo(Context context) {
		JSONObject deviceInfo = new JSONObject();
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			deviceInfo.put("os", "Android");
			deviceInfo.put("os_version", Build.VERSION.RELEASE);
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("model", Build.MODEL);
			// The values are raw pixels plus densityDpi, taken from the current display metrics.
			deviceInfo.put("screen_width", metrics.widthPixels);
			deviceInfo.put("screen_height", metrics.heightPixels);
			deviceInfo.put("screen_density", metrics.densityDpi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}
}
