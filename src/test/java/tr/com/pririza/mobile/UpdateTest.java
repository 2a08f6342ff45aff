/*
 * Checks the updater, UpdateApkProvider and the About dialog against MarketServer. The server's
 * version answer names a newer build, with the SHA-256 of the file it serves. Screen marks the
 * update check as done today before each test. Only the test that resets update_checked sees the
 * check run by itself; the others start it from About or call the updater directly.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The updater, the provider that hands its file to the installer, and About. */
public class UpdateTest extends Screen {

  /**
   * Opens About from the markets tab; its title shows the app name and the installed version.
   */
  void about() {
    click("Mağazalar");
    click("Uygulama hakkında");
    assertEquals("Çokuygun · 1.0.4", shadowOf(dialog()).getTitle().toString());
  }

  @Test
  public void aboutOffersTheNewerVersionDownloadsItAndStartsTheInstaller() {
    open();
    about();
    // In About, the negative button starts the update check, as the wait for the new-version
    // dialog shows.
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    until(() -> "Yeni sürüm: 1.0.5".equals(shadowOf(dialog()).getTitle().toString()));
    // Accepting downloads the file, then starts a view intent for the provider's URI with its MIME
    // type and a read grant.
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(UpdateApkProvider.uri(activity), install.getData());
    assertEquals(UpdateApkProvider.MIME, install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(UpdateApkProvider.file(activity).length() > 0);
  }

  @Test
  public void resumeChecksOnceADayAndAnUpToDateAppSaysSo() throws Exception {
    // Zero makes the daily check due, so opening the activity shows the offer dialog by itself.
    preferences().edit().putLong("update_checked", 0).commit();
    open();
    until(() -> dialog() != null);
    AlertDialog offered = dialog();
    offered.dismiss();
    // Resuming again on the same day opens no new dialog, so the latest dialog is still the
    // dismissed one.
    controller.pause().resume();
    settle();
    assertSame(offered, dialog());
    // Raising the installed version code to 105 leaves the offered build no newer, so a manual
    // check says the app is up to date.
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 105;
    activity.updater.check(true);
    until(() -> "Uygulama güncel.".equals(toast()));
  }

  @Test
  public void aDownloadWithTheWrongDigestIsRefused() throws Exception {
    open();
    // "00" cannot equal a SHA-256 hex digest of 64 characters, so the check after download must
    // fail.
    activity.updater.download(
        new JSONObject().put("url", "/downloads/cokuygun-1.0.5.apk").put("sha256", "00"));
    until(() -> toast().startsWith("Güncelleme indirilemedi."));
    // A refused download leaves no file behind and starts no installer.
    assertFalse(UpdateApkProvider.file(activity).exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aboutOpensTheWebSite() {
    open();
    about();
    press(dialog(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(Uri.parse("https://pririza.com.tr"),
        shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void theProviderServesItsOneFileReadOnly() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Writes a three-byte file so that the reported size can be checked.
    File file = UpdateApkProvider.file(context);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("apk".getBytes("UTF-8"));
    }
    ContentResolver resolver = context.getContentResolver();
    Uri uri = UpdateApkProvider.uri(context);
    assertEquals(UpdateApkProvider.MIME, resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("Market-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals("apk", new String(in.readAllBytes(), "UTF-8"));
    }
    // The same URI with a query counts as another URI: query returns null for it, and each other
    // call on it throws.
    Uri other = Uri.parse(uri + "?x=1");
    assertNull(resolver.query(other, null, null, null, null));
    // Each call must throw a RuntimeException. The open helper turns the provider's
    // FileNotFoundException into one so that it counts.
    for (Runnable refused : new Runnable[] {
        () -> resolver.getType(other),
        () -> resolver.insert(uri, null),
        () -> resolver.delete(uri, null, null),
        () -> open(resolver, other, "r"),
        () -> open(resolver, uri, "w"),
        () -> open(resolver, uri, "rw")}) {
      try {
        refused.run();
        fail("not refused");
      } catch (RuntimeException expected) {
        // refused
      }
    }
  }

  /**
   * Turns the refusal, a FileNotFoundException, into an IllegalStateException. Any other I/O error
   * becomes an AssertionError, which is not a RuntimeException, so it escapes the catch and fails
   * the test.
   */
  static void open(ContentResolver resolver, Uri uri, String mode) {
    try {
      resolver.openFileDescriptor(uri, mode).close();
    } catch (FileNotFoundException e) {
      throw new IllegalStateException(e);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }
}
