package com.nexusromania.nexusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.core.ContainerIds;
import app.core.GeolocationPlugin;
import app.core.NexusWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts MainActivity as the system would and drives its web view. */
final class Harness {
   private static final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

   static ActivityController<MainActivity> start(Intent intent) {
      // As on a phone, Download lies in external storage; one folder for every test keeps the
      // FileProvider's cached roots right.
      Path storage = Paths.get("target", "storage").toAbsolutePath();
      ShadowEnvironment.setExternalStorageDirectory(storage);
      ShadowEnvironment.setExternalStoragePublicDirectory(storage);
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

   /** Waits up to five seconds for work on other threads to get that far. */
   static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
         Thread.sleep(20);
         idle(0);
      }
      assertTrue(condition.getAsBoolean());
   }

   static void awaitDialog(String text) throws InterruptedException {
      await(() -> text.equals(dialogText()));
   }

   /**
    * A log server on this machine, with the app's log_url pointed at it before RemoteLogger is
    * made: it records each form post and answers what answer gives.
    */
   static HttpServer startLogServer(List<Map<String, String>> posts, Supplier<String> answer) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/log", exchange -> {
         Map<String, String> fields = new HashMap<>();
         for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
         }
         byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
         synchronized (posts) {
            posts.add(fields);
         }
      });
      server.start();
      metaData().putString("log_url", "http://localhost:" + server.getAddress().getPort() + "/log");
      return server;
   }

   /** The app's meta-data, which the app reads as it goes. */
   static Bundle metaData() {
      Context context = RuntimeEnvironment.getApplication();
      return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
   }
}
