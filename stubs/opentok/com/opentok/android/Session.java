// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** connect and disconnect report on the main thread afterwards, as the SDK's callbacks arrive. */
public class Session {

  public interface SessionListener {
    void onConnected(Session session);

    void onDisconnected(Session session);

    void onStreamReceived(Session session, Stream stream);

    void onStreamDropped(Session session, Stream stream);

    void onError(Session session, OpentokError exception);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final String apiKey;
  private final String sessionId;
  private String token;
  private SessionListener listener;

  public Session(Context context, String apiKey, String sessionId) {
    this.apiKey = apiKey;
    this.sessionId = sessionId;
  }

  public void setSessionListener(SessionListener listener) {
    this.listener = listener;
  }

  public void connect(String token) {
    this.token = token;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onConnected(Session.this);
        }
      }
    });
  }

  /** Starts the publisher's capturer; its frames go to the publisher. */
  public void publish(PublisherKit publisher) {
    BaseVideoCapturer capturer = publisher.getCapturer();
    if (capturer != null) {
      capturer.init();
      capturer.startCapture();
    }
  }

  public void disconnect() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onDisconnected(Session.this);
        }
      }
    });
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getToken() {
    return token;
  }
}
