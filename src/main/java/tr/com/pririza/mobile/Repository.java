/*
 * Runs catalog requests, location lookups and product-image loads on its own thread pools and
 * returns results through a main-thread Handler. Every fetch goes through download, which checks
 * each hop with publicHttps, makes at most four requests and caps the body size. Catalog JSON and
 * images are cached under one directory, named by a SHA-256 of the query or URL, and trim keeps
 * that directory under about 40 MiB. The closed flag, set by close, stops new work and drops
 * callbacks that are still queued.
 */
package tr.com.pririza.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Bounded network, image, persistence, and location I/O off the Android UI thread. */
final class Repository {
  static final String ORIGIN = "https://market.example";
  private final ExecutorService api = Executors.newFixedThreadPool(2);
  private final ExecutorService images = Executors.newFixedThreadPool(3);
  private final Handler main = new Handler(Looper.getMainLooper());
  private final File directory;
  /**
   * Sized in bytes through getByteCount, so it holds up to 12 MiB of decoded bitmaps and evicts
   * the least recently used beyond that.
   */
  private final LruCache<String, Bitmap> memory =
      new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  /**
   * Volatile because close writes it while pool and main threads read it; it is checked before
   * queuing and again inside each main-thread post.
   */
  private volatile boolean closed;

  Repository(File cache) {
    directory = new File(cache, "market-v1");
    directory.mkdirs();
    // Disk cleanup runs on the image pool, so construction does not wait for the directory scan.
    images.execute(this::trim);
  }

  interface Callback {
    void done(JSONObject result, boolean stale);
  }

  /**
   * Cache file names come from this hex digest, so any query or URL maps to a fixed 64-character
   * name.
   */
  static String key(String value) {
    try {
      return key(value.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Hex SHA-256 of the bytes; the updater checks a download with it. */
  static String key(byte[] value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
    StringBuilder out = new StringBuilder();
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Reads the whole stream into memory and fails once the buffered size passes limit; a stream of
   * exactly limit bytes passes. Up to one extra 8 KiB chunk is buffered before the check trips.
   */
  static byte[] read(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
      if (out.size() > limit) throw new IOException("Response too large");
    }
    return out.toByteArray();
  }

  static boolean publicHttps(String value) {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      return "https".equalsIgnoreCase(uri.getScheme())
          && host != null
          && uri.getUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && !host.equalsIgnoreCase("localhost")
          && !host.matches("[0-9.:]+")
          && !host.endsWith(".local");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns up to limit bytes from value, and a non-null body turns the request into a JSON POST.
   * Redirects are followed by hand so each hop is checked again by publicHttps.
   */
  static byte[] download(String value, int limit, String body) throws Exception {
    URL url = new URL(value);
    // Each pass makes one request and a followed redirect starts the next pass, so a chain of four
    // redirects ends in the Redirect limit error.
    for (int redirect = 0; redirect < 4; redirect++) {
      if (!publicHttps(url.toString())) throw new IOException("Unsafe address");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "MarketAndroid/1.1.0");
        connection.setRequestProperty("Accept", body == null ? "*/*" : "application/json");
        if (body != null) {
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
          }
        }
        int status = connection.getResponseCode();
        // Only GET requests follow redirects; a 3xx reply to a POST falls through to the non-200
        // error path.
        if (status >= 300 && status < 400 && body == null) {
          URL next = new URL(url, connection.getHeaderField("Location"));
          // Once a chain is on ORIGIN it may not leave it. Redirects from other hosts are limited
          // only by publicHttps on the next pass.
          if (url.toString().startsWith(ORIGIN + "/") && !next.toString().startsWith(ORIGIN + "/"))
            throw new IOException("Unexpected redirect");
          url = next;
          continue;
        }
        // The error body, capped at 64 KiB, may supply a server message in its "error" field;
        // otherwise the default text is thrown.
        if (status != 200) {
          String message = "Veriler şu anda alınamıyor.";
          try {
            InputStream error = connection.getErrorStream();
            if (error != null) {
              try (InputStream stream = error) {
                message =
                    new JSONObject(new String(read(stream, 65536), "UTF-8"))
                        .optString("error", message);
              }
            }
          } catch (Exception ignored) {
            // Keep a calm user-facing message; the status code remains private.
          }
          throw new IOException(message);
        }
        try (InputStream input = connection.getInputStream()) {
          return read(input, limit);
        }
      } finally {
        // The finally block also runs when continue follows a redirect, so every pass releases its
        // connection.
        connection.disconnect();
      }
    }
    throw new IOException("Redirect limit");
  }

  /**
   * Network first, then the cached copy marked stale, then an object holding only an error
   * message, also marked stale. The callback runs on the main thread unless close happens first.
   */
  void get(String query, Callback callback) {
    if (closed) return;
    api.execute(
        () -> {
          File cache = new File(directory, "json-" + key(query));
          JSONObject result;
          boolean stale;
          try {
            byte[] body =
                download(ORIGIN + "/api/mobile/catalog?" + query, 2 * 1024 * 1024, null);
            result = new JSONObject(new String(body, "UTF-8"));
            // The cache is written only after the body parses as JSON; a failed write still
            // keeps the fresh result.
            try {
              write(cache, body);
            } catch (IOException ignored) {
              // The next offline read finds the older copy or none.
            }
            stale = false;
          } catch (Exception e) {
            // Network errors, bad JSON and non-200 statuses all land here, and the cached copy is
            // read with the same 2 MiB cap.
            try (FileInputStream in = new FileInputStream(cache)) {
              result = new JSONObject(new String(read(in, 2 * 1024 * 1024), "UTF-8"));
              stale = true;
            } catch (Exception ignored) {
              result = new JSONObject();
              try {
                result.put(
                    "error",
                    e.getMessage() == null ? "Bağlantı kurulamadı." : e.getMessage());
              } catch (Exception ignoreJson) {
                // A non-null key with a String value cannot fail here.
              }
              stale = true;
            }
          }
          JSONObject finalResult = result;
          boolean finalStale = stale;
          main.post(
              () -> {
                if (!closed) callback.done(finalResult, finalStale);
              });
        });
  }

  /**
   * POSTs the coordinates with a 64 KiB response cap, and any failure becomes a fixed error
   * message. The result is never marked stale because nothing is cached.
   */
  void location(double latitude, double longitude, Callback callback) {
    if (closed) return;
    api.execute(
        () -> {
          JSONObject result;
          try {
            // Uses Java's default double formatting, e.g. 41.0 and 29.0 give
            // {"latitude":41.0,"longitude":29.0}.
            String body =
                "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
            result =
                new JSONObject(
                    new String(
                        download(
                            ORIGIN + "/api/mobile/catalog?action=location",
                            65536,
                            body),
                        "UTF-8"));
          } catch (Exception e) {
            result = new JSONObject();
            try {
              result.put("error", "Konumdan il belirlenemedi. Listeden seçebilirsiniz.");
            } catch (Exception ignored) {
              // The primitive string value above is JSONException-safe.
            }
          }
          JSONObject finalResult = result;
          main.post(
              () -> {
                if (!closed) callback.done(finalResult, false);
              });
        });
  }

  /**
   * Writes go to a .tmp file and are then renamed, so a partial write never sits under the final
   * name. If the rename fails, the temporary file is removed and false is returned. The updater
   * saves its download through here too.
   */
  static synchronized boolean write(File destination, byte[] body) throws IOException {
    // The .tmp file sits beside the destination, so the rename stays in one directory. The method
    // synchronizes on the class, so two writers never share a temporary file at the same time.
    File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(body);
    }
    if (temporary.renameTo(destination)) return true;
    temporary.delete();
    return false;
  }

