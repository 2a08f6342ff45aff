/*
 * Checks rules that need no screen: Repository.publicHttps on addresses, Repository.read's size
 * cap, and how ShoppingList loads and merges entries. It runs under Robolectric so that
 * Screen.preferences gives working shared preferences.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: which addresses may be fetched, the read limit, favourites' bounds. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void onlyPublicHttpsAddressesPass() {
    assertTrue(Repository.publicHttps("https://market.example/api"));
    assertTrue(Repository.publicHttps("https://ada.example:443/urun/x"));
    // Refused are plain http, loopback names and addresses, a port other than 443, user info,
    // .local names, other schemes and an unparsable string.
    for (String refused : new String[] {"http://market.example/", "https://localhost/",
        "https://127.0.0.1/", "https://market.example:8443/",
        "https://user@market.example/", "https://printer.local/", "ftp://market.example/", "://"}) {
      assertFalse(refused, Repository.publicHttps(refused));
    }
  }

  @Test
  public void readStopsPastItsLimit() throws Exception {
    // Exactly the limit, 65536 bytes, passes; one byte more throws.
    assertEquals(65536, Repository.read(new ByteArrayInputStream(new byte[65536]), 65536).length);
    try {
      Repository.read(new ByteArrayInputStream(new byte[65537]), 65536);
      fail("read past the limit");
    } catch (IOException expected) {
      assertEquals("Response too large", expected.getMessage());
    }
  }

  @Test
  public void favouritesLoadAtMostAHundredAndUpdateKeepsQuantityAndCheck() throws Exception {
    // One entry with id 0 comes first, then 101 entries with ids 1 to 101, 102 in all; after
    // loading, 99 are kept.
    JSONArray stored = new JSONArray().put(new JSONObject().put("id", 0));
    for (int id = 1; id <= 101; id++) stored.put(new JSONObject().put("id", id).put("price", id));
    Screen.preferences().edit().putString("shopping_list", stored.toString()).commit();
    ShoppingList list = new ShoppingList(Screen.preferences());
    assertEquals(99, list.items.size());
    // At 100 entries a new id is refused, while adding an id that is already held still succeeds.
    assertTrue(list.add(new JSONObject().put("id", 500)));
    assertFalse(list.add(new JSONObject().put("id", 501)));
    assertTrue(list.add(new JSONObject().put("id", 500)));
    list.quantity(500, 4);
    list.check(500, true);
    // update replaces the price but keeps the quantity and checked state that were set before it.
    list.update(new JSONObject().put("id", 500).put("price", 9.5));
    JSONObject item = list.items.get(500);
    assertEquals(5, item.getInt("quantity"));
    assertTrue(item.getBoolean("checked"));
    assertEquals(9.5, item.getDouble("price"), 0);
    // ids() gives only "3": the bare 7 and the {"id":4} after it are both left out.
    Screen.preferences().edit().putString("shopping_list", "[{\"id\":3},7,{\"id\":4}]").commit();
    assertEquals("3", new ShoppingList(Screen.preferences()).ids());
  }
}
