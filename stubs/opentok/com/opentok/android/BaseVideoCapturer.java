// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

public abstract class BaseVideoCapturer {
  public static final int NV21 = 1;

  /** Set by PublisherKit.setCapturer: where provided frames go. */
  PublisherKit publisher;

  public static class CaptureSettings {
    public int width;
    public int height;
    public int fps;
    public int format;
    public int expectedDelay;
  }

  public abstract void init();

  public abstract int startCapture();

  public abstract int stopCapture();

  public abstract void destroy();

  public abstract boolean isCaptureStarted();

  public abstract CaptureSettings getCaptureSettings();

  public abstract void onPause();

  public abstract void onResume();

  /** Hands one frame to the publisher that holds this capturer. */
  public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirror) {
    if (publisher != null) {
      publisher.takeFrame(data, width, height);
    }
  }
}
