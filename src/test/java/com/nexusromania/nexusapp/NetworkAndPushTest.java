/*
 * Covers how MainActivity reacts to connectivity broadcasts and to push messages. start launches
 * the activity and marks the start page as loaded. network sets or clears the shadow's active
 * network, sends CONNECTIVITY_ACTION and runs the main looper so that the receiver acts. The push
 * tests call the service's onMessageReceived directly with a data bundle, then read which URL the
 * web view last loaded or how many times it reloaded.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.core.GeolocationPlugin;
import app.core.NexusWebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndPushTest {
   private static final String ERROR_PAGE = "file:///android_asset/error.html";
   private MainActivity activity;
   private NexusWebView webView;

   private void start(Intent intent) {
      activity = Harness.start(intent).get();
      webView = Harness.webView(activity);
      Harness.pageLoaded(webView, "https://www.example.net/en/");
   }

   /**
    * With false, no active network is set at all, which the app must read as offline; with true, a
    * connected Wi-Fi network is installed.
    */
   private void network(boolean up) {
      ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
      shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
      activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      Harness.idle(0);
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   @Test
   public void networkLossShowsTheDialogAndItsReturnLoadsThePendingPage() {
      start(null);
      GeolocationPlugin bridge = Harness.bridge(webView);
      // hasNet reports 1 while connected and -1 once the loss broadcast has been handled.
      assertEquals(1, bridge.hasNet());
      network(false);
      Dialog noNet = ShadowDialog.getLatestDialog();
      assertTrue(noNet.isShowing());
      assertEquals(-1, bridge.hasNet());
      network(true);
      assertFalse(noNet.isShowing());

      network(false);
      // A load while offline is diverted to the bundled error page and stores the offline text as
      // the last error; the requested URL is kept for later.
      webView.loadUrl("https://www.example.net/en/later");
      assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
      assertEquals(activity.getString(R.string.offline), bridge.getLastError());
      // The error page is marked as started before the network returns, and the return then loads
      // the kept URL in its place.
      shadowOf(webView).getWebViewClient().onPageStarted(webView, ERROR_PAGE, null);
      network(true);
      assertEquals("https://www.example.net/en/later", shadowOf(webView).getLastLoadedUrl());
   }

   @Test
   public void noNetDialogCanBeTurnedOff() {
      start(null);
      // With the dialog turned off through the bridge, losing the network shows no dialog at all.
      Harness.bridge(webView).enableNoNetDialog(false);
      network(false);
      assertNull(ShadowDialog.getLatestDialog());
   }

   @Test
   public void pushMessagesLoadForcedLinksAndResolveLinks() {
      start(null);
      PushNotificationReceiver service = Robolectric.setupService(PushNotificationReceiver.class);
      Bundle data = new Bundle();
      data.putString("forceLink", "https://www.example.net/en/sale");
      service.onMessageReceived(new RemoteMessage(data));
      Harness.idle(0);
      // forceLink loads its absolute URL as given.
      assertEquals("https://www.example.net/en/sale", shadowOf(webView).getLastLoadedUrl());

      data.clear();
      // A relative link resolves against the page being shown: news/1 against /en/sale gives
      // /en/news/1.
      data.putString("link", "news/1");
      service.onMessageReceived(new RemoteMessage(data));
      Harness.idle(0);
      assertEquals("https://www.example.net/en/news/1", shadowOf(webView).getLastLoadedUrl());
      data.clear();
      // The forced link on port 8443 becomes the current page, so the root-relative /ro/news/2
      // keeps that host and port.
      data.putString("forceLink", "https://www.example.net:8443/en/sale");
      service.onMessageReceived(new RemoteMessage(data));
      Harness.idle(0);
      data.clear();
      data.putString("link", "/ro/news/2");
      service.onMessageReceived(new RemoteMessage(data));
      Harness.idle(0);
      assertEquals("https://www.example.net:8443/ro/news/2", shadowOf(webView).getLastLoadedUrl());

      // The bundle still holds the last link; what is checked is that forceRefresh causes exactly
      // one reload.
      data.putString("forceRefresh", "1");
      service.onMessageReceived(new RemoteMessage(data));
      Harness.idle(0);
      assertEquals(1, shadowOf(webView).getReloadInvocations());
   }

   @Test
   public void launchIntentFromAPushMessageIsApplied() {
      // A launch intent carrying google.message_id is handled like a push message, so its
      // forceLink replaces the start page.
      Intent launch = new Intent().putExtra("google.message_id", "m1").putExtra("forceLink", "https://www.example.net/en/promo");
      start(launch);
      assertEquals("https://www.example.net/en/promo", shadowOf(webView).getLastLoadedUrl());
   }
}
