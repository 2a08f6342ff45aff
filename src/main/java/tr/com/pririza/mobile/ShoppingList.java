/*
 * Keeps up to 100 products keyed by positive id in insertion order and stores the whole list as
 * one JSON array string in shared preferences. Every change through add, quantity, check and
 * remove rewrites that string. update changes only the in-memory copy.
 */
package tr.com.pririza.mobile;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small bounded local shopping list stored in shared preferences. */
final class ShoppingList {
  private final SharedPreferences preferences;
  final LinkedHashMap<Integer, JSONObject> items = new LinkedHashMap<>();

  ShoppingList(SharedPreferences preferences) {
    this.preferences = preferences;
    try {
      JSONArray array = new JSONArray(preferences.getString("shopping_list", "[]"));
      // Stored entries past the 100th and entries without a positive id are dropped; a non-object
      // entry ends loading but keeps what was read before it.
      for (int i = 0; i < array.length() && i < 100; i++) {
        JSONObject item = array.getJSONObject(i);
        int id = item.optInt("id");
        if (id > 0) items.put(id, item);
      }
    } catch (Exception ignored) {
      // Corrupt local data is skipped.
    }
  }

  void save() {
    preferences.edit().putString("shopping_list", new JSONArray(items.values()).toString()).apply();
  }

  boolean add(JSONObject product) {
    int id = product.optInt("id");
    if (id < 1) return false;
    // A product already present counts as added, and its quantity and checked flag are kept.
    if (items.containsKey(id)) return true;
    if (items.size() >= 100) return false;
    try {
      // Copies through toString so later changes to the caller's object do not reach the list.
      JSONObject item = new JSONObject(product.toString());
      item.put("quantity", 1);
      item.put("checked", false);
      items.put(id, item);
      save();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  void quantity(int id, int delta) {
    JSONObject item = items.get(id);
    if (item == null) return;
    try {
      // Keeps quantity in 1..99: 98 + 5 gives 99 and 1 - 3 gives 1.
      item.put("quantity", Math.min(99, Math.max(1, item.optInt("quantity", 1) + delta)));
      save();
    } catch (Exception ignored) {
    }
  }

  void check(int id, boolean checked) {
    JSONObject item = items.get(id);
    if (item == null) return;
    try {
      item.put("checked", checked);
      save();
    } catch (Exception ignored) {
    }
  }

  void remove(int id) {
    items.remove(id);
    save();
  }

  /**
   * Refreshes product data but keeps quantity and checked. Nothing is saved here, so the change
   * reaches storage only with the next save.
   */
  void update(JSONObject product) {
    JSONObject old = items.get(product.optInt("id"));
    if (old == null) return;
    try {
      int quantity = old.optInt("quantity", 1);
      boolean checked = old.optBoolean("checked");
      JSONObject replacement = new JSONObject(product.toString());
      replacement.put("quantity", quantity);
      replacement.put("checked", checked);
      items.put(product.optInt("id"), replacement);
    } catch (Exception ignored) {
      // The existing entry is kept when the copy fails.
    }
  }

  /**
   * Comma-separated ids in insertion order, e.g. "4,17,9"; an empty list gives an empty string.
   */
  String ids() {
    StringBuilder out = new StringBuilder();
    for (int id : items.keySet()) {
      if (out.length() > 0) out.append(',');
      out.append(id);
    }
    return out.toString();
  }
}
