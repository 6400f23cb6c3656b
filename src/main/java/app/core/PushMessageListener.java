package app.core;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push messages that PushNotificationReceiver dispatches.
 */
public interface PushMessageListener {
   void onMessage(RemoteMessage message);

   String getFullClassName();
}
