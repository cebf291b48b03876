/*
 * Turns remote pressed, dragged and released events into Mark objects kept in drawing order, and
 * onDraw strokes each mark's path with its own paint. The current shape, color and thickness are
 * read at each press, so changing them affects only marks started afterwards.
 */
package sprt.see.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Overlay on the camera preview that draws the remote agent's annotation marks. Each mark is built
 * from one pressed/dragged/released sequence and keeps the annotation id it came with.
 */
public class SprtAnnotationDrawingView extends View {

  static class Mark {
    final String annotationId;
    final String shapeType;
    final Paint paint;
    final Path path = new Path();
    final float startX, startY;
    float endX, endY;

    Mark(String annotationId, String shapeType, Paint paint, float x, float y) {
      this.annotationId = annotationId;
      this.shapeType    = shapeType;
      this.paint        = paint;
      startX = endX = x;
      startY = endY = y;
      path.moveTo(x, y);
    }

    /** Freeform follows every point; the other shapes are rebuilt from the start to this point. */
    void extendTo(float x, float y) {
      endX = x;
      endY = y;
      if ("line".equals(shapeType)) {
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(x, y);
      } else if ("rectangle".equals(shapeType)) {
        path.reset();
        // min and max put the corners in order, so a drag up or to the left still gives a valid
        // rect. For example, start (50,80) to (10,20) gives left 10, top 20, right 50, bottom 80.
        path.addRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), Path.Direction.CW);
      } else if ("circle".equals(shapeType)) {
        path.reset();
        // The circle stays centred on the press point, with the distance to the current point as
        // its radius. For example, dragging from (0,0) to (3,4) gives radius 5.
        float radius = (float) Math.hypot(x - startX, y - startY);
        path.addCircle(startX, startY, radius, Path.Direction.CW);
      } else {
        path.lineTo(x, y);
      }
    }
  }

  /**
   * Marks are kept in paint order, so later marks are drawn over earlier ones.
   */
  final List<Mark> mMarks = new ArrayList<>();
  private Mark mCurrentMark;
  private String mShapeType = "freeform";
  private int mColor        = Color.RED;
  private int mThickness    = 4;

  public SprtAnnotationDrawingView(Context context) {
    super(context);
  }

  public SprtAnnotationDrawingView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void onAnnotationMouseEvent(String type, int x, int y, String annotationId) {
    if ("pressed".equals(type)) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(mColor);
      paint.setStrokeWidth(mThickness);
      // Each mark owns its own Paint, so a later changeStrokeThicknessAndColor does not restyle
      // marks already drawn.
      mCurrentMark = new Mark(annotationId, mShapeType, paint, x, y);
      mMarks.add(mCurrentMark);
    } else if ("dragged".equals(type) && mCurrentMark != null) {
      mCurrentMark.extendTo(x, y);
    } else if ("released".equals(type) && mCurrentMark != null) {
      mCurrentMark.extendTo(x, y);
      mCurrentMark = null;
    }
    invalidate();
  }

  public void setShapeType(String shapeType) {
    if ("line".equals(shapeType) || "rectangle".equals(shapeType) || "circle".equals(shapeType)) {
      mShapeType = shapeType;
    } else {
      // Any other value, including null, falls back to freeform.
      mShapeType = "freeform";
    }
  }

  public void changeStrokeThicknessAndColor(int color, int thickness) {
    mColor      = color;
    mThickness  = thickness;
  }

  public void undo(String annotationId) {
    Iterator<Mark> iterator = mMarks.iterator();
    while (iterator.hasNext()) {
      Mark mark = iterator.next();
      // Every mark with the given id is removed, not just the newest. A null id removes nothing.
      // If the open mark is removed, its later drags are ignored.
      if (annotationId != null && annotationId.equals(mark.annotationId)) {
        if (mark == mCurrentMark) {
          mCurrentMark = null;
        }
        // Removing through the iterator allows deletion in the middle of the loop without a
        // ConcurrentModificationException.
        iterator.remove();
      }
    }
    invalidate();
  }

  public void clearDrawing() {
    mMarks.clear();
    mCurrentMark = null;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Mark mark : mMarks) {
      canvas.drawPath(mark.path, mark.paint);
    }
  }
}
