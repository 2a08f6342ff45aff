/*
 * Builds the account dialogs and the bell's unread badge on top of one AccountClient, and hands
 * each network call to the client's single IO thread through background or resume. Results come
 * back with runOnUiThread and are dropped while paused is set. Paused starts true, so nothing is
 * drawn until resume runs, and pause sets it again. The sign-in and alarm forms stay open until
 * their background call succeeds and then dismiss themselves; a failure only shows a toast. The
 * unread count kept in preferences drives the badge, and opening the inbox sets it back to zero.
 */
package tr.com.pririza.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The account's screens: the bell with its unread count, sign-in, price alarms and the inbox. */
final class AccountUi {
  final MainActivity activity;
  final AccountClient client;
  /**
   * The badge text, set only by bell(); drawCount reads it, so bell must run before any drawCount
   * call.
   */
  TextView count;
  /** Results that arrive while the activity is paused leave the screen alone. */
  boolean paused = true;

  AccountUi(MainActivity activity) {
    this.activity = activity;
    client = new AccountClient(activity);
  }

  /**
   * Like Runnable, but it may throw checked exceptions, so client methods declared with throws
   * Exception fit as lambdas.
   */
  interface Task {
    void run() throws Exception;
  }

  /** Runs work on IO, then on the main thread runs done or shows the failure's message. */
  void background(Task work, Runnable done) {
    AccountClient.IO.execute(
        () -> {
          String error = null;
          try {
            work.run();
          } catch (Exception e) {
            // A failure with no message still shows a connection text instead of "null".
            error = e.getMessage() == null ? "Bağlantı kurulamadı." : e.getMessage();
          }
          // A copy that is never reassigned, because the lambda below cannot capture error, which
          // is assigned twice.
          String message = error;
          activity.runOnUiThread(
              () -> {
                // While paused, both the toast and done are skipped, so a sign-in that succeeds
                // then leaves its dialog open.
                if (paused) return;
                if (message != null) activity.toast(message);
                else done.run();
              });
        });
  }

  View bell() {
    // The cast relies on iconButton returning a FrameLayout, so the badge can be laid over the
    // icon.
    FrameLayout bell = (FrameLayout) activity.iconButton("bell", "Bildirimler", this::inbox);
    count = activity.text("", 9, MainActivity.WHITE, true);
    count.setGravity(Gravity.CENTER);
    count.setMinWidth(activity.dp(16));
    activity.rounded(count, MainActivity.PINK, 8, 0);
    // -2 is WRAP_CONTENT; the badge is 16 dp high and sits in the top end corner.
    bell.addView(count, new FrameLayout.LayoutParams(-2, activity.dp(16), Gravity.TOP | Gravity.END));
    drawCount();
    return bell;
  }

  void drawCount() {
    int unread = client.unread();
    // For example, 12 unread shows "9+", and 0 hides the badge.
    count.setText(unread > 9 ? "9+" : String.valueOf(unread));
    count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
  }

  EditText field(String hint, int type) {
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setHint(hint);
    field.setContentDescription(hint);
    field.setInputType(type);
    return field;
  }

  /** A dialog holding the views; its button runs submit, which closes it only when done. */
  void form(String title, String button, Consumer<AlertDialog> submit, View... views) {
    LinearLayout form = activity.column();
    activity.padded(form, 18);
    for (View view : views) form.addView(view);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(form)
            .setPositiveButton(button, null)
            .setNegativeButton("Vazgeç", null)
            .show();
    // Set after show, so that a refused or failed attempt keeps the form open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> submit.accept(dialog));
  }

