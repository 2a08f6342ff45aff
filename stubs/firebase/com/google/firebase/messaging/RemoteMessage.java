/*
 * Stand-in for Firebase Cloud Messaging's push message (see FirebaseMessagingService here): the app
 * never reads its payload, so it only wraps the bundle that a push carries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
  final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }
}
