/*
 * Drives MainActivity's catalogue through its on-screen views against the MarketServer that Screen
 * starts before each test. Each test opens the activity, acts through visible texts or dialog
 * items, waits with until for the answer, then checks both the activity's fields and the texts
 * shown. A list answer counts as arrived once page rises above 1, and a product once detail(id)
 * sees that id in detailData. Dialog choices are picked by position, so reordering the category,
 * brand, market or sort lists changes what a test selects.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;

/** Browsing, searching, filtering, sorting, the product detail and links. */
public class CatalogTest extends Screen {

  @Test
  public void browseShowsCardsAndAddsTheNextPage() {
    open();
    assertTrue(shows("Yayla Tam Yağlı Beyaz Peynir 1 kg"));
    assertTrue(shows("239,50 ₺"));
    assertTrue(shows("3 mağazada"));
    ImageView image =
        (ImageView) find(activity.content, "Yayla Tam Yağlı Beyaz Peynir 1 kg", true);
    // Waits until the card's image view holds a bitmap drawable, so the image request has finished
    // before the next page is asked for.
    until(() -> image.getDrawable() instanceof BitmapDrawable);
    click("Daha fazla ürün göster");
    // The server pages by six and sets has_more while more than page × 6 matches remain. With ten
    // products, the first answer gives six cards, the second gives four, and 10 > 12 is false, so
    // the button disappears and page stops at 3.
    until(() -> activity.page == 3);
    assertEquals(10, activity.products.size());
    assertTrue(shows("Parlak Çamaşır Suyu 3,5 L"));
    assertFalse(shows("Daha fazla ürün göster"));
  }

  @Test
  public void searchListsMatchesSaysNotFoundAndClears() {
    open();
    search("yayla");
    // "yayla" matches three products by name or brand name, so all three fit on one page.
    assertEquals(3, activity.products.size());
    assertTrue(shows("“yayla” için ürünler"));
    search("kuşkonmaz");
    assertTrue(shows("bulunamadı"));
    // Six cards again shows that clearing reloaded the unfiltered first page and emptied the
    // search box.
    click("Temizle ×");
    until(() -> activity.page > 1);
    assertEquals("", activity.search.getText().toString());
    assertEquals(6, activity.products.size());
  }

  @Test
  public void categoriesFromTheTabAndTheDialog() {
    open();
    click("Kategoriler ▾");
    // Item 2 of the category dialog is Kahvaltılık, which has four products.
    shadowOf(dialog()).clickOnItem(2);
    until(() -> activity.page > 1);
    assertEquals("Kahvaltılık", activity.categoryName);
    assertEquals(4, activity.products.size());
    // The categories tab lists category names as clickable texts; choosing one sends the user back
    // to tab 0, the product list.
    click("Kategoriler");
    click("Temizlik");
    until(() -> activity.page > 1);
    assertEquals(0, activity.tab);
    assertEquals(2, activity.products.size());
    assertTrue(shows("Parlak Bulaşık Deterjanı 1,5 L"));
  }

  @Test
  public void brandsNarrowACategoryAndNeedOne() {
    open();
    // Called directly, with no category chosen, so the toast comes instead of a dialog.
    activity.brandDialog();
    assertEquals("Önce bir kategori seçin.", toast());
    click("Kategoriler ▾");
    shadowOf(dialog()).clickOnItem(2);
    until(() -> activity.page > 1);
    click("Markalar ▾");
    // dialog() returns the latest dialog, and that is still the category dialog until the brand
    // dialog opens, so the wait is on the title.
    until(() -> "Marka seç".equals(shadowOf(dialog()).getTitle().toString()));
    assertEquals("Pera", shadowOf(dialog()).getItems()[1].toString());
    shadowOf(dialog()).clickOnItem(1);
    until(() -> activity.page > 1);
    assertEquals(1, activity.products.size());
    assertTrue(shows("Pera Siyah Zeytin 500 g"));
    // Back clears the brand with the category, whose chip is gone.
    activity.onBackPressed();
    until(() -> activity.page > 1);
    assertEquals("", activity.brand);
    assertEquals(6, activity.products.size());
  }

