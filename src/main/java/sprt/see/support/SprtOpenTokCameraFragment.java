/*
 * Streams the device camera into an OpenTok session and reacts to remote commands for annotation,
 * pause and chat notices. On creation it turns auto-rotate on and connects to a session whose key,
 * id, token and inactivity timeout come from stored JSON; once connected it builds a Publisher fed
 * by a custom capturer and attaches its view. An accelerometer, when present, drives an inactivity
 * timer: motion and taps repost a delayed runnable, and if it fires a ten-second countdown dialog
 * asks whether to continue before a stop request is sent. Publisher, session and video-disabled
 * errors all lead to a stop request, and onDestroy disconnects, restores the rotation setting and
 * cancels timers.
 */
package sprt.see.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class SprtOpenTokCameraFragment extends Fragment implements Session.SessionListener,
    PublisherKit.PublisherListener, SubscriberKit.VideoListener, View.OnClickListener,SensorEventListener {
  private static final String LOGTAG                  = "SprtOpenTokCamFragment";
  /**
   * Reason codes sent with each stop request: the button and back values come from user actions,
   * inactivity from the countdown dialog, and the agent value from the error callbacks via
   * handleError.
   */
  private static final String USER_STOP_BY_BUTTON     = "user_stop_by_button";
  private static final String USER_STOP_BY_BACK       = "user_stop_by_back";
  private static final String STOP_BY_INACTIVITY      = "stop_by_inactivity";
  private static final String AGENT_STOP              = "agent_stop";
  /**
   * Message code handled by mCameraCaptureHandler; that handler is passed to the capturer in
   * onConnected, so the capturer can post this value to report an unusable camera.
   */
  public static final int     MSG_CAMERA_NOT_AVAILABLE= 6000;


  private RelativeLayout mChatLayout;
  private Session mSession;
  private Publisher mPublisher;
  private RelativeLayout mPublisherViewContainer;
  private ProgressBar mLoadingSub;
  private Button mStopButton;
  private TextView mChatNotifTextView, mChatIconTextview, mChatCountTextView;
  private ImageView mCancelNotificationIcon;
  private ImageView mChatIconImageView;
  private String mChatText;
  private boolean mIsOnlySeeSupport;
  private SprtOpenTokCameraCapturer mCameraCapturer;
  private SprtAnnotationDrawingView mSprtAnnotationDrawingView;
  /**
   * Static, so it is shared by every instance; onConnected reads it, and only "screen" (any case)
   * selects screen video, any other value selects camera video.
   */
  private static String CAPTURE_TYPE = "camera";
  private Dialog mDialog;
  /**
   * -1 means the system auto-rotate value was never read, so onDestroy must not write anything
   * back.
   */
  private int mRotation = -1;
  private ImageView mPausedImageView;
  /**
   * A no-argument Handler binds to the looper of the thread that builds the fragment; handling
   * calls getActivity(), so the fragment must still be attached when the capturer's message
   * arrives.
   */
  private Handler mCameraCaptureHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch(msg.what) {
        case SprtOpenTokCameraFragment.MSG_CAMERA_NOT_AVAILABLE:
          EventNotifier.cameraNotAvailable(getActivity().getApplication());
          break;
      }
    }
  };
  /**
   * Listener for the chat-notification confirmation dialog: only the positive button sends a stop
   * request; the negative button just lets the dialog close.
   */
  private DialogInterface.OnClickListener alertClickListener= new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
          // Stop Live feed
        case DialogInterface.BUTTON_POSITIVE:
          EventNotifier.sendStopLiveFeedRequest(getActivity(), USER_STOP_BY_BUTTON);
          break;
      }
    }
  };

  /**
   * Takes effect only for fragments that reach onConnected afterwards; a null argument throws a
   * NullPointerException.
   */
  public static void setPreferredCaptureType(String captureType) {
    CAPTURE_TYPE = captureType.toLowerCase();
  }

  /**
   * These two flags decide whether a tap on the preview means autofocus and whether stopLiveFeed
   * must first unlock the orientation.
   */
  private boolean mAnnotationEnabled = false;
  private boolean mIsPauseModeOn = false;
  private CountDownTimer mCountDownTimer;
  private Handler mHandler;
  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  /**
   * Runs when the inactivity delay expires: shows a dialog that cannot be dismissed by an outside
   * touch, then counts down ten seconds at one-second ticks. The message shows whole seconds by
   * integer division, so 9,400 ms left displays as 9. If the countdown ends with no answer, the
   * dialog is dismissed and a stop request is sent.
   */
  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
      alertDialog.setTitle(getString(R.string.alert));
      String alertMsg = getString(R.string.live_feed_inactivity, 10);
      alertDialog.setMessage(alertMsg);
      // seeSupportInactiveListener is declared further down, but this body reads it only when the
      // runnable runs, so by then the field is set.
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), seeSupportInactiveListener);
      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), seeSupportInactiveListener);
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();

      mCountDownTimer = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
          String alertMsg = getString(R.string.live_feed_inactivity, (millisUntilFinished / 1000));
          alertDialog.setMessage(alertMsg);
        }

        public void onFinish() {
          alertDialog.dismiss();
          mCountDownTimer.cancel();
          EventNotifier.sendStopLiveFeedRequest(getActivity(), STOP_BY_INACTIVITY);
        }
      };
      mCountDownTimer.start();
    }
  };
  /**
   * Yes cancels the countdown and restarts the full inactivity delay; No cancels it and sends the
   * stop request at once, without waiting for the countdown to end.
   */
  private DialogInterface.OnClickListener seeSupportInactiveListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialogInterface, int which) {
      switch (which){
        case DialogInterface.BUTTON_POSITIVE:
          mCountDownTimer.cancel();
          resetHandler();
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          mCountDownTimer.cancel();
          EventNotifier.sendStopLiveFeedRequest(getActivity(), STOP_BY_INACTIVITY);
          break;
      }
    }
  };
  /**
   * The first onResume follows creation, when the capturer has not started yet; only later resumes
   * mean a return from the background.
   */
  private boolean resumeHasRun = false;
  private boolean mIsCameraStopped                  = false;
  /**
   * Set just before onResume re-shows a stored chat message, so that showChatNotificationLayout
   * does not count the same message twice.
   */
  private boolean mAppResumedToForeground           = false;
  private boolean mHasUserCancelledChat             = false;
  private boolean mIsChatLayoutInitialized          = false;
  private int mChatCount                            = 0;
  /**
   * Inactivity delay in minutes; it is multiplied by 60,000 for postDelayed, so 0.5 gives 30,000
   * ms. sessionConnect in onCreate overwrites it before onCreateView schedules the first delay.
   */
  private double mInactiveTimeout                   = 10;
  private boolean mIsSensorAvailable                = false;
  /**
   * Both readings start at standard gravity, so a phone lying still produces a delta near zero on
   * its first event rather than a false motion spike.
   */
  private float mCurrentAcceleration                = SensorManager.GRAVITY_EARTH;
  private float mAccel                              = 0.00f;
  private float mPreviousAcceleration               = SensorManager.GRAVITY_EARTH;
  /**
   * Set from outside through isNetworkDisconnected; when true, onDestroy skips the back-button
   * stop request.
   */
  private boolean mNetworkDisconnect                = false;

  public boolean openCamera() {
    return true;
  }


  /**
   * mCameraCapturer exists only after onConnected, so this must not be called before the session
   * has connected.
   */
  public void toggleFlashLight(boolean state) {
      mCameraCapturer.toggleFlashLight(state);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saves the current auto-rotate value and forces it on; the matching restore is the first step
    // of onDestroy.
    setDeviceRotationState(true);
    // Starts connecting before any view exists; onConnected, which needs the publisher container
    // from onCreateView, arrives later through the listener.
    sessionConnect();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent; the fragment manager attaches the returned view itself.
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.opentok_camera_layout, null);
    initViews(view);

    // The host must be an AppCompatActivity for this cast; the bar is hidden for the feed and
    // shown again in onDestroy.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if(actionBar != null) {
      actionBar.hide();
    }

    // Without an accelerometer mHandler stays null, so there is no inactivity timer at all and
    // stopHandler and resetHandler return at once.
    mSensorManager    = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    mAccelerometer    = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if(mAccelerometer != null) {
      mIsSensorAvailable= true;
      mHandler          = new Handler();
      // Schedules the first inactivity timeout; later motion and taps push it back through
      // resetHandler.
      configureHandler();
    }
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      // When true, stopLiveFeed latches mIsCameraStopped, and onDestroy sends a back-button stop
      // request unless the network dropped.
      mIsOnlySeeSupport = bundle.getBoolean("only_see_support");
    }
  }
  private void stopHandler(){
    // The handler only exists when an accelerometer is available
    if (mHandler == null) {
      return;
    }
    mHandler.removeCallbacks(mRunnable);
  }
  private void configureHandler() {
    // Converts minutes to milliseconds and truncates to int, so the default 10 gives 600,000 ms.
    mHandler.postDelayed(mRunnable,(int)(mInactiveTimeout * 60000));
  }
  /**
   * Removing before reposting keeps at most one pending inactivity callback; called on motion, on
   * every click and when the user answers Yes.
   */
  private void resetHandler(){
    if (mHandler == null) {
      return;
    }
    mHandler.removeCallbacks(mRunnable);
    mHandler.postDelayed(mRunnable,(int)(mInactiveTimeout * 60000));
  }

  /**
   * Registers this fragment as the click listener for the preview, stop button, chat text and
   * cancel icon; onClick tells them apart by view id.
   */
  public void initViews(View view) {
    mPublisherViewContainer                       = view.findViewById(R.id.publisherview);
    mPausedImageView                              = view.findViewById(R.id.paused_imageview);
    mPublisherViewContainer.setOnClickListener(this);
    mLoadingSub                                   = view.findViewById(R.id.loadingSpinner);
    mStopButton                                   = view.findViewById(R.id.stop_button);
    mStopButton.setOnClickListener(this);
    mSprtAnnotationDrawingView                    = view.findViewById(R.id.camera_drawingview);
    mChatNotifTextView                            = view.findViewById(R.id.chat_notification);
    mChatNotifTextView.setOnClickListener(this);
    mChatIconTextview                             = view.findViewById(R.id.chat_icon_textview);
    mChatIconImageView                            = view.findViewById(R.id.chat_icon_imageView);
    mChatCountTextView                            = view.findViewById(R.id.chat_count_textview);
    mChatLayout                                   = view.findViewById(R.id.chat_layout);
    mCancelNotificationIcon                       = view.findViewById(R.id.cancel_chat_notification_icon);
    mCancelNotificationIcon.setOnClickListener(this);
  }
  /**
   * mIsCameraStopped guards against a second request: in only-see-support mode it latches after
   * the first stop, so pressing the stop button and then leaving sends one request. Otherwise the
   * flag changes only through setIsCameraStopped. The orientation lock set for annotation or pause
   * is released first, before the request.
   */
  public void stopLiveFeed(String stopByAction) {
    if (!mIsCameraStopped) {
      if (mAnnotationEnabled || mIsPauseModeOn) {
        lockAppOrientationForAnnotation(false);
      }
      EventNotifier.sendStopLiveFeedRequest(getActivity().getApplication(), stopByAction);
      if (mIsOnlySeeSupport) {
        mIsCameraStopped = true;
      }
    }
  }
  public void setIsCameraStopped(boolean flag) {
    mIsCameraStopped = flag;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      // The home button is consumed and triggers no navigation.
      case android.R.id.home:
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // Computes the magnitude of the acceleration vector, takes its change from the previous event,
    // and folds it into a decaying sum (90% of the old value plus the new delta). At rest near
    // 9.81 the sum fades toward zero; a jump from 9.81 to 10.5 adds 0.69, crosses 0.5 and restarts
    // the inactivity delay. Falls in magnitude push the sum down, so only rises count as activity.
    float xAxisAcceleration = sensorEvent.values[0];
    float yAxisAcceleration = sensorEvent.values[1];
    float zAxisAcceleration = sensorEvent.values[2];
    mPreviousAcceleration   = mCurrentAcceleration;
    mCurrentAcceleration    = (float) Math.sqrt((xAxisAcceleration * xAxisAcceleration)
        + (yAxisAcceleration * yAxisAcceleration) + (zAxisAcceleration * zAxisAcceleration));
    float delta     = mCurrentAcceleration - mPreviousAcceleration;
    mAccel          = mAccel * 0.9f + delta;
    if (mAccel > 0.5f) {
      Log.d(LOGTAG, "onSensorChanged: User activity detected");
      resetHandler();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The capturer is told it is in the background before capture stops.
    if(mCameraCapturer != null)  {
      mCameraCapturer.setAppInBackGround(true);
      mCameraCapturer.stopCapture();
    }
    // Only the sensor is unregistered; the pending inactivity callback stays posted, so the
    // timeout keeps running while the app is in the background.
    if(mIsSensorAvailable && mSensorManager != null) {
      mSensorManager.unregisterListener(this, mAccelerometer);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if(mIsSensorAvailable && mSensorManager != null) {
      // SENSOR_DELAY_GAME delivers events often enough for short movements to cross the activity
      // threshold.
      mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }
    if(mCameraCapturer != null)  {
      mCameraCapturer.setAppInBackGround(false);
    }
    // On the first resume, capture is left to the publisher; later resumes restart the capture
    // that onPause stopped.
    if (!resumeHasRun) {
      resumeHasRun = true;
    } else {
      if(mCameraCapturer != null) {
        mCameraCapturer.startCapture();
      }
      // Re-shows the stored chat text with the count unchanged, using the flag set just before.
      if(mChatCount > 0) {
        mAppResumedToForeground = true;
        showChatNotificationLayout(mChatText, true);
      }
    }
  }

  /**
   * Exceptions are swallowed so an error callback cannot crash the app; for example, if the
   * fragment is detached, getActivity() returns null inside stopLiveFeed.
   */
  public void handleError() {
    try {
      stopLiveFeed(AGENT_STOP);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    // Restored first, while the activity is still attached and its content resolver can be
    // reached.
    setDeviceRotationState(false);
    if(mSession != null) {
      mSession.disconnect();
    }
    // A back-button stop request is sent only in only-see-support mode and only when the network
    // did not drop; stopLiveFeed's own flag then prevents a duplicate.
    if(!mNetworkDisconnect && mIsOnlySeeSupport) {
      stopLiveFeed(USER_STOP_BY_BACK);
    }
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if(actionBar != null) {
      actionBar.show();
    }
      if(mCameraCapturer != null) {
          mCameraCapturer.destroy();
      }
    // Cancels the pending inactivity callback and any running countdown, so neither fires after
    // the fragment is gone.
    stopHandler();
    if(mCountDownTimer != null) {
      mCountDownTimer.cancel();
    }
    super.onDestroy();
  }

  /**
   * Keys are read in order, so a failure part way leaves the earlier values set and the later ones
   * at their defaults. The session is created and connect is attempted even when parsing fails,
   * and a missing timeout leaves the 10-minute default in place. A non-null mSession skips the
   * whole step.
   */
  private void sessionConnect() {
    if (mSession == null) {
      String apiKey     = "";
      String sessionId  = "";
      String token      = "";
      try {
        String dataRcvd               = PreferenceHelper.getOpentokData(getActivity());
        JSONObject openTokData        = new JSONObject(dataRcvd);
        apiKey                        = openTokData.getString("opentokapikey");
        sessionId                     = openTokData.getString("opentoksession");
        token                         = openTokData.getString("opentoktoken");
        mInactiveTimeout              = openTokData.getDouble("opentokinactivetimeout");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      mSession = new Session(getActivity(), apiKey, sessionId);
      mSession.setSessionListener(this);
      mSession.connect(token);
    }
  }


  /**
   * Gives the mouse-event handler the preview size and its top offset: 30 px for the ribbon, plus
   * the action bar only if it is showing (onCreateView hides it), plus the status bar. With a 63
   * px status bar the offset is 93. If the container has not been laid out yet, its width and
   * height read 0.
   */
  private void setViewModelData() {
    final int ribbonHeight     = 30;
    int actionBarHeight   = 0;
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if(actionBar != null && actionBar.isShowing()) {
      actionBarHeight = actionBar.getHeight();
    }
    int statusBarHeight   = 0;
    int resourceId        = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    }
    Log.d(LOGTAG, "ribbon : " + ribbonHeight + " actionBar : " + actionBarHeight + " statusBar : " + statusBarHeight);
    int previewWidth    = mPublisherViewContainer.getWidth();
    int previewHeight   = mPublisherViewContainer.getHeight();
    Log.d(LOGTAG, "view height : " + previewHeight + " view width : " + previewWidth);
    int viewOffsetFromTop = (ribbonHeight + actionBarHeight + statusBarHeight);
    SprtWebRTCMouseEventHandler.setViewModelData(previewWidth, previewHeight, viewOffsetFromTop);
  }

  private void attachPublisherView(Publisher publisher) {
    // Fit scaling shows the whole frame inside the container, and the mapping in
    // handleAnnotationDrawing computes the empty margins this leaves around it.
    mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT");
    mPublisherViewContainer.addView(mPublisher.getView());
    // Runs after the view is added, so the geometry sent matches the container that now holds the
    // preview.
    setViewModelData();
  }

  @Override
  public void onConnected(Session session) {
    // A publisher is built only on the first connection and only while the fragment is attached.
    // Audio is off, so only video is sent. The capturer receives the paused image view and the
    // camera-unavailable handler, and the view is attached before publishing.
    if(mPublisher == null) {
      if (getActivity() != null) {
        mPublisher = new Publisher(getActivity(), "publisher");
        mPublisher.setPublisherListener(this);
        mPublisher.setPublishAudio(false);

        if (CAPTURE_TYPE.equalsIgnoreCase("screen")) {
          mPublisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
        } else {
          mPublisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera);
        }
        Log.d(LOGTAG, "current publisher video type is: " + mPublisher.getPublisherVideoType().toString());
        mCameraCapturer = new SprtOpenTokCameraCapturer(getActivity(),mPausedImageView, mCameraCaptureHandler);
        mPublisher.setCapturer(mCameraCapturer);
        attachPublisherView(mPublisher);
        if(mSession != null) {
          mSession.publish(mPublisher);
        }
      }
    }
  }

  /**
   * Refreshes an already built notification; text containing "BUZZ!!" is rendered as HTML, other
   * text as plain text.
   */
  public void updateSeeSupportChatNotification(String message) {
    if(message != null) {
      mChatCountTextView.setText(Integer.toString(mChatCount, 10));
      if(message.contains("BUZZ!!")) {
        mChatNotifTextView.setText(Html.fromHtml(message));
      } else {
        mChatNotifTextView.setText(message);
      }
    }
  }

  /**
   * With false, only the counter and stored text change and no UI is touched. With true, the
   * layout is updated or built. For example, a message received in the background calls this with
   * false, so the count becomes 1; onResume then sets mAppResumedToForeground and calls it with
   * true, which clears the flag and builds the layout still showing 1.
   */
  public void showChatNotificationLayout(String message, boolean bUpdateChatNotification) {
    if(mAppResumedToForeground) {                       //to avoid double increment of chat count
      mAppResumedToForeground = false;
    } else {
      mChatCount += 1;
    }
    if (!bUpdateChatNotification) {
      mChatText = message;
    } else {
      // A layout that was built and not cancelled only needs its text and count refreshed;
      // otherwise it is rebuilt from scratch below.
      if(mIsChatLayoutInitialized && !mHasUserCancelledChat) {
        updateSeeSupportChatNotification(message);
      } else {
        mChatLayout.setVisibility(View.VISIBLE);
        // Uses the host app's chat_message_icon drawable when one exists; otherwise it loads a
        // font icon through a reflectively found class, and any failure there leaves the icon
        // blank.
        int drawableID = getResources().getIdentifier("chat_message_icon", "drawable", getContext().getPackageName());
        if(drawableID == 0) {
          try {
            Class<?> clazz      = Class.forName("com.fenlanix.android.esnuilib.utility.FontUtil");
            String fontName     = (String) clazz.getDeclaredField("FONTAWESOME").get(null);
            Method method       = clazz.getMethod("getTypeface", Context.class, String.class);
            mChatIconTextview.setTypeface((Typeface) method.invoke(null, getActivity(), fontName));
            mChatIconTextview.setText(getResources().getString(R.string.camera_notification_chat_icon));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else {
          mChatIconImageView.setImageResource(drawableID);
        }

        mChatCountTextView.setText(Integer.toString(mChatCount, 10));
        mChatCountTextView.setBackgroundResource(R.drawable.circular_text_view);

        // measure(0, 0) asks for the natural size with no limits, and half that width as the
        // corner radius rounds the badge; a 40 px wide count gets radius 20. The cast assumes
        // circular_text_view inflates to a GradientDrawable.
        mChatCountTextView.measure(0, 0);
        float fWidth = mChatCountTextView.getMeasuredWidth();
        GradientDrawable gradientDrawable = (GradientDrawable) mChatCountTextView.getBackground();
        gradientDrawable.setCornerRadius(fWidth / 2);
        if(message.contains("BUZZ!!")) {
          mChatNotifTextView.setText(Html.fromHtml(message));
        } else {
          mChatNotifTextView.setText(message);
        }
        mChatNotifTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.camera_notification_text_color));
        mIsChatLayoutInitialized = true;
        mHasUserCancelledChat = false;
      }
    }
  }

  public void onClickChatNotificationText() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.stop_live_feed_message);
    builder.setPositiveButton(R.string.yes, alertClickListener);
    builder.setNegativeButton(R.string.no, alertClickListener);
    // The shown dialog is kept so removeChatNotification can dismiss it.
    mDialog = builder.show();
  }

  private void hideDialog() {
    try {
      if (mDialog != null && mDialog.isShowing())
        mDialog.dismiss();
      // Cleared even if the dialog was not showing, so a later call does nothing.
      mDialog = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void removeChatNotification() {
    hideDialog();
    mChatCountTextView.setText("");
    mChatNotifTextView.setText("");
    mChatLayout.setVisibility(View.GONE);
  }

  /**
   * Clearing both fields lets a later sessionConnect build a new session, and lets onConnected
   * build a new publisher.
   */
  @Override
  public void onDisconnected(Session session) {
    if(mPublisher != null) {
      mPublisherViewContainer.removeView(mPublisher.getRenderer().getView());
    }
    mPublisher = null;
    mSession = null;
  }

  @Override
  public void onStreamReceived(Session session, Stream stream) {
    Log.d(LOGTAG, "on onStreamReceived ");
  }

  @Override
  public void onStreamDropped(Session session, Stream stream) {
    Log.d(LOGTAG, "onStreamDropped");
  }

  @Override
  public void onStreamCreated(PublisherKit publisher, Stream stream) {
    Log.d(LOGTAG, "onStreamCreated");
  }

  @Override
  public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
    Log.d(LOGTAG, "onStreamDestroyed");
  }

  @Override
  public void onError(PublisherKit publisher, OpentokError exception) {
    Log.i(LOGTAG, "Publisher exception: " + exception.getMessage());
    handleError();
  }

  @Override
  public void onError(Session session, OpentokError exception) {
    Log.i(LOGTAG, "Session exception: " + exception.getMessage());
    handleError();
  }

  @Override
  public void onVideoDisabled(SubscriberKit subscriber, String reason) {
    Log.i(LOGTAG, "Video disabled:" + reason);
    handleError();
  }

  @Override
  public void onVideoEnabled(SubscriberKit subscriber, String reason) {
    Log.i(LOGTAG, "Video enabled:" + reason);
  }

  @Override
  public void onVideoDataReceived(SubscriberKit subscriber) {
    Log.i(LOGTAG, "First frame received");
    // Hides the loading spinner once the first frame arrives.
    mLoadingSub.setVisibility(View.GONE);
  }

  /**
   * Truncates toward zero, so 30 dp at density 2.75 gives 82 px.
   */
  private  int dpToPx(int dp) {
    double screenDensity = getResources().getDisplayMetrics().density;
    return (int) (dp * screenDensity);
  }

  @Override
  public void onVideoDisableWarning(SubscriberKit subscriber) {
    Log.i(LOGTAG, "Video may be disabled soon due to network quality degradation. Add UI handling here.");
  }

  @Override
  public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
    Log.i(LOGTAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.");
  }

  @Override
  public void onClick(View v) {
    // Every click, whichever view it hits, counts as activity and restarts the inactivity delay.
    resetHandler();
    if(v.getId() == R.id.stop_button) {
      stopLiveFeed(USER_STOP_BY_BUTTON);
    } else if (v.getId() == R.id.publisherview) {
      // While annotating or paused, preview taps are not turned into autofocus requests.
      if(!mAnnotationEnabled && !mIsPauseModeOn && mCameraCapturer != null) {
          mCameraCapturer.handleAutoFocus();
      }
    } else if(v.getId() == R.id.chat_notification) {
      onClickChatNotificationText();
    } else if(v.getId() == R.id.cancel_chat_notification_icon) {
      // Zeroing the count and clearing both layout flags makes the next message rebuild the
      // notification from scratch.
      removeChatNotification();
      mHasUserCancelledChat = true;
      mChatCount = 0;
      mIsChatLayoutInitialized = false;
    }
  }

  /**
   * Pausing locks the current orientation and shows the paused image; resuming unlocks it and
   * hides that image.
   */
  public void handlePause(boolean pauseState) {
    mIsPauseModeOn = pauseState;
    if(mCameraCapturer != null) {
      mCameraCapturer.handlePause(pauseState);
    }
    lockAppOrientationForAnnotation(pauseState);
    int visibility = (pauseState) ? View.VISIBLE : View.GONE;
    mPausedImageView.setVisibility(visibility);
  }

  public void setAnnotationUploadFileName(String uploadFileName) {
    if(mCameraCapturer != null) {
      mCameraCapturer.setAnnotationUploadFileName(uploadFileName);
    }
  }

  public void setAnnotationState(boolean annotationState) {
    mAnnotationEnabled = annotationState;
    // While paused, turning annotation off only clears the drawing
    if (mIsPauseModeOn && !mAnnotationEnabled) {
      clearAnnotation();
    } else {
      // Turning annotation on while paused, or any change while not paused, locks or unlocks the
      // orientation, updates the capturer, and shows or hides both overlays.
      lockAppOrientationForAnnotation(annotationState);
      if(mCameraCapturer != null) {
        mCameraCapturer.setAnnotationState(annotationState);
      }
      clearAnnotation();
      int visibility = (annotationState) ? View.VISIBLE : View.GONE;
      mSprtAnnotationDrawingView.setVisibility(visibility);
      mPausedImageView.setVisibility(visibility);
    }
  }

  /**
   * Converts the current configuration plus the display rotation into a fixed orientation:
   * portrait at 90 or 180 becomes reverse portrait, and landscape at 180 or 270 becomes reverse
   * landscape. An undefined configuration orientation leaves the request unchanged. Unlocking
   * hands the choice back to the system.
   */
  private void lockAppOrientationForAnnotation(boolean lockOrientation) {
    if (lockOrientation) {
      switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          else {
            int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_180)
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            else
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          else {
            int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90)
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          }
          break;
      }
    } else {//unlock
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  public void clearAnnotation() {
    if(mSprtAnnotationDrawingView != null) {
      mSprtAnnotationDrawingView.clearDrawing();
    }
  }

  /**
   * Maps remote coordinates given in capture-frame space onto the screen. Portrait case, with a
   * 1080x1920 screen, a 640x480 capture, a 63 px status bar, a 126 px nav bar and the 30 px
   * ribbon: the preview is 640*1080/480 = 1440 tall, the top margin is (1920+126-1440-63-30)/2 =
   * 256, so x=240 goes to 540 and y=320 goes to 976. Integer division truncates each step.
   */
  public void handleAnnotationDrawing(JSONObject mouseEventCmdRequest) {
    try {
      Log.d(LOGTAG, mouseEventCmdRequest.toString());
      if(mAnnotationEnabled) {
        int deviceHeight  = getActivity().getResources().getDisplayMetrics().heightPixels;
        int deviceWidth   = getActivity().getResources().getDisplayMetrics().widthPixels;
        int ribbonHeight   = 30;
        int statusBarHeight   = 0;
        int resourceId    = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
          statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        JSONObject mouseEventData = mouseEventCmdRequest.getJSONObject("mouse_event");
        String mouseEventType = mouseEventData.getString("type");
        int mouseEventX = mouseEventData.getInt("x");
        int mouseEventY = mouseEventData.getInt("y");
        String annotationId = null;
        if(mouseEventData.has("annotation_id")) {
          annotationId = mouseEventData.getString("annotation_id");
        }
        int scaledX = mouseEventX;
        int scaledY = mouseEventY;

        int currentDeviceRotationCode = mCameraCapturer.getCurrentDeviceRotation();
        BaseVideoCapturer.CaptureSettings captureSetting = mCameraCapturer.getCaptureSettings();
        int navBarHeight = getNavBarHeight(getActivity());
        if(currentDeviceRotationCode == Surface.ROTATION_0 || currentDeviceRotationCode == Surface.ROTATION_180) {
          scaledX = (mouseEventX * deviceWidth) / captureSetting.height;
          double scaleFactor = (double) deviceWidth / (double) captureSetting.height;
          int heightOfPreview = (int) ((double)captureSetting.width * scaleFactor);
          int emptySpace = deviceHeight + navBarHeight - heightOfPreview - statusBarHeight - ribbonHeight;
          int offsetfromTop = emptySpace / 2;
          scaledY = offsetfromTop + (mouseEventY * heightOfPreview) / captureSetting.width;
        } else if (currentDeviceRotationCode == Surface.ROTATION_90 || currentDeviceRotationCode == Surface.ROTATION_270) {
          int viewHeight = deviceHeight - ribbonHeight - statusBarHeight;
          scaledY = (mouseEventY * viewHeight) / captureSetting.height;
          double scaleFactor = (double) (viewHeight) / (double) captureSetting.height;
          int widthOfPreview = (int) ((double)captureSetting.width * scaleFactor);
          int emptySpace = deviceWidth + navBarHeight - widthOfPreview;
          int offsetFromLeft = emptySpace / 2;
          scaledX = offsetFromLeft + (mouseEventX * widthOfPreview) / captureSetting.width;
        }

        mSprtAnnotationDrawingView.onAnnotationMouseEvent(mouseEventType, scaledX, scaledY, annotationId);
      } else {
        // With annotation off, only a "clicked" event does anything: it triggers autofocus, and
        // any other event type is ignored.
        JSONObject mouseEventData = mouseEventCmdRequest.getJSONObject("mouse_event");
        String mouseEventType = mouseEventData.getString("type");
        if(mouseEventType.equalsIgnoreCase("clicked")) {
            mCameraCapturer.handleAutoFocus();
        }
      }
    } catch(Exception ex) {
      // A missing JSON key or an unready capturer ends handling here without drawing.
      Log.e(LOGTAG, ex.getMessage());
    }
  }

  /**
   * A device with neither a permanent menu key nor a back key is treated as having an on-screen
   * navigation bar. Its size comes from a system dimen chosen by orientation and by tablet or
   * phone, and it is 0 when there is no such bar or the resource is missing.
   */
  public int getNavBarHeight(Context c) {
    int result = 0;
    boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

    if(!hasMenuKey && !hasBackKey) {
      //The device has a navigation bar
      Resources resources = c.getResources();
      int orientation = resources.getConfiguration().orientation;
      int resourceId;
      if (isTablet(c)) {
        resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
      } else {
        resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
      }
      if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId);
      }
    }
    return result;
  }
  /**
   * Counts the large and xlarge screen-size classes as tablets.
   */
  private boolean isTablet(Context c) {
    return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Saves the user's auto-rotate setting and forces it on. onDestroy writes the saved value back.
   * If the read fails, the setting is left unchanged and mRotation stays -1, so nothing is
   * written back.
   */
  private void setDeviceRotationState(boolean enable){
    try {
      if (enable) {
        mRotation = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        Settings.System.putInt(getActivity().getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,1);
      } else if (mRotation != -1) {
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,mRotation);
      }
    } catch (Settings.SettingNotFoundException snfe) {
      Log.e(LOGTAG, snfe.getMessage());
    }
  }

  /**
   * Despite the name, this is a setter; onDestroy reads the flag.
   */
  public void isNetworkDisconnected(boolean flag) {
          mNetworkDisconnect = flag;
  }

  /**
   * Thickness thin, medium and thick map to 4, 8 and 12, and unknown words give 4. Color words map
   * to the Color constants, and unknown words give red. A missing shape means freeform, but a
   * missing thickness or color key throws, so nothing is applied.
   */
  public void handleAnnotationChangeCommand(JSONObject annotationParamsPayload) {
    try {
      Log.d(LOGTAG, annotationParamsPayload.toString());
      JSONObject payload = annotationParamsPayload.getJSONObject("payload");
      String strThickness = payload.getString("thickness");
      int thickness = 4;
      if(strThickness.equals("thin")) {
        thickness = 4;
      } else if(strThickness.equals("medium")) {
        thickness = 8;
      } else if(strThickness.equals("thick")) {
        thickness = 12;
      }
      String colorString = payload.getString("color");
      int colorValue = Color.RED;
      if(colorString.equals("red")) {
        colorValue = Color.RED;
      } else if(colorString.equals("green")) {
        colorValue = Color.GREEN;
      } else if(colorString.equals("blue")) {
        colorValue = Color.BLUE;
      } else if(colorString.equals("yellow")) {
        colorValue = Color.YELLOW;
      } else if(colorString.equals("black")) {
        colorValue = Color.BLACK;
      }
      String shapeType = "freeform";
      if(payload.has("shape")) {
           shapeType = payload.getString("shape");
      }

      mSprtAnnotationDrawingView.setShapeType(shapeType);
      mSprtAnnotationDrawingView.changeStrokeThicknessAndColor(colorValue, thickness);
    } catch(Exception ex) {
      Log.e(LOGTAG, ex.getMessage());
    }
  }

  /**
   * Removes the drawing that matches the given id.
   */
  public void undoAnnotation(String id) {
    if(mSprtAnnotationDrawingView != null) {
      mSprtAnnotationDrawingView.undo(id);
    }
  }
}
