/*
 * Draws a line chart of the "price" field of each JSON object in the array. The constructor scans
 * all points once for the lowest and highest price and builds the accessibility description from
 * them. onDraw reuses those bounds to draw four grid lines and the price line inside a padded
 * area.
 */
package tr.com.pririza.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;

/** Small retained-mode chart drawn without a large charting dependency. */
final class PriceHistoryView extends View {
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final JSONArray points;
  final float density;
  double low = Double.MAX_VALUE;
  double high = 0;

  PriceHistoryView(Context context, JSONArray points) {
    super(context);
    this.points = points;
    density = getResources().getDisplayMetrics().density;
    for (int i = 0; i < this.points.length(); i++) {
      double price = this.points.optJSONObject(i).optDouble("price");
      low = Math.min(low, price);
      high = Math.max(high, price);
    }
    setContentDescription(
        points.length()
            + " günlük kayıt. En düşük fiyat "
            + low
            + " TL, en yüksek fiyat "
            + high
            + " TL.");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float left = 22 * density;
    float width = getWidth() - left * 2;
    float top = left;
    float height = getHeight() - left * 2;
    paint.setColor(0xfff0e6ed);
    paint.setStrokeWidth(density);
    for (int i = 0; i < 4; i++) {
      float y = top + height * i / 3;
      canvas.drawLine(left, y, left + width, y, paint);
    }
    paint.setColor(MainActivity.PINK);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3 * density);
    Path path = new Path();
    for (int i = 0; i < points.length(); i++) {
      // Points are spaced evenly, and with a single point the divisor is clamped to 1 so it sits
      // at left. For example, 5 points on width 300 land at left + 0, 75, 150, 225 and 300.
      float x = left + (width * i / Math.max(1, points.length() - 1));
      double price = points.optJSONObject(i).optDouble("price");
      // The price is scaled into low..high and flipped because canvas y grows downward. A range
      // under 1 is treated as 1, so equal prices all plot on the bottom line.
      float y = top + height - ((float) ((price - low) / Math.max(1, high - low)) * height);
      if (i == 0) path.moveTo(x, y);
      else path.lineTo(x, y);
    }
    canvas.drawPath(path, paint);
    paint.setStyle(Paint.Style.FILL);
  }
}
