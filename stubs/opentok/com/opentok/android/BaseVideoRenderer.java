// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

import android.content.Context;
import android.view.View;

/** The publisher's renderer: a plain View (nothing is drawn). */
public class BaseVideoRenderer {
  private final View view;

  BaseVideoRenderer(Context context) {
    view = new View(context);
  }

  public View getView() {
    return view;
  }
}