  /** Signed out: the sign-in form. Signed in: the e-mail, the alarm count and sign-out. */
  void account() {
    if (client.signedIn()) {
      new AlertDialog.Builder(activity)
          .setTitle("Hesabım")
          .setMessage(
              client.preferences.getString("email", "")
                  + "\nFiyat alarmı: "
                  + client.preferences.getInt("alarms", 0))
          .setPositiveButton("Kapat", null)
          .setNegativeButton(
              "Çıkış yap",
              (dialog, which) -> {
                // Runs on the main thread; it only edits preferences and cancels the job, with no
                // network call.
                client.signOut();
                activity.updateAccountButton();
                drawCount();
                activity.toast("Çıkış yapıldı.");
              })
          .show();
      return;
    }
    EditText email =
        field("E-posta", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password =
        field("Şifre", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    form(
        "Giriş Yap",
        "Giriş Yap",
        dialog -> {
          String mail = email.getText().toString().trim();
          String secret = password.getText().toString();
          // Empty input is refused here, before any request; the dialog stays open.
          if (mail.isEmpty() || secret.isEmpty()) {
            activity.toast("E-posta ve şifrenizi girin.");
            return;
          }
          background(
              () -> client.signIn(mail, secret),
              () -> {
                dialog.dismiss();
                activity.updateAccountButton();
                activity.toast("Giriş yapıldı.");
                // Starts a sync and poll so the badge and the stored alarm count fill in right
                // after sign-in.
                resume();
              });
        },
        email,
        password);
  }

  /** Signed out it leads to sign-in; signed in it asks for a target price and sends the alarm. */
  void alarm(int id, String name, double price) {
    if (!client.signedIn()) {
      activity.toast("Fiyat alarmı kurmak için giriş yapın.");
      account();
      return;
    }
    if (noticesRefused()) {
      // The answer arrives with request code 72; the form opens either way.
      activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 72);
    }
    EditText target =
        field("Hedef fiyat (₺)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Locale.ROOT keeps a dot as the decimal sign, so 21999 becomes "21999.00".
    target.setText(String.format(Locale.ROOT, "%.2f", price));
    form(
        "Fiyat düşerse haber ver",
        "Alarm kur",
        dialog -> {
          double value;
          try {
            // A comma is taken as the decimal sign, so "19,99" gives 19.99; text that cannot be
            // parsed counts as 0.
            value = Double.parseDouble(target.getText().toString().trim().replace(',', '.'));
          } catch (NumberFormatException e) {
            value = 0;
          }
          // Written as !(value > 0), so zero, negative numbers and NaN are all refused.
          if (!(value > 0)) {
            activity.toast("Geçerli bir hedef fiyat girin.");
            return;
          }
          double chosen = value;
          background(
              () -> client.alarm(id, chosen),
              () -> {
                dialog.dismiss();
                activity.toast(
                    "Fiyat " + activity.money(chosen) + " ve altına inince haber vereceğiz.");
              });
        },
        activity.text(name, 14, MainActivity.INK, true),
        target);
  }

  /** On API 33 and up, notifications need a permission that the app does not hold. */
  boolean noticesRefused() {
    // Below API 33 this is always false, because no such permission is needed there.
    return Build.VERSION.SDK_INT >= 33
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED;
  }

  void permissionResult() {
    if (noticesRefused()) {
      activity.toast("Bildirim izni verilmedi. Fiyat bildirimleri yine de bildirim kutunuza gelir.");
    }
  }

  /** The stored notices, newest first; opening it marks them all read. */
  void inbox() {
    JSONArray notices = client.notices();
    // Opening the inbox marks every notice read, even when the list is empty.
    client.read();
    drawCount();
    AlertDialog.Builder builder =
        new AlertDialog.Builder(activity).setTitle("Bildirimler").setPositiveButton("Kapat", null);
    if (notices.length() == 0) {
      builder.setMessage("Henüz bildiriminiz yok.");
    } else {
      String[] items = new String[notices.length()];
      for (int i = 0; i < items.length; i++) {
        JSONObject notice = notices.optJSONObject(i);
        items[i] =
            notice.optString("title")
                + "\n"
                + notice.optString("text")
                + "\n"
                + activity.when(notice.optString("created"));
      }
      builder.setItems(
          items,
          (dialog, which) -> activity.openDetail(notices.optJSONObject(which).optInt("product_id")));
    }
    builder.show();
  }

  /** Signed in, syncs and polls in the background, then redraws the count. */
  void resume() {
    paused = false;
    // Paused is cleared first, so a signed-out resume still lets later background results show.
    if (!client.signedIn()) return;
    AccountClient.IO.execute(
        () -> {
          try {
            client.sync();
            // Passing false posts no system notifications while the app is in front; new notices
            // only raise the count.
            client.poll(false);
          } catch (Exception e) {
            // The next resume tries again.
          }
          activity.runOnUiThread(
              () -> {
                // Skips the redraw when the activity paused while the work ran.
                if (!paused) drawCount();
              });
        });
  }

  void pause() {
    paused = true;
  }
}
