// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

public class SubscriberKit {

  public interface VideoListener {
    void onVideoDataReceived(SubscriberKit subscriber);

    void onVideoDisabled(SubscriberKit subscriber, String reason);

    void onVideoEnabled(SubscriberKit subscriber, String reason);

    void onVideoDisableWarning(SubscriberKit subscriber);

    void onVideoDisableWarningLifted(SubscriberKit subscriber);
  }
}
