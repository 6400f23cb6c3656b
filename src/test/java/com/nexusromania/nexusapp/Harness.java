package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.core.ContainerIds;
import app.core.GeolocationPlugin;
import app.core.NexusWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as the system would and drives its web view. */
final class Harness {
   private static final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

   static ActivityController<MainActivity> start(Intent intent) {
      started.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
      return started.get(started.size() - 1);
   }

   /** Destroys the started activities, as the system would, so that none outlives its test. */
   static void destroyAll() {
      for (ActivityController<MainActivity> controller : started) {
         controller.destroy();
      }
      started.clear();
   }

   static NexusWebView webView(Activity activity) {
      return (NexusWebView) ((FrameLayout) activity.findViewById(ContainerIds.containerId)).getChildAt(0);
   }

   static GeolocationPlugin bridge(NexusWebView webView) {
      return (GeolocationPlugin) shadowOf(webView).getJavascriptInterface("android");
   }

   static void idle(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   /** The page started and finished loading, and its queued scripts ran. */
   static void pageLoaded(NexusWebView webView, String url) {
      WebViewClient client = shadowOf(webView).getWebViewClient();
      client.onPageStarted(webView, url, null);
      client.onPageFinished(webView, url);
      idle(400);
   }

   static String lastJs(NexusWebView webView) {
      idle(0);
      return shadowOf(webView).getLastEvaluatedJavascript();
   }

   static String dialogText() {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
   }

   /** The user refuses every permission of the activity's last request. */
   static void denyLastPermissionRequest(MainActivity activity) {
      ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
      int[] results = new int[asked.requestedPermissions.length];
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
   }

   /** DownloadManager finishes the download the app enqueued last. */
   static void completeDownload(Activity activity) {
      DownloadManager manager = activity.getSystemService(DownloadManager.class);
      long id = 0;
      while (shadowOf(manager).getRequest(id) == null) {
         id++;
      }
      activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
      idle(0);
   }

   /** Waits up to five seconds for work on other threads to show a dialog with that text. */
   static void awaitDialog(String text) throws InterruptedException {
      for (int i = 0; i < 250 && !text.equals(dialogText()); i++) {
         Thread.sleep(20);
         idle(0);
      }
      assertEquals(text, dialogText());
   }
}
