// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

  public interface PublisherListener {
    void onStreamCreated(PublisherKit publisher, Stream stream);

    void onStreamDestroyed(PublisherKit publisher, Stream stream);

    void onError(PublisherKit publisher, OpentokError exception);
  }

  public enum PublisherKitVideoType {
    PublisherKitVideoTypeCamera,
    PublisherKitVideoTypeScreen
  }

  private final BaseVideoRenderer renderer;
  private PublisherListener listener;
  private boolean publishAudio = true;
  private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
  private BaseVideoCapturer capturer;
  private int frameCount;
  private byte[] lastFrame;
  private int lastWidth;
  private int lastHeight;

  protected PublisherKit(Context context, String name) {
    renderer = new BaseVideoRenderer(context);
  }

  public void setPublisherListener(PublisherListener listener) {
    this.listener = listener;
  }

  public void setPublishAudio(boolean publishAudio) {
    this.publishAudio = publishAudio;
  }

  public boolean getPublishAudio() {
    return publishAudio;
  }

  public void setPublisherVideoType(PublisherKitVideoType type) {
    videoType = type;
  }

  public PublisherKitVideoType getPublisherVideoType() {
    return videoType;
  }

  public void setCapturer(BaseVideoCapturer capturer) {
    this.capturer = capturer;
    capturer.publisher = this;
  }

  public BaseVideoCapturer getCapturer() {
    return capturer;
  }

  /**
   * Ignored here; the OpenTok SDK hands the style to the publisher's video renderer.
   */
  public void setStyle(String key, String value) {
  }

  public View getView() {
    return renderer.getView();
  }

  public BaseVideoRenderer getRenderer() {
    return renderer;
  }

  /**
   * Frames are only counted and the last one kept, never encoded or sent anywhere as the SDK does.
   */
  synchronized void takeFrame(byte[] data, int width, int height) {
    frameCount++;
    lastFrame = data;
    lastWidth = width;
    lastHeight = height;
  }

  /** Frames the capturer handed over so far (the stand-in keeps them for tests). */
  public synchronized int getFrameCount() {
    return frameCount;
  }

  public synchronized byte[] getLastFrame() {
    return lastFrame;
  }
}
