/*
 * Builds the self-service JSON from the first name, last name and email that ESPrefs holds. The
 * single lazily created instance keeps no fields, so each toJson call reads the current preference
 * values.
 */
package com.fenlanix.android.esnuilib.initialize;

import com.fenlanix.android.esnuilib.ESPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The self-service context sent with startSession, built from the user data ESPrefs holds.
 */
public class SelfServiceData {

	private static SelfServiceData sSelfServiceData;

	private SelfServiceData() {
	}

	public static SelfServiceData getInstance() {
		if (sSelfServiceData == null) {
			sSelfServiceData = new SelfServiceData();
		}
		return sSelfServiceData;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("first_name", ESPrefs.getFirstName());
			json.put("last_name", ESPrefs.getLastName());
			json.put("email", ESPrefs.getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
