/*
 * Forwards each Firebase Cloud Messaging data payload to RemoteDeviceManager, and sends a
 * heartbeat when the messaging token changes; the new token itself is not passed on.
 */
package br.com.miririo.protecaopessoal;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class RemoteMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage message) {
    RemoteDeviceManager.handleRemoteMessage(this, message.getData());
  }

  @Override public void onNewToken(String token) {
    RemoteDeviceManager.heartbeat(this);
  }
}