  @Test
  public void marketsFromTheTabAndTheDialog() {
    open();
    // The markets tab shows each market with its product count; its explore button opens the list
    // filtered to market 1.
    click("Mağazalar");
    until(() -> shows("6 güncel ürün"));
    click("Ürünleri keşfet →");
    until(() -> activity.page > 1);
    assertEquals(1, activity.market);
    assertEquals(6, activity.products.size());
    // The market chip now carries the chosen market's name, and tapping it reopens the market
    // dialog. Item 3 has more than six products, so hasMore is true.
    click("Ada Market");
    shadowOf(dialog()).clickOnItem(3);
    until(() -> activity.page > 1);
    assertEquals("Çarşı Online", activity.marketName);
    assertTrue(activity.hasMore);
  }

  @Test
  public void eachSortKeyReordersTheList() {
    open();
    // Under the default order, by search count, product 5 comes first.
    assertEquals(5, activity.products.get(0).optInt("id"));
    // market: most offers first; yeni: newest update first; fiyat, last: cheapest first.
    int[][] keys = {{1, 1}, {3, 3}, {2, 10}};
    for (int[] key : keys) {
      click("Sıralama ▾");
      shadowOf(dialog()).clickOnItem(key[0]);
      until(() -> activity.page > 1);
      assertEquals(key[1], activity.products.get(0).optInt("id"));
    }
    // After the last sort, by price, the second and third cards are also checked, so ordering is
    // verified beyond the first card.
    assertTrue(activity.products.get(1).optDouble("price") <= activity.products.get(2).optDouble("price"));
  }

  @Test
  public void detailShowsOffersHistoryStoreShareAndBack() {
    open();
    // Opens the detail of the first card, which is product 5 under the default order.
    click("Fiyatları gör");
    detail(5);
    assertTrue(shows("3 kayıtlı teklif"));
    assertTrue(shows("En düşük güncel ürün fiyatı"));
    assertTrue(shows("Fiyat geçmişi · son 3 kayıt"));
    assertTrue(shows("Son kontrolde stokta değildi."));
    // The store button opens a market's own product page, which the server builds as the market's
    // address plus /urun/ and the slug.
    click("Mağazaya Git ↗");
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("https://bora.example/urun/yayla-beyaz-peynir-1-kg"), store.getData());
    // Sharing wraps a send intent in a chooser, and the shared text carries the product's page on
    // the site.
    click("Ürünü paylaş");
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
        .contains("https://pririza.com.tr/urun/yayla-beyaz-peynir-1-kg"));
    click("Geri");
    assertFalse(activity.detailMode);
    assertTrue(shows("Fiyatları keşfet"));
  }

  @Test
  public void aColourVariantShowsItsOwnOffers() {
    open();
    activity.openDetail(1);
    detail(1);
    assertTrue(shows("4 kayıtlı teklif"));
    // A variant button shows the colour name with its fresh lowest price, and opens that variant's
    // own detail.
    click("Mavi · 15.199,00 ₺");
    detail(2);
    assertTrue(shows("1 kayıtlı teklif"));
    assertEquals(2, activity.detailId);
    // A variant's answer that comes after back is dropped.
    activity.openColour(activity.detailData, 1);
    activity.onBackPressed();
    settle();
    assertFalse(activity.detailMode);
    assertFalse(shows("kayıtlı teklif"));
    assertTrue(shows("Fiyatları keşfet"));
  }

  @Test
  public void linksOpenProductsBySlugIdOrColour() {
    // A numeric last segment is taken as the product id.
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pririza.com.tr/urun/3")));
    detail(3);
    // The renk parameter wins over the path, so colour 2 opens even though "x" names no product.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pririza.com.tr/urun/x?renk=2")));
    detail(2);
    // A slug is resolved through the server's resolve action to product 1.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pririza.com.tr/urun/nova-x1-128-gb-siyah")));
    detail(1);
    // An unknown slug makes the server answer 404, which the activity shows as a toast.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pririza.com.tr/urun/yok-boyle-urun")));
    until(() -> "Ürün bulunamadı.".equals(toast()));
    // A link on another host is ignored, so the detail stays on product 1.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/urun/3")));
    assertEquals(1, activity.detailId);
  }
}
