/*
 * Builds each icon once, in the constructor, as a Path in a 24 by 24 unit grid. Draw scales that
 * grid evenly to the smaller side of the bounds and centres it. The 2-unit stroke width scales
 * with the icon. The colour is fixed when the icon is built, while alpha and colour filters pass
 * straight to the paint.
 */
package tr.com.pririza.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Line icons drawn in code on a 24-unit grid, so the app ships no icon images. */
final class Icons {
  private Icons() {}

  /** One named icon stroked in one colour and scaled to its bounds; unknown names draw package. */
  static final class Symbol extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    Symbol(String name, int color) {
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      // In grid units, since draw scales the canvas: at 48 px bounds, the line is 4 px wide.
      paint.setStrokeWidth(2);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      switch (name) {
        case "search":
          // A lens of radius 6 around (10, 10), with a handle running from its edge toward the
          // corner.
          path.addCircle(10, 10, 6, Path.Direction.CW);
          poly(14.5f, 14.5f, 20, 20);
          break;
        case "home":
          poly(3, 11, 12, 3, 21, 11);
          poly(5, 9, 5, 20, 19, 20, 19, 9);
          break;
        case "grid":
          for (int x : new int[] {4, 13}) {
            // Four 7-unit squares at 4 and 13 on each axis, leaving a 2-unit gap between them.
            for (int y : new int[] {4, 13}) path.addRect(x, y, x + 7, y + 7, Path.Direction.CW);
          }
          break;
        case "list":
          for (int y : new int[] {6, 12, 18}) {
            poly(9, y, 20, y);
            // A 1-unit line with round caps, which shows as a dot bullet in front of each row.
            poly(4, y, 5, y);
          }
          break;
        case "store":
          poly(3, 9, 5, 4, 19, 4, 21, 9, 3, 9);
          poly(5, 9, 5, 20, 19, 20, 19, 9);
          poly(10, 20, 10, 14, 14, 14, 14, 20);
          break;
        case "refresh":
          // The arc starts at -60° and sweeps 300°, leaving a 60° gap at the upper right; the
          // arrowhead sits next to that gap.
          path.addArc(new RectF(4, 4, 20, 20), -60, 300);
          poly(16, 1.5f, 16, 5, 19.5f, 5);
          break;
        case "check":
          poly(4, 12, 10, 18, 20, 6);
          break;
        case "plus":
          poly(12, 4, 12, 20);
          poly(4, 12, 20, 12);
          break;
        case "back":
          poly(15, 4, 7, 12, 15, 20);
          break;
        case "share":
          path.addCircle(18, 5, 2.5f, Path.Direction.CW);
          path.addCircle(6, 12, 2.5f, Path.Direction.CW);
          path.addCircle(18, 19, 2.5f, Path.Direction.CW);
          poly(8.2f, 10.9f, 15.8f, 6.1f);
          poly(8.2f, 13.1f, 15.8f, 17.9f);
          break;
        case "bell":
          path.moveTo(6, 17);
          path.lineTo(6, 11);
          // Going from (6, 11), the arc sweeps the top half of the circle to (18, 11), forming the
          // bell's dome.
          path.arcTo(new RectF(6, 5, 18, 17), 180, 180);
          path.lineTo(18, 17);
          poly(4, 17, 20, 17);
          poly(10, 20, 14, 20);
          break;
        default:
          // An outline closed back at its first point, with the two lines below forming the top
          // edges and the centre seam of a box.
          poly(3, 7, 12, 3, 21, 7, 21, 17, 12, 21, 3, 17, 3, 7);
          poly(3, 7, 12, 11, 21, 7);
          poly(12, 11, 12, 21);
      }
    }

    /** Adds an open line through the given x, y pairs. */
    private void poly(float... points) {
      path.moveTo(points[0], points[1]);
      // Steps through the coordinates two at a time.
      for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // For example, 48 by 32 bounds give a scale of 32 / 24 ≈ 1.33, and the 32-px square is
      // centred, starting 8 px in from the left.
      float scale = Math.min(bounds.width(), bounds.height()) / 24f;
      canvas.save();
      canvas.translate(bounds.exactCenterX() - 12 * scale, bounds.exactCenterY() - 12 * scale);
      canvas.scale(scale, scale);
      canvas.drawPath(path, paint);
      canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      // Translucent, because the strokes cover only part of the bounds.
      return PixelFormat.TRANSLUCENT;
    }
  }
}
