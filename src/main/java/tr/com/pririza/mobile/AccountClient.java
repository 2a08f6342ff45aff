package tr.com.pririza.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's network side: sign-in, push token, price alarms and notices. Every call blocks,
 * so callers run it on IO or another background thread. State lives in the app's preferences.
 */
final class AccountClient {
  /** One thread, so account calls never overlap. */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();
  static final int JOB = 1;
  final Context context;
  final SharedPreferences preferences;

  AccountClient(Context context) {
    this.context = context;
    preferences = context.getSharedPreferences("pririza-comparison-v1", Context.MODE_PRIVATE);
  }

  boolean signedIn() {
    return !preferences.getString("session", "").isEmpty();
  }

  /** Posts the body, with the stored session added, to one account action. */
  private JSONObject call(String action, JSONObject body) throws Exception {
    body.put("session", preferences.getString("session", ""));
    byte[] answer =
        Repository.download(
            Repository.ORIGIN + "/api/mobile/account?action=" + action, 65536, body.toString());
    return new JSONObject(new String(answer, "UTF-8"));
  }

  /** Stores the session, sends a stored push token and schedules the background notice job. */
  void signIn(String email, String password) throws Exception {
    JSONObject json = call("login", new JSONObject().put("email", email).put("password", password));
    preferences
        .edit()
        .putString("session", json.getString("session"))
        .putString("email", json.optString("email", email))
        .putBoolean("token_sent", false)
        .commit();
    try {
      sendToken();
    } catch (Exception e) {
      // sync sends it again.
    }
    context
        .getSystemService(JobScheduler.class)
        .schedule(
            new JobInfo.Builder(JOB, new ComponentName(context, NoticeJob.class))
                .setPeriodic(60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
  }

  /** Forgets the session and what belongs to the account, and cancels the notice job. */
  void signOut() {
    preferences
        .edit()
        .remove("session")
        .remove("email")
        .remove("alarms")
        .remove("notices")
        .remove("notice_after")
        .remove("unread")
        .putBoolean("token_sent", false)
        .commit();
    context.getSystemService(JobScheduler.class).cancel(JOB);
  }

  /** Keeps a new push token and, when signed in, sends it; a failed send is repeated by sync. */
  void token(String token) {
    preferences.edit().putString("push_token", token).putBoolean("token_sent", false).commit();
    if (!signedIn()) return;
    try {
      sendToken();
    } catch (Exception e) {
      // sync sends it again.
    }
  }

  private void sendToken() throws Exception {
    String token = preferences.getString("push_token", "");
    if (token.isEmpty() || preferences.getBoolean("token_sent", false)) return;
    call("push", new JSONObject().put("token", token));
    preferences.edit().putBoolean("token_sent", true).commit();
  }

  void sync() throws Exception {
    if (!signedIn()) return;
    sendToken();
    JSONObject json = call("sync", new JSONObject());
    preferences
        .edit()
        .putString("email", json.optString("email"))
        .putInt("alarms", json.optInt("alarms"))
        .commit();
  }

  void alarm(int id, double price) throws Exception {
    call("alarm", new JSONObject().put("product_id", id).put("price", price));
  }

  /**
   * Reads the notices after the newest one kept, keeps the newest 50, newest first, and counts the
   * new ones as unread. With notify, each new notice is also posted as a system notification.
   */
  void poll(boolean notify) throws Exception {
    if (!signedIn()) return;
    int after = preferences.getInt("notice_after", 0);
    JSONArray arrived = call("notices", new JSONObject().put("after", after)).optJSONArray("notices");
    if (arrived == null || arrived.length() == 0) return;
    JSONArray kept = new JSONArray();
    for (int i = arrived.length() - 1; i >= 0; i--) {
      JSONObject notice = arrived.getJSONObject(i);
      after = Math.max(after, notice.optInt("id"));
      if (kept.length() < 50) kept.put(notice);
      if (notify) post(notice);
    }
    JSONArray stored = notices();
    for (int i = 0; i < stored.length() && kept.length() < 50; i++) kept.put(stored.get(i));
    preferences
        .edit()
        .putString("notices", kept.toString())
        .putInt("notice_after", after)
        .putInt("unread", Math.min(kept.length(), unread() + arrived.length()))
        .commit();
  }

  JSONArray notices() {
    try {
      return new JSONArray(preferences.getString("notices", "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  int unread() {
    return preferences.getInt("unread", 0);
  }

  void read() {
    preferences.edit().putInt("unread", 0).apply();
  }

  /** One system notification whose tap opens MainActivity's inbox. */
  private void post(JSONObject notice) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(
          new NotificationChannel(
              "notices", "Fiyat bildirimleri", NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, "notices");
    } else {
      builder = new Notification.Builder(context);
    }
    Intent open =
        new Intent(context, MainActivity.class)
            .putExtra("open_inbox", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int id = notice.optInt("id");
    builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(notice.optString("title"))
        .setContentText(notice.optString("text"))
        .setAutoCancel(true)
        .setContentIntent(
            PendingIntent.getActivity(
                context,
                id,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    manager.notify(id, builder.build());
  }
}
