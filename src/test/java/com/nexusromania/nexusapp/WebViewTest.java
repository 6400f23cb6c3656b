/*
 * Drives MainActivity's web view clients directly to check link routing, load errors, downloads,
 * file choosing, page dialogs and permission prompts. setUp starts the activity through Harness
 * and keeps the WebViewClient and WebChromeClient given to the view. Each test calls their
 * callbacks as the web view would, then inspects started intents, the latest dialog, the
 * DownloadManager queue or the last loaded URL. Waiting is done by advancing the main looper, or
 * by Harness.await polling where a real HTTP server answers on its own threads.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.core.NexusWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
   private MainActivity activity;
   private NexusWebView webView;
   private WebViewClient client;
   private WebChromeClient chrome;

   @Before
   public void setUp() {
      activity = Harness.start(null).get();
      webView = Harness.webView(activity);
      client = shadowOf(webView).getWebViewClient();
      chrome = shadowOf(webView).getWebChromeClient();
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   @Test
   public void internalLinksStayWithTheLoadingDialogOthersOpenAnotherApp() {
      // A link on another host of the same domain stays in the web view (false), and the loading
      // dialog appears only after 2000 ms of looper time, not at once.
      assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example.net/cart"));
      assertNull(ShadowDialog.getLatestDialog());
      Harness.idle(2000);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());

      // A link on a foreign host returns true and starts an intent that carries the URL as its
      // data.
      assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.org/x"));
      assertEquals(Uri.parse("https://other.org/x"), shadowOf(activity).getNextStartedActivity().getData());
      // checkActivities(true) makes starting an activity fail when no handler exists, so the next
      // foreign link shows the no_app_for_link dialog instead.
      shadowOf(activity.getApplication()).checkActivities(true);
      assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.org/y"));
      assertEquals(activity.getString(R.string.no_app_for_link), Harness.dialogText());
   }

   @Test
   public void loadErrorShowsTheErrorPageWithBackAndRetryLinks() throws Exception {
      Harness.pageLoaded(webView, "https://www.example.net/en/");
      // After a failure the error page is loaded. The bridge keeps HTML that starts with
      // load_error, includes the description, and links back to the previous page and retry to the
      // failed URL.
      client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", "https://www.example.net/en/a");
      assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
      String html = Harness.bridge(webView).getLastError();
      assertTrue(html.startsWith(activity.getString(R.string.load_error)));
      assertTrue(html.contains("net::ERR_CONNECTION_REFUSED"));
      assertTrue(html.contains("<a href='https://www.example.net/en/'>" + activity.getString(R.string.go_back)));
      assertTrue(html.contains("<a href='https://www.example.net/en/a'>" + activity.getString(R.string.retry)));
      // The bundled error page must fetch that HTML through the bridge's getLastError.
      try (InputStream page = activity.getAssets().open("error.html")) {
         assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("android.getLastError()"));
      }

      // Once shown, the error page is not loaded again, even when it did not read the error.
      int[] loads = {0};
      // Navigations are counted from here on: once the second error's page has finished, a further
      // second of looper time must add none.
      webView.addNavigationListener((url, view) -> loads[0]++);
      client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", "https://www.example.net/en/b");
      Harness.pageLoaded(webView, "file:///android_asset/error.html");
      int shown = loads[0];
      Harness.idle(1000);
      assertEquals(shown, loads[0]);
   }

   @Test
   public void downloadsGoToDownloadManagerAndEndWithTheFinishedDialog() {
      DownloadManager manager = activity.getSystemService(DownloadManager.class);
      // The file name report.pdf comes from the Content-Disposition header and is shown in the
      // finished dialog.
      shadowOf(webView).getDownloadListener().onDownloadStart("https://www.example.net/get?id=4", "ua",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
      assertEquals(1, shadowOf(manager).getRequestCount());
      Harness.completeDownload(activity);
      assertEquals(activity.getString(R.string.download_finished, "report.pdf"), Harness.dialogText());
      // The neutral button shares the file: the started chooser wraps an intent whose stream is a
      // content URI.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
      Harness.idle(0);
      Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("content", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

      // A finished page that is not HTML is downloaded too; an HTML page is not.
      client.onPageFinished(webView, "https://www.example.net/en/");
      // The callback gets the page's answer as a JSON string "type~title". Only a type other than
      // text/html queues a download, so the count goes from 1 to 2 only for the PDF.
      shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"text/html~Home\"");
      assertEquals(1, shadowOf(manager).getRequestCount());
      client.onPageFinished(webView, "https://www.example.net/doc");
      shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"application/pdf~doc.pdf (1 page)\"");
      assertEquals(2, shadowOf(manager).getRequestCount());
   }

   @Test
   public void dlhttpLinksAreFetchedByTheAppWithTheServersErrorShown() throws Exception {
      // slow holds back the /slow answer until the test releases it, so the timeout can pass
      // first; the cached thread pool keeps the held exchange from blocking the others.
      CountDownLatch slow = new CountDownLatch(1);
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", exchange -> {
         if (exchange.getRequestURI().getPath().equals("/slow")) {
            try {
               slow.await();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }
         // Only /notes.txt succeeds; any other path gets status 567 with the body "Quota
         // exceeded", which the app must show as the dialog text.
         boolean ok = exchange.getRequestURI().getPath().equals("/notes.txt");
         byte[] body = (ok ? "hello" : "Quota exceeded").getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/plain");
         exchange.sendResponseHeaders(ok ? 200 : 567, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         String base = "dlhttp://localhost:" + server.getAddress().getPort();
         // A dlhttp link returns true, and its result shows as a dialog once the background fetch
         // ends, hence awaitDialog rather than an assertion at once.
         assertTrue(client.shouldOverrideUrlLoading(webView, base + "/notes.txt"));
         Harness.awaitDialog(activity.getString(R.string.download_finished, "notes.txt"));
         assertTrue(client.shouldOverrideUrlLoading(webView, base + "/big.zip"));
         Harness.awaitDialog("Quota exceeded");

         // Past the timeout the task fails once; the answer that comes later changes nothing.
         Harness.pageLoaded(webView, "https://www.example.net/en/");
         assertTrue(client.shouldOverrideUrlLoading(webView, base + "/slow"));
         Harness.idle(0);
         // Idling 0 ms lets the fetch begin; 300000 ms of looper time then passes its timeout and
         // shows load_timeout.
         Harness.idle(300000);
         assertEquals(activity.getString(R.string.load_timeout), Harness.dialogText());
         AlertDialog timedOut = ShadowAlertDialog.getLatestAlertDialog();
         slow.countDown();
         Thread.sleep(200);
         Harness.idle(0);
         // After the held answer is released, the latest dialog must still be the timeout one, so
         // the late answer shows nothing new.
         assertEquals(timedOut, ShadowAlertDialog.getLatestAlertDialog());
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void fileChooserOffersTheCameraAndHandsTheChosenFileToThePage() {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      // The one-slot array lets the lambda keep the URIs the chooser hands back.
      Uri[][] chosen = new Uri[1][];
      chrome.onShowFileChooser(webView, uris -> chosen[0] = uris, null);
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
      // With camera permission granted, the chooser carries initial intents, the extra choices
      // beside the file picker.
      assertTrue(started.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
      Uri file = Uri.parse("content://media/external/file/7");
      // A RESULT_OK carrying a data URI must reach the page's callback as its only URI.
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
      assertEquals(file, chosen[0][0]);
   }

   @Test
   public void pageDialogsAnswerThePage() {
      Object[] answer = new Object[1];
      // The JsResult callback stores the result once the dialog resolves it.
      JsResult confirm = new JsResult(result -> answer[0] = result.getResult());
      chrome.onJsConfirm(webView, "u", "Sure?", confirm);
      assertEquals("Sure?", Harness.dialogText());
      // The negative button cancels the confirm.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      Harness.idle(0);
      assertTrue(shadowOf(confirm).wasCancelled());

      chrome.onJsPrompt(webView, "u", "Name?", "Ana", new JsPromptResult(result -> answer[0] = ((JsPromptResult) result).getStringResult()));
      // Nothing is typed, so the positive button answers the prompt with its default value, Ana.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Harness.idle(0);
      assertEquals("Ana", answer[0]);

      chrome.onJsBeforeUnload(webView, "u", "Leave?", new JsResult(result -> answer[0] = result.getResult()));
      AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
      // The positive button of the before-unload dialog reads leave_page, and pressing it confirms
      // with true.
      assertEquals(activity.getString(R.string.leave_page), leave.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
      leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Harness.idle(0);
      assertEquals(true, answer[0]);
   }

   @Test
   public void locationAndCameraPromptsFollowTheAppsPermissions() {
      Object[] allowed = new Object[1];
      // The geolocation prompt follows the app's own permission request, so refusing that request
      // passes allow=false to the callback.
      chrome.onGeolocationPermissionsShowPrompt("https://www.example.net", (origin, allow, retain) -> allowed[0] = allow);
      Harness.denyLastPermissionRequest(activity);
      assertEquals(false, allowed[0]);

      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      // With camera permission held, a video capture request is granted for exactly the resource
      // it asked for.
      chrome.onPermissionRequest(new PermissionRequest() {
         public Uri getOrigin() { return null; }
         public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
         public void grant(String[] resources) { allowed[0] = resources[0]; }
         public void deny() { allowed[0] = "denied"; }
      });
      assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, allowed[0]);
   }
}
