/*
 * Keeps a static list of listeners and at most one undelivered message, shared by the service and
 * the app's own code. Every method holds the class lock, so registration, removal and dispatch
 * never interleave.
 */
package com.nexusromania.nexusapp;

import android.content.Context;
import android.os.Handler;

import app.core.PushMessageListener;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

/**
 * Receives the push messages and hands them, on the main thread, to the registered listeners. A
 * message that comes while none is registered waits for the next one.
 */
public class PushNotificationReceiver extends FirebaseMessagingService {
   private static final ArrayList<PushMessageListener> receivers = new ArrayList<>();
   /**
    * Only the latest message is kept: a second message that arrives while no listener is
    * registered replaces the first.
    */
   private static RemoteMessage pending = null;

   @Override
   public void onMessageReceived(RemoteMessage message) {
      dispatchMessage(message, this);
   }

   public static synchronized void dispatchMessage(RemoteMessage message, Context context) {
      if (receivers.isEmpty()) {
         pending = message;
         return;
      }

      Handler handler = new Handler(context.getMainLooper());
      for (PushMessageListener receiver : receivers) {
         // Each listener gets its own posted call, so it runs later on the main thread, after
         // dispatchMessage has returned.
         handler.post(() -> receiver.onMessage(message));
      }
   }

   public static synchronized void registerReceiver(PushMessageListener receiver) {
      receivers.add(receiver);
      if (pending != null) {
         RemoteMessage message = pending;
         pending = null;
         // This runs while still holding the class lock, which Java monitors allow to be taken
         // again. The pending message goes to every registered listener, not only the new one.
         dispatchMessage(message, NexusApp.getAppContext());
      }
   }

   public static synchronized void unregisterReceiver(PushMessageListener receiver) {
      receivers.remove(receiver);
   }
}
