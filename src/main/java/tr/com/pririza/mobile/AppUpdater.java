/*
 * Asks the server for the newest version on its own single-thread executor, so checks and
 * downloads never overlap. When the server's version_code beats the installed versionCode, a
 * dialog offers the update. The download is saved only after Repository.key of the bytes matches
 * the sha256 field, and the installer is then opened on the file through UpdateApkProvider. Each
 * result reaches the screen through show, which drops it while paused. Resume starts an automatic
 * check at most once a day, timed by update_checked, and close stops the executor.
 */
package tr.com.pririza.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Asks the server for the newest version, offers it, downloads it, checks its SHA-256 and hands it
 * to the system installer through UpdateApkProvider.
 */
final class AppUpdater {
  static final long DAY = 24 * 60 * 60 * 1000L;
  final MainActivity activity;
  final SharedPreferences preferences;
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  /** Results that arrive while the activity is paused open no dialog. */
  boolean paused = true;

  AppUpdater(MainActivity activity, SharedPreferences preferences) {
    this.activity = activity;
    this.preferences = preferences;
  }

  private void show(Runnable action) {
    activity.runOnUiThread(
        () -> {
          if (!paused) action.run();
        });
  }

  /** A manual check reports every outcome; an automatic one speaks only of a newer version. */
  void check(boolean manual) {
    executor.execute(
        () -> {
          try {
            JSONObject json =
                new JSONObject(
                    new String(
                        Repository.download(
                            Repository.ORIGIN + "/api/mobile/catalog?action=version", 65536, null),
                        "UTF-8"));
            // Stored only after a fetch and parse succeed, so a failed check is tried again on the
            // next resume.
            preferences.edit().putLong("update_checked", System.currentTimeMillis()).apply();
            int installed =
                activity
                    .getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionCode;
            // For example, server code 42 against installed 41 offers the update; with 41 against
            // 41, only a manual check says the app is current.
            if (json.optInt("version_code") > installed) show(() -> offer(json));
            else if (manual) show(() -> activity.toast("Uygulama güncel."));
          } catch (Exception e) {
            // An automatic check fails silently.
            if (manual) show(() -> activity.toast("Güncelleme kontrol edilemedi."));
          }
        });
  }

  void offer(JSONObject json) {
    new AlertDialog.Builder(activity)
        .setTitle("Yeni sürüm: " + json.optString("version_name"))
        .setMessage(json.optString("notes"))
        .setPositiveButton("İndir ve kur", (dialog, which) -> download(json))
        .setNegativeButton("Daha sonra", null)
        .show();
  }

  /** Saves the file only when its SHA-256 matches, through Repository.write. */
  void download(JSONObject json) {
    activity.toast("Güncelleme indiriliyor…");
    executor.execute(
        () -> {
          try {
            String url = json.optString("url");
            byte[] body =
                Repository.download(
                    url.startsWith("/") ? Repository.ORIGIN + url : url, 100 * 1024 * 1024, null);
            // The comparison ignores case, so upper- and lower-case hex both match.
            if (!Repository.key(body).equalsIgnoreCase(json.optString("sha256"))) {
              throw new IOException("Checksum mismatch");
            }
            File file = UpdateApkProvider.file(activity);
            // The result of mkdirs is ignored; if the folder is missing, Repository.write fails
            // and the error path runs.
            file.getParentFile().mkdirs();
            if (!Repository.write(file, body)) throw new IOException("Rename failed");
            // If the activity paused meanwhile, the file stays saved but the installer does not
            // open.
            show(this::install);
          } catch (Exception e) {
            show(() -> activity.toast("Güncelleme indirilemedi. Daha sonra tekrar deneyin."));
          }
        });
  }

  void install() {
    try {
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(UpdateApkProvider.uri(activity), UpdateApkProvider.MIME)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (ActivityNotFoundException e) {
      activity.toast("Güncellemeyi kuracak uygulama bulunamadı.");
    }
  }

  /** Checks by itself when the last check is more than a day old. */
  void resume() {
    paused = false;
    if (System.currentTimeMillis() - preferences.getLong("update_checked", 0) > DAY) check(false);
  }

  void pause() {
    paused = true;
  }

  void close() {
    // Interrupts a running check or download; this executor takes no more tasks afterwards.
    executor.shutdownNow();
  }
}
