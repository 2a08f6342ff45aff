/*
 * Runs the app once and asserts nothing. It starts MarketServer and opens MainActivity with a
 * launcher intent, or with a view intent when the link property is set. It then runs the main
 * looper until the list or the detail has loaded, and dumps the visible texts and a PNG of the
 * window.
 */
package tr.com.pririza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Launch [-Dlink=https://pririza.com.tr/urun/3]` opens the app on
 * the market stand-in, prints the screen's texts and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class Launch {

  @Test
  public void launch() throws Exception {
    MarketServer.start();
    String link = System.getProperty("link");
    // An empty link property is treated like a missing one.
    Intent intent =
        link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Until the list or the detail has its answer, then a little longer for images and promos.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean ready = activity.detailMode ? activity.detailData != null : activity.page > 1;
      if (ready && i > 20) break;
      Thread.sleep(50);
    }
    print(activity.getWindow().getDecorView());
    View screen = activity.getWindow().getDecorView();
    // The window's size comes from the qualifier: 360 × 800 dp at xhdpi's density of 2 gives a 720
    // × 1600 px bitmap.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("target/launch.png");
  }

  /**
   * Walks the views depth-first and prints each non-empty TextView, including buttons and edit
   * fields. An invisible view is skipped together with everything under it.
   */
  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
