/*
 * Reaches the session manager through reflection, using its class name, and asks it to send a
 * live-feed stop with a reason, a status and a flag. Any reflection failure, such as a missing
 * class, method or an exception thrown inside the call, is logged and swallowed.
 */
package sprt.see.support;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Tells the session side, by reflection, to send the NEX_CAM OFF message that ends the live feed.
 */
public class EventNotifier {
  private static final String LOGTAG                = "EventNotifier";
  private static final String SESSION_MANAGER_CLASS = "com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager";
  private static final String STOP_BY_INACTIVITY    = "stop_by_inactivity";
  private static final String CAMERA_NOT_AVAILABLE  = "camera_not_available";

  public static void sendStopLiveFeedRequest(Context context, String reason) {
    // context is not used; this path always sends the status stopped.
    sendLiveFeedStop(reason, "stopped");
  }

  public static void cameraNotAvailable(Application application) {
    sendLiveFeedStop(CAMERA_NOT_AVAILABLE, "failed");
  }

  private static void sendLiveFeedStop(String reason, String status) {
    try {
      Class<?> clazz  = Class.forName(SESSION_MANAGER_CLASS);
      Object manager  = clazz.getMethod("getInstance").invoke(null);
      Method method   = clazz.getMethod("sendLiveFeedStopMsg", String.class, String.class, boolean.class);
      // The third argument is true only for the reason stop_by_inactivity. A camera-not-available
      // stop therefore sends false.
      method.invoke(manager, reason, status, STOP_BY_INACTIVITY.equals(reason));
    } catch (Exception ex) {
      Log.e(LOGTAG, "sendLiveFeedStop: " + ex);
    }
  }
}
