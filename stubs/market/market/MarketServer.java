/*
 * Stand-in for the market server (../shared/API.md) that the app calls at https://market.example,
 * which can't be had here. Every answer is computed from market.json beside this file and from the
 * accounts' state. It serves HTTPS on 127.0.0.1:443 with a certificate that keytool makes into
 * target/, and makes the JVM trust it; stubs/market/hosts maps market.example to 127.0.0.1.
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketServer {
  static final Locale TR = new Locale("tr", "TR");
  static HttpsServer server;
  static SSLContext ssl;
  static JSONObject data;
  static byte[] update;
  static String digest;
  /** Session to e-mail, and each account's state by e-mail. */
  static final Map<String, String> sessions = new HashMap<>();
  static final Map<String, Account> accounts = new HashMap<>();

  static final class Account {
    String token = "";
    final List<JSONObject> alarms = new ArrayList<>();
    final JSONArray notices = new JSONArray();
  }

  /** An answer with a status other than 200 and the user's error text. */
  static final class Answer extends RuntimeException {
    final int status;

    Answer(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private MarketServer() {}

  /** Starts serving; a second call while it runs does nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    if (data == null) {
      data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/market/market.json")), StandardCharsets.UTF_8));
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      try (ZipOutputStream out = new ZipOutputStream(zip)) {
        out.putNextEntry(new ZipEntry("version.txt"));
        out.write(data.getJSONObject("version").toString().getBytes(StandardCharsets.UTF_8));
      }
      update = zip.toByteArray();
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(update)) hex.append(String.format("%02x", b & 0xff));
      digest = hex.toString();
      ssl = trust();
    }
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", MarketServer::handle);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "market");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
  }

  /** Stops serving, so that the app sees itself offline; state is kept for the next start. */
  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  /** The push token that the account holds. */
  public static synchronized String token(String email) {
    return account(email).token;
  }

  /** Makes the key pair once into target/ and has the JVM's default SSL context trust it. */
  static SSLContext trust() throws Exception {
    File store = new File("target/market.p12");
    if (!store.isFile()) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", "market", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=market.example", "-ext", "SAN=dns:market.example,dns:localhost,ip:127.0.0.1",
          "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "market", "-keypass", "market")
          .inheritIO().start();
      if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, "market".toCharArray());
    }
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("market", keys.getCertificate("market"));
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "market".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    SSLContext.setDefault(context);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    return context;
  }

  static void handle(HttpExchange exchange) {
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] body;
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          String[] parts = pair.split("=", 2);
          query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
      }
      String action = query.getOrDefault("action", "");
      JSONObject request = "POST".equals(exchange.getRequestMethod())
          ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          : new JSONObject();
      if (path.matches("/img/[0-9]+\\.png")) {
        JSONObject product = product(Integer.parseInt(path.replaceAll("[^0-9]", "")));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB(product.getInt("id") * 0.17f % 1, 0.45f, 0.95f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        body = png.toByteArray();
        type = "image/png";
      } else if (path.equals("/downloads/" + data.getJSONObject("version").getString("file"))) {
        body = update;
        type = "application/zip";
      } else if (path.equals("/api/mobile/catalog")) {
        body = catalog(action, query, request).toString().getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/api/mobile/account") && "POST".equals(exchange.getRequestMethod())) {
        body = account(action, request).toString().getBytes(StandardCharsets.UTF_8);
      } else {
        throw new Answer(404, "Sayfa bulunamadı.");
      }
    } catch (Answer answer) {
      status = answer.status;
      body = error(answer.getMessage());
    } catch (Exception e) {
      status = 400;
      body = error("Geçersiz istek.");
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    } catch (Exception ignored) {
      // The app went away before the answer.
    } finally {
      exchange.close();
    }
  }

  static byte[] error(String message) {
    return new JSONObject(Map.of("error", message)).toString().getBytes(StandardCharsets.UTF_8);
  }

  static int number(Map<String, String> query, String key) {
    String value = query.getOrDefault(key, "");
    return value.isEmpty() ? 0 : Integer.parseInt(value);
  }

  static JSONObject catalog(String action, Map<String, String> query, JSONObject request) throws Exception {
    JSONObject answer = new JSONObject();
    JSONArray products = data.getJSONArray("products");
    switch (action) {
      case "meta": {
        JSONArray markets = new JSONArray();
        for (int i = 0; i < data.getJSONArray("markets").length(); i++) {
          JSONObject market = data.getJSONArray("markets").getJSONObject(i);
          int count = 0;
          for (int j = 0; j < products.length(); j++) if (sells(products.getJSONObject(j), market.getInt("id"))) count++;
          markets.put(new JSONObject().put("id", market.getInt("id")).put("name", market.getString("name")).put("count", count));
        }
        return answer.put("categories", data.getJSONArray("categories")).put("markets", markets);
      }
      case "products": {
        JSONArray list = new JSONArray();
        if (query.containsKey("ids")) {
          for (String id : query.get("ids").split(",")) {
            JSONObject product = id.matches("[0-9]+") ? find(Integer.parseInt(id)) : null;
            if (product != null) list.put(summary(product));
          }
          return answer.put("products", list);
        }
        int category = number(query, "category"), market = number(query, "market");
        String brand = query.getOrDefault("brand", "");
        String words = query.getOrDefault("q", "").toLowerCase(TR);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
          JSONObject product = products.getJSONObject(i);
          if (category > 0 && product.getInt("category") != category) continue;
          if (market > 0 && !sells(product, market)) continue;
          if (!brand.isEmpty() && !product.getString("brand").equals(brand)) continue;
          if (!(product.getString("name") + " " + brandName(product.getString("brand"))).toLowerCase(TR).contains(words)) continue;
          found.add(summary(product));
        }
        Comparator<JSONObject> order;
        switch (query.getOrDefault("sort", "searched")) {
          case "market": order = Comparator.comparingInt(p -> -p.optInt("market_count")); break;
          case "fiyat": order = Comparator.comparingDouble(p -> p.optDouble("price")); break;
          case "yeni": order = Comparator.comparing((JSONObject p) -> p.optString("updated")).reversed(); break;
          default: order = Comparator.comparingInt(p -> -find(p.optInt("id")).optInt("searched"));
        }
        found.sort(order.thenComparingInt(p -> p.optInt("id")));
        int page = Math.max(1, number(query, "page"));
        for (int i = (page - 1) * 6; i < Math.min(found.size(), page * 6); i++) list.put(found.get(i));
        return answer.put("products", list).put("has_more", found.size() > page * 6);
      }
      case "brands": {
        JSONArray brands = new JSONArray();
        int category = number(query, "category");
        for (int i = 0; i < data.getJSONArray("brands").length(); i++) {
          JSONObject brand = data.getJSONArray("brands").getJSONObject(i);
          for (int j = 0; j < products.length(); j++) {
            JSONObject product = products.getJSONObject(j);
            if (product.getInt("category") == category && product.getString("brand").equals(brand.getString("key"))) {
              brands.put(brand);
              break;
            }
          }
        }
        return answer.put("brands", brands);
      }
      case "product": {
        JSONObject product = product(number(query, "id"));
        List<JSONObject> group = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
          JSONObject other = products.getJSONObject(i);
          if (other == product || (product.has("group") && product.getString("group").equals(other.optString("group")))) group.add(other);
        }
        List<JSONObject> offers = new ArrayList<>();
        JSONArray variants = new JSONArray();
        for (JSONObject member : group) {
          JSONArray own = member.getJSONArray("offers");
          for (int i = 0; i < own.length(); i++) offers.add(offer(member, own.getJSONObject(i)));
          JSONObject summary = summary(member);
          variants.put(new JSONObject().put("id", member.getInt("id")).put("name", member.getJSONObject("attrs").optString("color", member.getString("name")))
              .put("price", summary.getBoolean("fresh") ? summary.get("price") : JSONObject.NULL));
        }
        offers.sort(Comparator.comparingDouble(o -> o.optDouble("price")));
        JSONObject shown = new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name"))
            .put("image", "/img/" + product.getInt("id") + ".png").put("url", "https://pririza.com.tr/urun/" + product.getString("slug"))
            .put("attrs", product.getJSONObject("attrs"));
        return answer.put("product", shown).put("offers", new JSONArray(offers)).put("variants", group.size() > 1 ? variants : new JSONArray())
            .put("history", product.optJSONArray("history") == null ? new JSONArray() : product.getJSONArray("history"));
      }
      case "resolve":
        for (int i = 0; i < products.length(); i++) {
          if (products.getJSONObject(i).getString("slug").equals(query.get("slug"))) return answer.put("id", products.getJSONObject(i).getInt("id"));
        }
        throw new Answer(404, "Ürün bulunamadı.");
      case "location": {
        JSONObject nearest = null;
        double best = 100;
        for (int i = 0; i < data.getJSONArray("cities").length(); i++) {
          JSONObject city = data.getJSONArray("cities").getJSONObject(i);
          double distance = kilometres(request.getDouble("latitude"), request.getDouble("longitude"), city.getDouble("latitude"), city.getDouble("longitude"));
          if (distance <= best) {
            best = distance;
            nearest = city;
          }
        }
        if (nearest == null) throw new Answer(404, "Konumunuza yakın bir il bulunamadı.");
        return answer.put("city", new JSONObject().put("id", nearest.getInt("id")).put("name", nearest.getString("name")));
      }
      case "promos": {
        JSONArray cities = new JSONArray();
        JSONObject chosen = null;
        int wanted = number(query, "city");
        for (int i = 0; i < data.getJSONArray("cities").length(); i++) {
          JSONObject city = data.getJSONArray("cities").getJSONObject(i);
          JSONObject shown = new JSONObject().put("id", city.getInt("id")).put("name", city.getString("name"));
          cities.put(shown);
          if (city.getInt("id") == wanted || (wanted == 0 && i == 0)) chosen = shown;
        }
        if (chosen == null) throw new Answer(404, "İl bulunamadı.");
        JSONArray promos = data.getJSONObject("promos").optJSONArray(String.valueOf(chosen.getInt("id")));
        return answer.put("city", chosen).put("cities", cities).put("promos", promos == null ? new JSONArray() : promos);
      }
      case "version": {
        JSONObject version = data.getJSONObject("version");
        return answer.put("version_code", version.getInt("version_code")).put("version_name", version.getString("version_name"))
            .put("notes", version.getString("notes")).put("url", "/downloads/" + version.getString("file")).put("sha256", digest);
      }
      default:
        throw new Answer(400, "Geçersiz istek.");
    }
  }

  static synchronized JSONObject account(String action, JSONObject request) throws Exception {
    JSONObject answer = new JSONObject();
    if (action.equals("login")) {
      JSONArray known = data.getJSONArray("accounts");
      for (int i = 0; i < known.length(); i++) {
        JSONObject account = known.getJSONObject(i);
        if (account.getString("email").equalsIgnoreCase(request.optString("email")) && account.getString("password").equals(request.optString("password"))) {
          String session = UUID.randomUUID().toString();
          sessions.put(session, account.getString("email"));
          return answer.put("session", session).put("email", account.getString("email"));
        }
      }
      throw new Answer(401, "E-posta veya şifre hatalı.");
    }
    String email = sessions.get(request.optString("session"));
    if (email == null) throw new Answer(401, "Oturumunuz sona erdi. Yeniden giriş yapın.");
    Account account = account(email);
    switch (action) {
      case "push":
        account.token = request.getString("token");
        return answer.put("ok", true);
      case "sync":
        return answer.put("email", email).put("alarms", account.alarms.size());
      case "alarm": {
        int id = request.getInt("product_id");
        product(id);
        account.alarms.removeIf(alarm -> alarm.optInt("product_id") == id);
        account.alarms.add(new JSONObject().put("product_id", id).put("price", request.getDouble("price")));
        return answer.put("ok", true);
      }
      case "notices": {
        for (JSONObject alarm : new ArrayList<>(account.alarms)) {
          JSONObject product = product(alarm.getInt("product_id"));
          double price = summary(product).getDouble("price");
          if (price > alarm.getDouble("price")) continue;
          account.alarms.remove(alarm);
          account.notices.put(new JSONObject().put("id", account.notices.length() + 1)
              .put("title", "Fiyat düştü: " + product.getString("name"))
              .put("text", String.format(TR, "Şimdi %.2f ₺. Hedefiniz %.2f ₺ idi.", price, alarm.getDouble("price")))
              .put("product_id", product.getInt("id"))
              .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())));
        }
        JSONArray notices = new JSONArray();
        for (int i = 0; i < account.notices.length(); i++) {
          if (account.notices.getJSONObject(i).getInt("id") > request.optInt("after")) notices.put(account.notices.get(i));
        }
        return answer.put("notices", notices);
      }
      default:
        throw new Answer(400, "Geçersiz istek.");
    }
  }

  static synchronized Account account(String email) {
    return accounts.computeIfAbsent(email, key -> new Account());
  }

  static JSONObject find(int id) {
    JSONArray products = data.optJSONArray("products");
    for (int i = 0; i < products.length(); i++) if (products.optJSONObject(i).optInt("id") == id) return products.optJSONObject(i);
    return null;
  }

  static JSONObject product(int id) {
    JSONObject product = find(id);
    if (product == null) throw new Answer(404, "Ürün bulunamadı.");
    return product;
  }

  static boolean sells(JSONObject product, int market) {
    JSONArray offers = product.optJSONArray("offers");
    for (int i = 0; i < offers.length(); i++) if (offers.optJSONObject(i).optInt("market") == market) return true;
    return false;
  }

  static String brandName(String key) {
    JSONArray brands = data.optJSONArray("brands");
    for (int i = 0; i < brands.length(); i++) if (brands.optJSONObject(i).optString("key").equals(key)) return brands.optJSONObject(i).optString("name");
    return key;
  }

  static Object unit(JSONObject product, double price) throws Exception {
    JSONObject unit = product.optJSONObject("unit");
    if (unit == null) return JSONObject.NULL;
    return new JSONObject().put("label", unit.getString("label")).put("price", Math.round(price / unit.getDouble("amount") * 100) / 100.0);
  }

  /** A product as lists show it: the lowest fresh price (the lowest of all where none is fresh). */
  static JSONObject summary(JSONObject product) throws Exception {
    JSONArray offers = product.getJSONArray("offers");
    double fresh = Double.MAX_VALUE, any = Double.MAX_VALUE;
    String updated = "";
    for (int i = 0; i < offers.length(); i++) {
      JSONObject offer = offers.getJSONObject(i);
      any = Math.min(any, offer.getDouble("price"));
      if (offer.getBoolean("fresh")) fresh = Math.min(fresh, offer.getDouble("price"));
      if (offer.getString("updated").compareTo(updated) > 0) updated = offer.getString("updated");
    }
    double price = fresh < Double.MAX_VALUE ? fresh : any;
    return new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name"))
        .put("image", "/img/" + product.getInt("id") + ".png").put("price", price).put("fresh", fresh < Double.MAX_VALUE)
        .put("updated", updated).put("market_count", offers.length()).put("unit_price", unit(product, price))
        .put("attrs", product.getJSONObject("attrs"));
  }

  static JSONObject offer(JSONObject product, JSONObject offer) throws Exception {
    JSONArray markets = data.getJSONArray("markets");
    JSONObject market = null;
    for (int i = 0; i < markets.length(); i++) if (markets.getJSONObject(i).getInt("id") == offer.getInt("market")) market = markets.getJSONObject(i);
    return new JSONObject().put("product_id", product.getInt("id")).put("market_name", market.getString("name"))
        .put("price", offer.getDouble("price")).put("fresh", offer.getBoolean("fresh")).put("updated", offer.getString("updated"))
        .put("stock", offer.getInt("stock")).put("note", offer.getString("note"))
        .put("url", market.getString("url") + "/urun/" + product.getString("slug")).put("unit_price", unit(product, offer.getDouble("price")));
  }

  static double kilometres(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 6371 * 2 * Math.asin(Math.sqrt(a));
  }
}
