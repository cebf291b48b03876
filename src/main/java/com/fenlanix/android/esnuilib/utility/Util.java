package com.fenlanix.android.esnuilib.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.fenlanix.android.esnuilib.ESPrefs;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	// Claims of the session JWT's payload, as the server writes them
	private static final String JWT_BASE_URL = "base_url";
	private static final String JWT_COMPANY_NAME = "company_name";

	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The library and platform this request comes from, sent as sdk_info.
	 */
	public static String getSDKInfo(Context context) {
		JSONObject sdkInfo = new JSONObject();
		try {
			sdkInfo.put("platform", "Android");
			sdkInfo.put("os_version", Build.VERSION.RELEASE);
			sdkInfo.put("api_level", Build.VERSION.SDK_INT);
			sdkInfo.put("app_package", context.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sdkInfo.toString();
	}

	public static String extractBaseURL(String jwt) throws JSONException {
		return getJWTPayload(jwt).getString(JWT_BASE_URL);
	}

	public static String extractComapyName(String jwt) throws JSONException {
		return getJWTPayload(jwt).getString(JWT_COMPANY_NAME);
	}

	/**
	 * The payload is the second dot-separated part of the token, base64url encoded.
	 */
	private static JSONObject getJWTPayload(String jwt) throws JSONException {
		String payload = jwt.split("\\.")[1];
		byte[] decoded = Base64.decode(payload, Base64.URL_SAFE);
		return new JSONObject(new String(decoded, StandardCharsets.UTF_8));
	}

	/**
	 * The nexusHeader of every websocket command: the session ids from the saved first-contact
	 * payload, a time stamp, and the sequence number unless it is -1.
	 */
	public static JSONObject generateHeader(Context context, int sequence) throws JSONException {
		JSONObject firstContact = new JSONObject(ESPrefs.getFirstContactPayload());
		JSONObject header = new JSONObject();
		header.put("session_id", firstContact.getString("session_id"));
		header.put("session_device_id", firstContact.getString("session_device_id"));
		header.put("timestamp", System.currentTimeMillis());
		if (sequence != -1) {
			header.put("seq", sequence);
		}
		return header;
	}

	/**
	 * A chat command with its nexusHeader. If the header can't be built, the command is returned
	 * without it.
	 */
	public static JSONObject createChatMessageJson(Context context, String message, String senderType, String senderName, String messageId) {
		JSONObject chatJson = new JSONObject();
		try {
			JSONObject command = new JSONObject();
			command.put("type", "CHAT");
			command.put("channel", "chat");
			command.put("message", message);
			command.put("sender_type", senderType);
			command.put("sender_name", senderName);
			command.put("message_id", messageId);
			chatJson.put("cmdRequest", command);
			chatJson.put("nexusHeader", generateHeader(context, -1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatJson;
	}
}
