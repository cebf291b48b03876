/*
 * Implements the OpenTok capturer on the old Camera API. startCapture opens the camera, sets NV21,
 * sends the preview to an offscreen texture and registers this class as the preview callback. Each
 * frame then goes to provideByteArrayFrame with rotation and front-camera mirroring applied. Pause
 * and annotation share one frozen state: entering it keeps the latest frame as raw bytes and as a
 * JPEG, and leaving it clears both. setAnnotationUploadFileName uploads that JPEG.
 */
package sprt.see.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.widget.ImageView;

import com.opentok.android.BaseVideoCapturer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Feeds the publisher with the device camera's preview frames (NV21). While paused or annotating,
 * the last frame is frozen: it is shown in the paused image view and sent instead of live frames.
 */
public class SprtOpenTokCameraCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {
  private static final String LOGTAG        = "SprtOpenTokCamCapturer";
  private static final int FPS              = 30;
  private static final String SESSION_MANAGER_CLASS = "com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager";

  private final Activity mActivity;
  /**
   * May be null; freezing and unfreezing then leave out the image update.
   */
  private final ImageView mPausedImageView;
  private final Handler mHandler;
  private Camera mCamera;
  private int mCameraId                     = -1;
  /**
   * Filled for the opened camera; its facing and orientation drive frame rotation and mirroring.
   */
  private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
  private SurfaceTexture mSurfaceTexture;
  private int mPreviewWidth;
  private int mPreviewHeight;
  private boolean mIsCaptureStarted         = false;
  private boolean mIsAppInBackground        = false;
  private boolean mIsPaused                 = false;
  private boolean mIsAnnotationOn           = false;
  /**
   * mLastFrame holds the newest preview buffer so a freeze that starts between frames still has an
   * image. mFrozenFrame is the buffer sent while frozen, and mFrozenJpeg is its JPEG.
   */
  private byte[] mLastFrame;
  private byte[] mFrozenFrame;
  private byte[] mFrozenJpeg;

  public SprtOpenTokCameraCapturer(Activity activity, ImageView pausedImageView, Handler handler) {
    mActivity         = activity;
    mPausedImageView  = pausedImageView;
    mHandler          = handler;
  }

