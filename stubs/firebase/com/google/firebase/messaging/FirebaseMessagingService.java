/*
 * Stand-in for Firebase Cloud Messaging's service base class: the real library is served only as
 * an AAR and its pushes come from Google's servers, which can't be had here. It holds just what
 * NoticeService overrides; a push or a new token reaches the app by calling these methods.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
