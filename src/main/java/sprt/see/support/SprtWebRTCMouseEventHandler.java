package sprt.see.support;

/**
 * Keeps the size and top offset of the preview view, as the camera fragment measured them.
 */
public class SprtWebRTCMouseEventHandler {
  private static int sViewWidth;
  private static int sViewHeight;
  private static int sViewOffsetTop;

  public static void setViewModelData(int width, int height, int offsetTop) {
    sViewWidth      = width;
    sViewHeight     = height;
    sViewOffsetTop  = offsetTop;
  }
}
