package sprt.see.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the OpenTok session data that the session side saves after first contact (by reflection).
 */
public class PreferenceHelper {
  private static final String PREFS_NAME    = "sprt_see_support_prefs";
  private static final String KEY_OPENTOK   = "opentok_data";

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static void saveOpentTokData(Context context, String openTokData) {
    getPrefs(context).edit().putString(KEY_OPENTOK, openTokData).apply();
  }

  public static String getOpentokData(Context context) {
    return getPrefs(context).getString(KEY_OPENTOK, null);
  }
}
