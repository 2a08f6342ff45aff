/*
 * Robolectric tests on the Screen helpers that cover sign-in, price alarms and notices, driven
 * both through the activity's dialogs and straight through AccountClient. The helpers sign in the
 * fixed test account without the UI, find a form field by its hint, reach the JobScheduler to
 * count scheduled jobs, and find a posted notification by its title. A client built here on the
 * application opens the same preference file as the activity's client, so each side sees what the
 * other stores.
 */
package tr.com.pririza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

import market.MarketServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in, price alarms, notices on the bell, in the inbox and as notifications. */
public class AccountTest extends Screen {
  static final String EMAIL = "deneme@example.com";

  /**
   * Signs in on the test thread rather than on IO, so the call has finished when the helper
   * returns.
   */
  static AccountClient signIn() throws Exception {
    AccountClient client = new AccountClient(RuntimeEnvironment.getApplication());
    client.signIn(EMAIL, "Deneme123");
    return client;
  }

  static EditText field(AlertDialog dialog, String hint) {
    return (EditText) find(dialog.getWindow().getDecorView(), hint, true);
  }

  static JobScheduler jobs() {
    return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
  }

  static Notification notice(String title) {
    NotificationManager manager =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
    }
    // Null when no posted notification has that title.
    return null;
  }

  @Test
  public void signInRefusesEmptyAndWrongThenShowsTheAccountAndSignsOut() {
    open();
    click("Giriş Yap");
    AlertDialog form = dialog();
    // Empty fields are refused before any request.
    press(form, AlertDialog.BUTTON_POSITIVE);
    assertEquals("E-posta ve şifrenizi girin.", toast());
    field(form, "E-posta").setText(EMAIL);
    field(form, "Şifre").setText("yanlış");
    press(form, AlertDialog.BUTTON_POSITIVE);
    // A wrong password surfaces only as the failure toast, so the form must still be open.
    until(() -> "E-posta veya şifre hatalı.".equals(toast()));
    assertTrue(form.isShowing());
    field(form, "Şifre").setText("Deneme123");
    press(form, AlertDialog.BUTTON_POSITIVE);
    // Waits for the alarms key, which sync writes when resume runs after sign-in.
    until(() -> preferences().contains("alarms"));
    assertFalse(form.isShowing());
    // Sign-in schedules exactly one periodic notice job.
    assertEquals(1, jobs().getAllPendingJobs().size());
    click("Hesabım");
    assertTrue(shadowOf(dialog()).getMessage().toString()
        .matches(EMAIL + "\nFiyat alarmı: [0-9]+"));
    // The negative button of the signed-in dialog is the sign-out.
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(shows("Giriş Yap"));
    assertFalse(activity.accounts.client.signedIn());
    assertEquals(0, jobs().getAllPendingJobs().size());
  }

  @Test
  public void anAlarmLeadsToSignInAsksForNoticesAndReachesTheServer() throws Exception {
    open();
    activity.openDetail(3);
    detail(3);
    click("Fiyat düşerse haber ver");
    assertEquals("Fiyat alarmı kurmak için giriş yapın.", toast());
    // An alarm while signed out leads straight to the sign-in form.
    assertEquals("Giriş Yap", shadowOf(dialog()).getTitle().toString());
    dialog().dismiss();
    AccountClient client = signIn();
    click("Fiyat düşerse haber ver");
    // 72 is the request code the alarm form uses for the notification permission.
    assertEquals(72, shadowOf(activity).getLastRequestedPermission().requestCode);
    AlertDialog form = dialog();
    EditText target = field(form, "Hedef fiyat (₺)");
    // The product's price appears in the field, formatted with a dot and two decimals.
    assertEquals("21999.00", target.getText().toString());
    // Zero is refused, so the form stays open with a toast.
    target.setText("0");
    press(form, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Geçerli bir hedef fiyat girin.", toast());
    target.setText("20000");
    press(form, AlertDialog.BUTTON_POSITIVE);
    until(() -> !form.isShowing());
    assertTrue(toast().contains("20.000,00 ₺"));
    client.sync();
    assertTrue(preferences().getInt("alarms", 0) >= 1);
    // A denied answer should lead to the toast about notices still reaching the inbox.
    activity.onRequestPermissionsResult(72, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(toast().startsWith("Bildirim izni verilmedi."));
  }

  @Test
  public void aReachedAlarmShowsOnTheBellAndOpensFromTheInbox() throws Exception {
    open();
    signIn().alarm(7, 200);
    // Pausing and resuming runs the account resume, whose sync and poll raise the unread count.
    controller.pause().resume();
    until(() -> activity.accounts.count.getVisibility() == View.VISIBLE);
    click("Bildirimler");
    CharSequence[] items = shadowOf(dialog()).getItems();
    assertTrue(items[0].toString().startsWith("Fiyat düştü: Yayla Köy Yumurtası 30'lu\n"));
    // Opening the inbox resets the unread count, which hides the badge.
    assertEquals(View.GONE, activity.accounts.count.getVisibility());
    shadowOf(dialog()).clickOnItem(0);
    detail(7);
  }

  @Test
  public void aNotificationOpensTheInbox() throws Exception {
    AccountClient client = signIn();
    client.alarm(7, 200);
    // Passing true posts each new notice as a system notification.
    client.poll(true);
    Notification notification = notice("Fiyat düştü: Yayla Köy Yumurtası 30'lu");
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(intent.getBooleanExtra("open_inbox", false));
    open(intent);
    // Lets the activity's posted work run, so the inbox dialog has time to open.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals("Bildirimler", shadowOf(dialog()).getTitle().toString());
  }

  @Test
  public void theJobAndThePushServiceSyncSendTheTokenAndPoll() throws Exception {
    AccountClient client = signIn();
    NoticeService service = Robolectric.buildService(NoticeService.class).create().get();
    // nanoTime makes the token differ on each run, so a match proves that this call sent it.
    String token = "token-" + System.nanoTime();
    service.onNewToken(token);
    assertEquals(token, MarketServer.token(EMAIL));
    client.alarm(9, 90);
    // Even an empty push message should make the service poll and post the notice.
    service.onMessageReceived(new RemoteMessage(new Bundle()));
    assertTrue(notice("Fiyat düştü: Parlak Bulaşık Deterjanı 1,5 L") != null);
    client.alarm(10, 70);
    NoticeJob job = Robolectric.buildService(NoticeJob.class).create().get();
    // True means the job goes on working on another thread, so the test waits until it reports it
    // has finished.
    assertTrue(job.onStartJob(null));
    until(() -> shadowOf(job).getIsJobFinished());
    assertTrue(notice("Fiyat düştü: Parlak Çamaşır Suyu 3,5 L") != null);
  }

  @Test
  public void pollKeepsTheNewestFiftyAndCountsUnreadOnlyWhenSignedIn() throws Exception {
    // Built while signed out.
    AccountClient client = new AccountClient(RuntimeEnvironment.getApplication());
    JSONArray old = new JSONArray();
    // Fifty stored notices with id 0 already fill the 50-notice cap.
    for (int i = 0; i < 50; i++) old.put(new JSONObject().put("id", 0).put("title", "eski " + i));
    preferences().edit().putString("notices", old.toString()).putInt("unread", 49).commit();
    // Signed out, poll and sync return early, so unread stays 49 and no alarms key is written.
    client.poll(false);
    client.sync();
    assertEquals(49, client.unread());
    assertFalse(preferences().contains("alarms"));
    signIn().alarm(7, 200);
    // Signed in now: new notices go first and old ones fill up to 50, and unread becomes min(50,
    // 49 + new), which is 50.
    client.poll(false);
    JSONArray kept = client.notices();
    assertEquals(50, kept.length());
    // Newest first: the first notice kept has the highest id, which poll stored as notice_after.
    assertEquals(preferences().getInt("notice_after", 0), kept.getJSONObject(0).getInt("id"));
    assertTrue(kept.getJSONObject(0).getString("title").startsWith("Fiyat düştü"));
    assertEquals(50, client.unread());
  }
}