  /**
   * Opens the first back camera, else camera 0. When none opens, the fragment's handler gets
   * MSG_CAMERA_NOT_AVAILABLE.
   */
  private boolean openCamera() {
    // A camera that is already open is reused as is, without setting its parameters again.
    if (mCamera != null) {
      return true;
    }
    int count = Camera.getNumberOfCameras();
    if (count > 0) {
      int cameraId = 0;
      // The loop stops at the first back camera. With none, cameraId stays 0; for example, a
      // device with only a front camera opens camera 0.
      for (int i = 0; i < count; i++) {
        Camera.getCameraInfo(i, mCameraInfo);
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          cameraId = i;
          break;
        }
      }
      try {
        // The info is read again for the chosen id, because when no back camera was found the loop
        // leaves mCameraInfo holding the last camera it inspected.
        Camera.getCameraInfo(cameraId, mCameraInfo);
        mCamera   = Camera.open(cameraId);
        mCameraId = cameraId;
      } catch (RuntimeException ex) {
        Log.e(LOGTAG, "Camera.open failed: " + ex.getMessage());
        // When the camera can't be connected, mCamera stays null and the code falls through to the
        // not-available message.
        mCamera = null;
      }
    }
    // Also reached when the device reports zero cameras.
    if (mCamera == null) {
      mHandler.sendEmptyMessage(SprtOpenTokCameraFragment.MSG_CAMERA_NOT_AVAILABLE);
      return false;
    }
    Camera.Parameters parameters = mCamera.getParameters();
    parameters.setPreviewFormat(ImageFormat.NV21);
    mCamera.setParameters(parameters);
    // The size is read back after setParameters, so the capture settings use the preview size the
    // camera actually runs with.
    Camera.Size size  = mCamera.getParameters().getPreviewSize();
    mPreviewWidth     = size.width;
    mPreviewHeight    = size.height;
    return true;
  }

  /** The camera opens in startCapture, so a missing camera is reported once per start. */
  @Override
  public void init() {
  }

  @Override
  public int startCapture() {
    // A second start while already running reports success and does not reopen the camera.
    if (mIsCaptureStarted) {
      return 0;
    }
    // Returning -1 reports the failed start to the capturer's host.
    if (!openCamera()) {
      return -1;
    }
    try {
      // A preview needs a target on real devices; an unseen texture serves.
      if (mSurfaceTexture == null) {
        mSurfaceTexture = new SurfaceTexture(0);
      }
      // If setPreviewTexture fails, the error is logged and the preview is still started.
      mCamera.setPreviewTexture(mSurfaceTexture);
    } catch (Exception ex) {
      Log.e(LOGTAG, "setPreviewTexture: " + ex.getMessage());
    }
    // The callback is set before startPreview, so the first frames reach onPreviewFrame.
    mCamera.setPreviewCallback(this);
    mCamera.startPreview();
    mIsCaptureStarted = true;
    return 0;
  }

  @Override
  public int stopCapture() {
    if (mCamera != null) {
      // The callback is cleared before stopping and releasing, so no frame is delivered for a
      // released camera.
      mCamera.setPreviewCallback(null);
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
    mIsCaptureStarted = false;
    return 0;
  }

  @Override
  public void destroy() {
    stopCapture();
    // The texture outlives stopCapture so a later start can reuse it; only destroy releases it.
    if (mSurfaceTexture != null) {
      mSurfaceTexture.release();
      mSurfaceTexture = null;
    }
  }

  @Override
  public boolean isCaptureStarted() {
    return mIsCaptureStarted;
  }

  @Override
  public CaptureSettings getCaptureSettings() {
    CaptureSettings settings  = new CaptureSettings();
    // Width and height stay 0 until a camera has opened, because openCamera is what sets them.
    settings.width            = mPreviewWidth;
    settings.height           = mPreviewHeight;
    settings.fps              = FPS;
    settings.format           = NV21;
    settings.expectedDelay    = 0;
    return settings;
  }

  @Override
  public void onPause() {
    stopCapture();
  }

  @Override
  public void onResume() {
    startCapture();
  }

  public void setAppInBackGround(boolean inBackground) {
    mIsAppInBackground = inBackground;
  }

  /** The display rotation: Surface.ROTATION_0, _90, _180 or _270. */
  public int getCurrentDeviceRotation() {
    return mActivity.getWindowManager().getDefaultDisplay().getRotation();
  }

  private int getFrameRotation() {
    int degrees = 0;
    switch (getCurrentDeviceRotation()) {
      case Surface.ROTATION_90:   degrees = 90;  break;
      case Surface.ROTATION_180:  degrees = 180; break;
      case Surface.ROTATION_270:  degrees = 270; break;
    }
    // For example, with camera orientation 90 and display ROTATION_90, the back camera gives
    // (90-90+360)%360=0 and the front camera gives (90+90)%360=180.
    if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (mCameraInfo.orientation + degrees) % 360;
    }
    return (mCameraInfo.orientation - degrees + 360) % 360;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Frames that arrive in the background are dropped and are not kept as the last frame either.
    if (data == null || mIsAppInBackground) {
      return;
    }
    // The frame is stored before the freeze check, so a later freeze starts from the newest frame.
    mLastFrame = data;
    byte[] frame = data;
    if (mIsPaused || mIsAnnotationOn) {
      // If the freeze began before any frame existed, the first frame that arrives afterwards
      // becomes the frozen one.
      if (mFrozenFrame == null) {
        freezeFrame(data);
      }
      // While frozen, every callback resends the same buffer, so the remote side sees a still
      // image at the camera's frame rate.
      frame = mFrozenFrame;
    }
    // The front camera's frames are mirrored.
    boolean mirror = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    provideByteArrayFrame(frame, NV21, mPreviewWidth, mPreviewHeight, getFrameRotation(), mirror);
  }

  /** Keeps the frame and shows it, via YuvImage to JPEG to Bitmap, in the paused image view. */
  private void freezeFrame(byte[] frame) {
    mFrozenFrame = frame;
    YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, mPreviewWidth, mPreviewHeight, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The whole frame is compressed at quality 100.
    yuvImage.compressToJpeg(new Rect(0, 0, mPreviewWidth, mPreviewHeight), 100, out);
    mFrozenJpeg = out.toByteArray();
    Bitmap bitmap = BitmapFactory.decodeByteArray(mFrozenJpeg, 0, mFrozenJpeg.length);
    if (mPausedImageView != null) {
      mPausedImageView.setImageBitmap(bitmap);
    }
  }

  private void setFrozen(boolean wasFrozen) {
    // Only an off-to-on change freezes a new frame. For example, pause on freezes; then annotation
    // on keeps that same frame; then pause off clears annotation as well and unfreezes.
    boolean frozen = mIsPaused || mIsAnnotationOn;
    if (frozen && !wasFrozen) {
      mFrozenFrame  = null;
      mFrozenJpeg   = null;
      if (mLastFrame != null) {
        freezeFrame(mLastFrame);
      }
    } else if (!frozen) {
      mFrozenFrame  = null;
      mFrozenJpeg   = null;
      if (mPausedImageView != null) {
        mPausedImageView.setImageDrawable(null);
      }
    }
  }

  public void handlePause(boolean pauseState) {
    boolean wasFrozen = mIsPaused || mIsAnnotationOn;
    mIsPaused = pauseState;
    // Pause off ends the freeze, annotation or not, as the fragment hides the paused image.
    mIsAnnotationOn = mIsAnnotationOn && pauseState;
    setFrozen(wasFrozen);
  }

  public void setAnnotationState(boolean annotationState) {
    boolean wasFrozen = mIsPaused || mIsAnnotationOn;
    // Turning annotation off while still paused keeps the freeze, because frozen stays true.
    mIsAnnotationOn = annotationState;
    setFrozen(wasFrozen);
  }

  public void toggleFlashLight(boolean state) {
    if (mCamera == null) {
      return;
    }
    Camera.Parameters parameters = mCamera.getParameters();
    // A true state switches on torch mode; false turns the flash off.
    parameters.setFlashMode(state ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    mCamera.setParameters(parameters);
  }

  public void handleAutoFocus() {
    if (mCamera == null) {
      return;
    }
    try {
      // autoFocus can throw a RuntimeException, for example when the preview is not running, hence
      // the catch. The focus result is only logged.
      mCamera.autoFocus(new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
          Log.d(LOGTAG, "onAutoFocus: " + success);
        }
      });
    } catch (RuntimeException ex) {
      Log.e(LOGTAG, "autoFocus: " + ex.getMessage());
    }
  }

  /**
   * Saves the frozen frame as a JPEG in the cache dir and uploads it through the session side (by
   * reflection). The upload task deletes the file afterwards.
   */
  public void setAnnotationUploadFileName(String name) {
    // Nothing is saved unless a freeze has produced a JPEG since the last unfreeze.
    if (mFrozenJpeg == null) {
      return;
    }
    try {
      File file = new File(mActivity.getCacheDir(), name + ".jpg");
      FileOutputStream out = new FileOutputStream(file);
      out.write(mFrozenJpeg);
      // The stream is closed before the upload is requested, so the whole JPEG is on disk when the
      // session manager reads it.
      out.close();
      Class<?> clazz  = Class.forName(SESSION_MANAGER_CLASS);
      Object manager  = clazz.getMethod("getInstance").invoke(null);
      // The absolute path and the name go to the session manager's uploadAnnotationImage. A
      // missing class or method is logged by the catch below.
      clazz.getMethod("uploadAnnotationImage", Activity.class, String.class, String.class)
          .invoke(manager, mActivity, file.getAbsolutePath(), name);
    } catch (Exception ex) {
      Log.e(LOGTAG, "setAnnotationUploadFileName: " + ex);
    }
  }
}
