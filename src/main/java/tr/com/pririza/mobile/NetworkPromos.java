/*
 * A promo card, hidden until a load succeeds, that shows one promo of the stored city at a time.
 * Start loads if needed and runs the next runnable on a main-thread Handler, which moves the index
 * on every six seconds until stop. The city id comes from the promo_city preference, 0 when none
 * is stored, and the server's answer names the city that is shown. The city chip lists the
 * server's cities plus a location choice; choosing stores the id and loads again. A tap opens the
 * product of the promo now shown.
 */
package tr.com.pririza.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The promo card at the top of list screens: the chosen city's promos, one at a time, moving on
 * every few seconds while started. A tap opens the promo's product; the city chip changes the city.
 */
final class NetworkPromos {
  final MainActivity activity;
  final LinearLayout view;
  final Handler handler = new Handler(Looper.getMainLooper());
  final TextView city, title, text, position;
  /**
   * Both start empty, so draw and cityDialog work before the first load.
   */
  JSONArray promos = new JSONArray(), cities = new JSONArray();
  /**
   * The promo now shown; the click listener reads it too.
   */
  int index;
  /** Set while a load is wanted or done; a failed load clears it so the next start tries again. */
  boolean loaded;
  final Runnable next =
      new Runnable() {
        @Override
        public void run() {
          draw(index + 1);
          // Reposts itself, so the chain keeps going until stop removes it.
          handler.postDelayed(this, 6000);
        }
      };

  NetworkPromos(MainActivity activity) {
    this.activity = activity;
    view = activity.column();
    activity.padded(view, 16);
    activity.rounded(view, 0xfffff4f7, 18, 0xffffd6e4);
    LinearLayout top = activity.row();
    TextView eyebrow = activity.text("KAMPANYALAR", 10, MainActivity.PINK, true);
    // Weight 1 takes the free width, which pushes the city chip to the end of the row.
    top.addView(eyebrow, new LinearLayout.LayoutParams(0, -2, 1));
    city = activity.chip("İl seç ▾", false, this::cityDialog);
    top.addView(city);
    view.addView(top);
    title = activity.text("", 16, MainActivity.INK, true);
    text = activity.text("", 13, MainActivity.MUTED, false);
    position = activity.text("", 10, MainActivity.MUTED, false);
    view.addView(title);
    view.addView(text);
    view.addView(position);
    view.setFocusable(true);
    view.setOnClickListener(
        card -> {
          JSONObject promo = promos.optJSONObject(index);
          if (promo != null) activity.openDetail(promo.optInt("product_id"));
        });
    view.setVisibility(View.GONE);
  }

  /** Loads once, then moves to the next promo every six seconds until stop. */
  void start() {
    if (!loaded) load();
    // Removing first stops repeated start calls from running two chains at once, which would
    // double the speed.
    handler.removeCallbacks(next);
    handler.postDelayed(next, 6000);
  }

  void stop() {
    handler.removeCallbacks(next);
  }

  void load() {
    // Set before the request, so another start during the load does not send a second one.
    loaded = true;
    activity.repository.get(
        "action=promos&city=" + activity.preferences.getInt("promo_city", 0),
        (json, cached) -> {
          JSONObject chosen = json.optJSONObject("city");
          if (chosen == null) {
            // An answer without a city counts as a failure, so the next start loads again.
            loaded = false;
            return;
          }
          cities = json.optJSONArray("cities");
          promos = json.optJSONArray("promos");
          city.setText(chosen.optString("name") + " ▾");
          city.setContentDescription(
              activity.getString(R.string.city_description, chosen.optString("name")));
          view.setVisibility(View.VISIBLE);
          // Each load, including one after a city change, starts again from the first promo.
          draw(0);
        });
  }

  void draw(int target) {
    // With no promos, a notice is shown and index stays unchanged.
    if (promos.length() == 0) {
      title.setText("Bu ilde şu anda kampanya yok.");
      text.setText("");
      position.setText("");
      return;
    }
    // Wraps around: with 3 promos, moving on from index 2 calls draw(3) and shows index 0.
    index = target % promos.length();
    JSONObject promo = promos.optJSONObject(index);
    title.setText(promo.optString("title"));
    text.setText(promo.optString("text"));
    position.setText(activity.getString(R.string.promo_position, index + 1, promos.length()));
    view.setContentDescription(
        activity.getString(R.string.promo_description, promo.optString("title")));
  }

  void cityDialog() {
    // Item 0 is the location choice, so city i sits at item i + 1.
    String[] items = new String[cities.length() + 1];
    items[0] = "Konumumu kullan";
    for (int i = 0; i < cities.length(); i++) items[i + 1] = cities.optJSONObject(i).optString("name");
    new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.city_selection))
        .setItems(
            items,
            (dialog, which) -> {
              if (which == 0) locate();
              else choose(cities.optJSONObject(which - 1).optInt("id"));
            })
        .show();
  }

  void choose(int id) {
    // Apply writes to disk later, but the new value can be read at once, so load uses it.
    activity.preferences.edit().putInt("promo_city", id).apply();
    load();
  }

  /**
   * Asks for no permission: only where coarse location is already granted and a last known
   * location exists does the server name the nearest city.
   */
  void locate() {
    Location last = null;
    if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      LocationManager manager = activity.getSystemService(LocationManager.class);
      // Only a last known network location is read; no fresh fix is requested.
      last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
    if (last == null) {
      activity.toast("Konumdan il belirlenemedi. Listeden seçebilirsiniz.");
      return;
    }
    activity.repository.location(
        last.getLatitude(),
        last.getLongitude(),
        (json, cached) -> {
          JSONObject found = json.optJSONObject("city");
          // With no city found, the server's error text is shown.
          if (found == null) activity.toast(json.optString("error"));
          else choose(found.optInt("id"));
        });
  }
}