  /**
   * Shows a placeholder at once, then takes the bitmap from memory, then disk, then network; a
   * path starting with "/" is resolved against ORIGIN. The view's tag holds the requested URL, so
   * a recycled view ignores results for an older request.
   */
  void image(ImageView view, String raw) {
    String value = raw.startsWith("/") ? ORIGIN + raw : raw;
    view.setTag(value);
    view.setImageDrawable(new Icons.Symbol("package", 0xffe7cfda));
    // Addresses that fail publicHttps keep the placeholder, and so do SVG files, which are not
    // among BitmapFactory's formats.
    if (!publicHttps(value) || value.endsWith(".svg")) return;
    Bitmap cached = memory.get(value);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    if (closed) return;
    images.execute(
        () -> {
          File destination = new File(directory, "img-" + key(value));
          Bitmap bitmap = null;
          try {
            byte[] body;
            if (destination.isFile()) {
              try (FileInputStream in = new FileInputStream(destination)) {
                body = read(in, 4 * 1024 * 1024);
              }
            } else {
              body = download(value, 4 * 1024 * 1024, null);
            }
            // A bounds-only decode reads the size without allocating pixels. Bytes that are not an
            // image report -1 sizes and fail the check below.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
            if (bounds.outWidth < 1
                || bounds.outHeight < 1
                || bounds.outWidth > 20000
                || bounds.outHeight > 20000) {
              throw new IOException("Not a product image");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit in 640 px. For 3000 by 2000 it tries 1,
            // 2, 4 and 8, giving 3000, 1500, 750 and 375 px wide, so the image decodes at about
            // 375 by 250.
            while (bounds.outWidth / options.inSampleSize > 640
                || bounds.outHeight / options.inSampleSize > 640) {
              options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
            if (bitmap != null) {
              memory.put(value, bitmap);
              // Only a successful decode is cached, and disk is written only for a fresh download,
              // since a disk hit already has its file.
              if (!destination.exists()) write(destination, body);
            }
          } catch (Exception ignored) {
            // Any failure, including an undecodable cached file, removes the disk copy so the next
            // attempt downloads again.
            destination.delete();
          }
          Bitmap finalBitmap = bitmap;
          main.post(
              () -> {
                // Skips the update if the view has been given another URL since this load started.
                if (!closed && value.equals(view.getTag()) && finalBitmap != null)
                  view.setImageBitmap(finalBitmap);
              });
        });
  }

  /**
   * Deletes files oldest first by modification time until the total drops below 40 MiB. For
   * example, 45 MiB with a 6 MiB oldest file stops after that one file, leaving 39 MiB.
   */
  private void trim() {
    File[] files = directory.listFiles();
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    for (File file : files) {
      if (total < 40L * 1024 * 1024) break;
      total -= file.length();
      file.delete();
    }
  }

  /**
   * Sets closed first so already-posted callbacks see it, then interrupts both pools, drops queued
   * main-thread posts and clears the memory cache; later calls queue no work.
   */
  void close() {
    closed = true;
    api.shutdownNow();
    images.shutdownNow();
    main.removeCallbacksAndMessages(null);
    memory.evictAll();
  }
}
