/*
 * Robolectric tests of SprtOpenTokCameraFragment added to a launched SprtMainActivity, using
 * com.opentok.android classes whose Publisher reports a frame count and the last frame its
 * capturer provided. startFeed sets up the camera and accelerometer, gets OpenTok data either from
 * a full assisted session against SupportServer or by saving it directly, then adds the fragment
 * and waits for its publisher. Private fields are read by reflection to reach the session,
 * publisher, camera, handler and drawing view. camOffCount reads server socket messages, so it
 * works only after an assisted startFeed.
 */
package sprt.see.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlanix.android.esnuilib.AppHarness;
import com.fenlanix.android.esnuilib.ESPrefs;
import com.fenlanix.android.esnuilib.RecordingNotification;
import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewConfiguration;

import supportserver.SupportServer;

/** The live camera feed fragment in a launched SprtMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SprtOpenTokCameraFragmentTest {
  private SupportServer server;
  private SprtMainActivity activity;
  private SprtOpenTokCameraFragment fragment;

  @After
  public void tearDown() {
    if (server != null) {
      server.close();
    }
  }

  /** Assisted: a real assisted session against the stand-in server saves the OpenTok data. */
  private void startFeed(boolean assisted, boolean camera, boolean onlySeeSupport) throws Exception {
    // Cleared first so a camera exists only when asked for, which the no-camera test relies on.
    ShadowCamera.clearCameraInfo();
    if (camera) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      ShadowCamera.addCameraInfo(0, info);
    }
    SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    activity = AppHarness.launch(SprtMainActivity.HelpMode.ASSISTED_HELP_MODE);
    if (assisted) {
      server = SupportServer.start();
      ESPrefs.saveConnectHostURL(server.baseUrl());
      RecordingNotification n = AppHarness.notification();
      SprtNexusSessionManager manager = SprtNexusSessionManager.getInstance();
      manager.startSelfHelp(activity, n);
      AppHarness.await(() -> n.has("onSessionCreated"));
      manager.generateConnectionCode(activity, n);
      AppHarness.await(() -> n.has("onConnectionCodeAvailable:"));
      String code = null;
      // The code is cut from the onConnectionCodeAvailable event text; the loop walks an array
      // copy, not the live events list.
      for (String e : n.events.toArray(new String[0])) {
        if (e.startsWith("onConnectionCodeAvailable:")) {
          code = e.substring("onConnectionCodeAvailable:".length());
        }
      }
      manager.startAssistedSession(activity, n, code, false);
      AppHarness.await(() -> n.has("onSessionStart"));
    } else {
      // Saves the OpenTok data directly with an inactivity timeout of 10; no server exists on this
      // path.
      PreferenceHelper.saveOpentTokData(activity, "{\"opentokapikey\":\"k\",\"opentoksession\":\"s\","
          + "\"opentoktoken\":\"t\",\"opentokinactivetimeout\":10}");
    }
    fragment = new SprtOpenTokCameraFragment();
    Bundle args = new Bundle();
    args.putBoolean("only_see_support", onlySeeSupport);
    fragment.setArguments(args);
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    AppHarness.await(() -> get(fragment, "mPublisher") != null);
  }

  private static Object get(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      // Any reflection failure, such as a renamed field, fails the test as an AssertionError.
      throw new AssertionError(e);
    }
  }

  private Publisher publisher() {
    return (Publisher) get(fragment, "mPublisher");
  }

  private Camera camera() {
    // The camera is two reflective steps away: the fragment's mCameraCapturer, then its mCamera.
    return (Camera) get(get(fragment, "mCameraCapturer"), "mCamera");
  }

  /** NEX_CAM OFF messages the server got, after a later marker message arrived (socket order). */
  private int camOffCount(boolean inactive) {
    // A unique marker sent after earlier messages; once it reaches the server, every OFF message
    // sent before it has too, given socket order.
    String marker = "marker-" + System.nanoTime();
    SprtNexusSessionManager.getInstance().sendLogServerMsg(marker);
    AppHarness.await(() -> server.socketMessages().stream().anyMatch(m -> m.contains(marker)));
    int n = 0;
    for (String m : server.socketMessages()) {
      if (m.contains("\"NEX_CAM\"") && m.contains("\"state\":\"OFF\"")) {
        // Each OFF message counted must carry the expected deviceInactive flag.
        assertEquals(inactive, m.contains("\"deviceInactive\":true"));
        n++;
      }
    }
    return n;
  }

  private void mouse(String type, int x, int y, String id) throws Exception {
    fragment.handleAnnotationDrawing(new JSONObject().put("mouse_event",
        new JSONObject().put("type", type).put("x", x).put("y", y).put("annotation_id", id)));
  }

  private SprtAnnotationDrawingView.Mark lastMark() {
    SprtAnnotationDrawingView view = (SprtAnnotationDrawingView) get(fragment, "mSprtAnnotationDrawingView");
    return view.mMarks.get(view.mMarks.size() - 1);
  }

  @Test
  public void feedReadsOpenTokDataPublishesCameraFramesWithoutAudio() throws Exception {
    startFeed(true, true, false);
    JSONObject saved = new JSONObject(PreferenceHelper.getOpentokData(activity));
    Session session = (Session) get(fragment, "mSession");
    assertEquals(saved.getString("opentoktoken"), session.getToken());
    assertEquals(saved.getString("opentokapikey"), session.getApiKey());
    assertFalse(publisher().getPublishAudio());
    assertTrue(publisher().getCapturer() instanceof SprtOpenTokCameraCapturer);
    // 640 × 480 × 3 / 2 = 460800 bytes, one 640×480 frame at 12 bits per pixel as in NV21.
    byte[] frame = new byte[640 * 480 * 3 / 2];
    shadowOf(camera()).invokePreviewCallback(frame);
    assertEquals(1, publisher().getFrameCount());
    // The same array object, so the frame reaches the publisher uncopied, once per preview
    // callback.
    assertSame(frame, publisher().getLastFrame());
  }

  @Test
  public void noCameraEndsFeedAsCameraNotAvailable() throws Exception {
    startFeed(true, false, false);
    AppHarness.await(() -> camOffCount(false) == 1);
  }

  @Test
  public void hostThemeWithoutActionBarConnectsAndPublishes() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), SprtMainActivity.class), 0);
    // The theme is changed in the package manager before startFeed launches the activity, so the
    // fragment runs in a host with no action bar.
    info.theme = android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar;
    shadowOf(pm).addOrUpdateActivity(info);
    startFeed(false, true, false);
    assertNull(activity.getSupportActionBar());
    assertTrue(publisher().getCapturer() instanceof SprtOpenTokCameraCapturer);
  }

  @Test
  public void stopButtonSendsCamOff() throws Exception {
    startFeed(true, true, false);
    fragment.getView().findViewById(R.id.stop_button).performClick();
    AppHarness.await(() -> camOffCount(false) == 1);
  }

  @Test
  public void agentErrorInSeeSupportOnlyModeStopsOnceEvenOnBack() throws Exception {
    startFeed(true, true, true);
    // In only-see-support mode an agent error ends the feed; removing the fragment afterwards must
    // not send a second OFF.
    fragment.onError((Session) get(fragment, "mSession"), new OpentokError("agent"));
    AppHarness.await(() -> camOffCount(false) == 1);
    activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    assertEquals(1, camOffCount(false));
  }

  /** The inactivity timeout is run at once; moving the clock 10 min would also trip the session heartbeat. */
  @Test
  public void inactivityDialogYesRearmsNoAndCountdownStopWithDeviceInactive() throws Exception {
    startFeed(true, true, false);
    Handler handler = (Handler) get(fragment, "mHandler");
    Runnable timeout = (Runnable) get(fragment, "mRunnable");
    assertTrue(handler.hasCallbacks(timeout));
    // The scheduled inactivity Runnable is taken off the handler and run by hand, so each dialog
    // appears without moving the clock.
    handler.removeCallbacks(timeout);
    timeout.run();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(handler.hasCallbacks(timeout));
    // After Yes, 11 s pass with no inactive OFF, while an unanswered dialog ends the feed within
    // 11 s, as the last step shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(0, camOffCount(true));
    timeout.run();
    // No stops the feed with deviceInactive true, the first such OFF.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHarness.await(() -> camOffCount(true) == 1);
    timeout.run();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    AppHarness.await(() -> camOffCount(true) == 2);
  }

  @Test
  public void chatNotificationShownCountedDismissedAndTapAsksToStop() throws Exception {
    startFeed(true, true, false);
    View root = fragment.getView();
    TextView count = root.findViewById(R.id.chat_count_textview);
    TextView text = root.findViewById(R.id.chat_notification);
    fragment.showChatNotificationLayout("hello", true);
    assertEquals(View.VISIBLE, root.findViewById(R.id.chat_layout).getVisibility());
    fragment.showChatNotificationLayout("again", true);
    // The count rises with each notification and the text shows the latest; after the cancel icon
    // hides the layout, the next notification starts the count at 1 again.
    assertEquals("2", count.getText().toString());
    assertEquals("again", text.getText().toString());
    root.findViewById(R.id.cancel_chat_notification_icon).performClick();
    assertEquals(View.GONE, root.findViewById(R.id.chat_layout).getVisibility());
    fragment.showChatNotificationLayout("third", true);
    assertEquals("1", count.getText().toString());
    text.performClick();
    // Tapping the text asks to stop the feed; Yes sends one OFF.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHarness.await(() -> camOffCount(false) == 1);
  }

  @Test
  public void annotationFreezesFrameDrawsUndoesAndUploadsPausedImage() throws Exception {
    startFeed(true, true, false);
    byte[] live = new byte[640 * 480 * 3 / 2];
    shadowOf(camera()).invokePreviewCallback(live);
    fragment.setAnnotationState(true);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.paused_imageview).getVisibility());
    // While annotating, a new preview frame is not published: the publisher still holds the live
    // array.
    shadowOf(camera()).invokePreviewCallback(new byte[live.length]);
    assertSame(live, publisher().getLastFrame());
    // a1 is pressed and released, a2 only pressed; undoing a1 must leave a2 as the only mark.
    mouse("pressed", 10, 10, "a1");
    mouse("released", 50, 50, "a1");
    mouse("pressed", 20, 20, "a2");
    SprtAnnotationDrawingView view = (SprtAnnotationDrawingView) get(fragment, "mSprtAnnotationDrawingView");
    fragment.undoAnnotation("a1");
    assertEquals("a2", view.mMarks.get(0).annotationId);
    assertEquals(1, view.mMarks.size());
    fragment.setAnnotationUploadFileName("paused1");
    // Naming the upload file triggers the paused-image upload, stored as paused1.jpeg.
    AppHarness.await(() -> server.upload("paused1.jpeg") != null);
    // Leaving annotation undoes all of it: orientation free, marks cleared, paused image emptied
    // and hidden, drawing view hidden, frames published again.
    fragment.setAnnotationState(false);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertEquals(0, view.mMarks.size());
    assertNull(((ImageView) fragment.getView().findViewById(R.id.paused_imageview)).getDrawable());
    assertEquals(View.GONE, fragment.getView().findViewById(R.id.paused_imageview).getVisibility());
    assertEquals(View.GONE, view.getVisibility());
    byte[] next = new byte[live.length];
    shadowOf(camera()).invokePreviewCallback(next);
    assertSame(next, publisher().getLastFrame());
    // A clicked event with no annotation id asks the camera to autofocus.
    mouse("clicked", 1, 1, null);
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
  }

  /** Pause on, annotation on and off, pause off: the publisher gets live frames again. */
  @Test
  public void pauseOffAfterAnnotationWhilePausedEndsFreeze() throws Exception {
    startFeed(false, true, false);
    byte[] live = new byte[640 * 480 * 3 / 2];
    shadowOf(camera()).invokePreviewCallback(live);
    // Pause wraps the annotation; if ending the pause did not also end the freeze, the new frame
    // would not be the publisher's last.
    fragment.handlePause(true);
    fragment.setAnnotationState(true);
    fragment.setAnnotationState(false);
    fragment.handlePause(false);
    byte[] next = new byte[live.length];
    shadowOf(camera()).invokePreviewCallback(next);
    assertSame(next, publisher().getLastFrame());
  }

  @Test
  public void flashlightAndTapAutofocus() throws Exception {
    startFeed(false, true, false);
    fragment.toggleFlashLight(true);
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    fragment.toggleFlashLight(false);
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    fragment.getView().findViewById(R.id.publisherview).performClick();
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
  }

  @Test
  public void mouseEventMapsCaptureFrameToScreenAsInTheExample() throws Exception {
    startFeed(false, true, false);
    fragment.setAnnotationState(true);
    // The expected numbers depend on this screen: 1080×1920 at density 2.625, a permanent menu
    // key, and a 63 px status bar asserted below.
    ShadowViewConfiguration.setHasPermanentMenuKey(true);
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    dm.widthPixels = 1080;
    dm.heightPixels = 1920;
    dm.density = 2.625f;
    int statusBar = activity.getResources().getDimensionPixelSize(
        activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    assertEquals(63, statusBar);
    mouse("pressed", 100, 200, "m");
    // Traced from the asserted values: x is 100 × 2.25 = 225, y is 200 × 2.25 = 450 plus an offset
    // of 193.
    assertEquals(225f, lastMark().startX, 0f);
    assertEquals(193f + 450f, lastMark().startY, 0f);
  }

  @Test
  public void changeCommandUnknownValuesKeepDefaultsMissingShapeIsFreeformMissingKeyChangesNothing() throws Exception {
    startFeed(false, true, false);
    fragment.setAnnotationState(true);
    fragment.handleAnnotationChangeCommand(new JSONObject("{\"payload\":{\"thickness\":\"thick\",\"color\":\"blue\",\"shape\":\"circle\"}}"));
    mouse("pressed", 1, 1, "c");
    // thick sets a stroke of 12, and circle is taken as the shape.
    assertEquals("circle", lastMark().shapeType);
    assertEquals(12f, lastMark().paint.getStrokeWidth(), 0f);
    fragment.handleAnnotationChangeCommand(new JSONObject("{\"payload\":{\"thickness\":\"huge\",\"color\":\"pink\"}}"));
    // huge and pink are unknown, so stroke and colour fall back to 4 and red, and with no shape
    // key the shape is freeform.
    mouse("pressed", 1, 1, "d");
    assertEquals("freeform", lastMark().shapeType);
    assertEquals(4f, lastMark().paint.getStrokeWidth(), 0f);
    assertEquals(android.graphics.Color.RED, lastMark().paint.getColor());
    fragment.handleAnnotationChangeCommand(new JSONObject("{\"payload\":{\"color\":\"blue\",\"shape\":\"line\"}}"));
    // With the thickness key missing nothing changes: blue and line are ignored and the mark keeps
    // freeform and red from the command before.
    mouse("pressed", 1, 1, "e");
    assertEquals("freeform", lastMark().shapeType);
    assertEquals(android.graphics.Color.RED, lastMark().paint.getColor());
  }
}
