/*
 * Checks the promo card in MainActivity. waitSeconds moves the main looper's clock forward, so
 * rotation timers fire without real waiting. The city comes either from a dialog or from a
 * simulated network location.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The promo card: rotation, its product, and the city from the list or the location. */
public class PromosTest extends Screen {

  /**
   * Advances Robolectric's main-looper clock and runs every task that falls due, with no real
   * sleep.
   */
  void waitSeconds(int seconds) {
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
  }

  @Test
  public void promosMoveOnOnlyWhileResumedOnAListAndOpenTheirProduct() {
    open();
    until(() -> activity.promos.view.getVisibility() == View.VISIBLE);
    assertTrue(shows("Peynirde hafta sonu fırsatı"));
    assertTrue(shows("1 / 2"));
    // Six seconds is enough for one step, from the first promo to the second.
    waitSeconds(6);
    assertTrue(shows("Nova X1 indirimde"));
    // While the activity is paused, twelve seconds pass with no step, so the card stays at 2 / 2.
    controller.pause();
    waitSeconds(12);
    assertTrue(shows("2 / 2"));
    // After resume, rotation continues and wraps from the last promo back to 1 / 2.
    controller.resume();
    waitSeconds(6);
    assertTrue(shows("1 / 2"));
    click("Kampanya: Peynirde hafta sonu fırsatı. Ürünü açmak için dokunun.");
    detail(5);
    // While a product detail is shown the card does not move on.
    waitSeconds(6);
    assertEquals("1 / 2", activity.promos.position.getText().toString());
  }

  @Test
  public void aCityFromTheListOrTheLocationChangesThePromos() {
    open();
    until(() -> activity.promos.view.getVisibility() == View.VISIBLE);
    click("İl: İstanbul. Değiştirmek için dokunun.");
    assertEquals("İl seçin", shadowOf(dialog()).getTitle().toString());
    // Item 2 is Ankara; item 0 asks for the city from the location.
    shadowOf(dialog()).clickOnItem(2);
    until(() -> shows("Ankara'da temizlik günleri"));
    click("Ankara ▾");
    shadowOf(dialog()).clickOnItem(0);
    assertEquals("Konumdan il belirlenemedi. Listeden seçebilirsiniz.", toast());
    // With coarse location granted and a fix near İzmir, the server picks the nearest city within
    // 100 km, and its id is saved under promo_city.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    Location near = new Location(LocationManager.NETWORK_PROVIDER);
    near.setLatitude(38.46);
    near.setLongitude(27.2);
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(near);
    click("Ankara ▾");
    shadowOf(dialog()).clickOnItem(0);
    until(() -> shows("İzmir'e özel bal fırsatı"));
    assertEquals(35, preferences().getInt("promo_city", 0));
  }
}
