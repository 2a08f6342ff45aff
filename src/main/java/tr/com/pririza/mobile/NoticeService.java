package tr.com.pririza.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** FCM entry point: registers rotated tokens and polls for notices on each message. */
public final class NoticeService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    new AccountClient(this).token(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // A push only triggers a poll; the message payload is never read.
    AccountClient client = new AccountClient(this);
    try {
      // A failure is dropped so one bad poll cannot crash the messaging service.
      client.poll(true);
    } catch (Exception e) {
      // Polling on a push wake is best-effort.
    }
  }
}
