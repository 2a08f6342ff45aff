/*
 * Checks MainActivity's back handling, its restore after recreation, favourites, offline fallback
 * and list paging, using Screen's helpers and the MarketServer. The offline test stops the server
 * and restarts it in finally, so the tests after it find it running.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Back, restore, favourites, offline use, and the list rules that they rest on. */
public class NavigationTest extends Screen {

  @Test
  public void backUnwindsDetailTabFiltersThenFinishes() {
    open();
    search("nova");
    click("Favoriler");
    activity.openDetail(1);
    // Each back press undoes one layer in turn: the detail, then the favourites tab (2) back to
    // the list tab (0), then the search. Only the press after that finishes the activity.
    activity.onBackPressed();
    assertFalse(activity.detailMode);
    assertEquals(2, activity.tab);
    activity.onBackPressed();
    assertEquals(0, activity.tab);
    assertEquals("nova", activity.query);
    activity.onBackPressed();
    assertEquals("", activity.query);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aRecreatedActivityKeepsQueryFiltersTabAndDetail() {
    open();
    click("Kategoriler ▾");
    shadowOf(dialog()).clickOnItem(1);
    search("nova");
    activity.openDetail(2);
    // recreate yields a new activity instance, so the field must be reassigned before any helper
    // reads it.
    controller.recreate();
    activity = controller.get();
    detail(2);
    assertEquals("nova", activity.search.getText().toString());
    assertEquals("Telefon ve Tablet", activity.categoryName);
    // Back from the restored detail reloads the list with both the category and "nova", which
    // gives three products.
    activity.onBackPressed();
    until(() -> activity.page > 1);
    assertEquals(3, activity.products.size());
  }

  @Test
  public void favouritesAddRefreshCompareAndRemove() {
    // One favourite, product 7 at a saved price of 150, is stored beforehand; the two adds below
    // bring the count to three.
    preferences().edit().putString("shopping_list",
        "[{\"id\":7,\"name\":\"Yayla Köy Yumurtası 30'lu\",\"price\":150,\"fresh\":true}]").commit();
    open();
    click("Favorilerime ekle: Yayla Tam Yağlı Beyaz Peynir 1 kg");
    assertEquals("Favorilerine eklendi.", toast());
    activity.openDetail(3);
    detail(3);
    click("♡ Favorilere ekle");
    assertTrue(shows("Favoriler · 3"));
    click("Favoriler");
    // Waits until the favourites tab shows a refreshed price from the server.
    until(() -> shows("179,90 ₺"));
    click("Ürünleri yan yana karşılaştır");
    assertEquals("Pera S5 256 GB", ((android.widget.TextView) find(
        dialog().getWindow().getDecorView(), "Pera S5 256 GB", true)).getText());
    assertTrue(find(dialog().getWindow().getDecorView(), "Bellek / depolama", true) != null);
    dialog().dismiss();
    // find clicks the first matching button in view order, and the asserts show that it belonged
    // to product 7.
    click("Favorilerden çıkar");
    assertEquals(2, activity.shopping.items.size());
    assertFalse(activity.shopping.items.containsKey(7));
    assertTrue(shows("Favoriler · 2"));
  }

  @Test
  public void offlineListsComeFromTheCacheOrOfferARetry() throws Exception {
    open();
    market.MarketServer.stop();
    try {
      // With the server down, a refresh falls back to the six cards saved from the first load.
      click("Fiyatları yenile");
      until(() -> activity.page > 1);
      assertTrue(shows("Çevrimdışı kayıt gösteriliyor."));
      assertEquals(6, activity.products.size());
      // A search with no saved answer cannot fall back, so it offers a retry.
      search("bal");
      assertTrue(shows("Bağlantı kurulamadı."));
    } finally {
      market.MarketServer.start();
    }
    // Once the server is back, the retry repeats the failed "bal" search.
    click("Tekrar dene");
    until(() -> activity.page > 1);
    assertEquals("Yayla Süzme Çiçek Balı 850 g", activity.products.get(0).optString("name"));
  }

  @Test
  public void aRepeatedPageAddsNoCardAndAStaleAnswerIsDropped() {
    open();
    // Asking again for page 1 returns cards that are already in loadedIds, so no card is added,
    // yet page still advances to 2.
    activity.page = 1;
    activity.loadProducts(false);
    until(() -> !activity.loading);
    assertEquals(6, activity.products.size());
    assertEquals(2, activity.page);
    // Two searches go out back to back. settle lets the older "nova" answer arrive too, and only
    // the "yayla" answer's three cards are kept.
    activity.query = "nova";
    activity.loadProducts(true);
    activity.query = "yayla";
    activity.loadProducts(true);
    until(() -> activity.page > 1);
    settle();
    assertEquals(3, activity.products.size());
    assertEquals(3, activity.loadedIds.size());
  }
}
