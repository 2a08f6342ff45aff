package tr.com.pririza.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import market.MarketServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the app on the market stand-in, driven through the views on its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void server() throws Exception {
    MarketServer.start();
    // The daily update check would open its dialog in every test; the update tests clear this.
    preferences().edit().putLong("update_checked", System.currentTimeMillis()).commit();
  }

  static SharedPreferences preferences() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("pririza-comparison-v1", Context.MODE_PRIVATE);
  }

  MainActivity open(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    return activity;
  }

  MainActivity open() {
    open(new Intent(Intent.ACTION_MAIN));
    until(() -> activity.page > 1);
    return activity;
  }

  /** Runs the main looper, while answers arrive from the background, until the condition holds. */
  static void until(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  /** Runs the main looper for a second, so that answers which are to be dropped have arrived. */
  static void settle() {
    long end = System.currentTimeMillis() + 1000;
    until(() -> System.currentTimeMillis() > end);
  }

  /** The first visible view whose text or description is the given one, or holds it (exact false). */
  static View find(View view, String text, boolean exact) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (text.equals(view.getContentDescription())) return view;
    if (view instanceof TextView) {
      String shown = ((TextView) view).getText().toString();
      if (exact ? shown.equals(text) : shown.contains(text)) return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text, exact);
        if (found != null) return found;
      }
    }
    return null;
  }

  boolean shows(String text) {
    return find(activity.getWindow().getDecorView(), text, false) != null;
  }

  static void click(View root, String text) {
    View view = find(root, text, true);
    assertNotNull(text, view);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void click(String text) {
    click(activity.getWindow().getDecorView(), text);
  }

  /** Submits a search as the keyboard's search key does; waits for the answer. */
  void search(String words) {
    activity.search.setText(words);
    activity.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    until(() -> activity.page > 1 || shows("Tekrar dene"));
  }

  /** Waits for the detail of that product. */
  void detail(int id) {
    until(() -> activity.detailData != null && activity.detailData.has("product")
        && activity.detailData.optJSONObject("product").optInt("id") == id);
  }

  static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }
}
