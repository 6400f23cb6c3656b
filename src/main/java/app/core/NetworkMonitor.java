package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nexusromania.nexusapp.NexusApp;

import java.util.ArrayList;

/**
 * The network monitor: watches the system's connectivity and tells its listeners, on the main
 * thread, when the network comes or goes.
 */
public class NetworkMonitor {
   private static final ArrayList<NetworkStateListener> listeners = new ArrayList<>();
   private static Context watched = null;
   private static boolean connected = true;

   private static final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean now = isConnected();
         if (now == connected) {
            return;
         }

         connected = now;
         for (NetworkStateListener listener : new ArrayList<>(listeners)) {
            listener.onNetworkChanged(now);
         }
      }
   };

   /**
    * True when the network is up now.
    */
   public static boolean isConnected() {
      ConnectivityManager manager = (ConnectivityManager) NexusApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager.getActiveNetworkInfo();
      return info != null && info.isConnected();
   }

   /**
    * Registers the listener once and returns whether the network is up now.
    */
   public static synchronized boolean addListener(NetworkStateListener listener) {
      // The receiver is registered once for each application context (one in the app).
      Context context = NexusApp.getAppContext();
      if (watched != context) {
         watched = context;
         context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      }

      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }

      connected = isConnected();
      return connected;
   }

   public static synchronized void removeListener(NetworkStateListener listener) {
      listeners.remove(listener);
   }
}
