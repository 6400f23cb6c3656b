/*
 * Checks that the in-memory log reaches a debug page only while a Debug folder exists under the
 * public Download directory. openDebugPage logs a line through RemoteLogger, drives the web view
 * client through the start and finish of the debug URL, and runs the main looper so that queued
 * scripts run. The test then takes the buffer number out of the setDebug script and reads the log
 * text through the page's bridge. Each change to the folder is followed by a pause and resume,
 * after which the first activity is expected to be destroyed.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebViewClient;

import app.core.NexusWebView;
import app.core.RemoteLogger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {
   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   /** Logs a line and opens the debug page; returns the script the page was given, if any. */
   private String openDebugPage(NexusWebView webView, String line) {
      RemoteLogger.getInstance().info(line);
      WebViewClient client = shadowOf(webView).getWebViewClient();
      client.onPageStarted(webView, "https://www.example.net/en/Debug.html", null);
      Harness.idle(0);
      client.onPageFinished(webView, "https://www.example.net/en/Debug.html");
      Harness.idle(400);
      return shadowOf(webView).getLastEvaluatedJavascript();
   }

   @Test
   public void theLogReachesTheDebugPageWhileTheFolderExists() {
      ActivityController<MainActivity> controller = Harness.start(null);
      MainActivity first = controller.get();
      // Without the folder the page must not get the setDebug script, but the line is still
      // logged; it shows up later in the text.
      assertNotEquals("try{setDebug(1)}catch(e){}", openDebugPage(Harness.webView(first), "not shown"));

      File folder = new File(Environment.getExternalStoragePublicDirectory("Download"), "Debug");
      // mkdirs returns true only if no earlier run left the folder behind; the delete further down
      // removes it again.
      assertTrue(folder.mkdirs());
      controller.pause().resume();
      Harness.idle(0);
      assertTrue(first.isDestroyed());

      NexusWebView webView = Harness.webView(controller.get());
      // The whole script must match, and the captured digits are the number that getStringBuffer
      // takes.
      Matcher script = Pattern.compile("try\\{setDebug\\((\\d+)\\)\\}catch\\(e\\)\\{\\}")
            .matcher(openDebugPage(webView, "first line"));
      assertTrue(script.matches());
      String text = Harness.bridge(webView).getStringBuffer(Integer.parseInt(script.group(1)));
      assertNotNull(text);
      assertTrue(text.contains("(2) first line\n"));
      // Newer lines come before older ones: "first line" was logged after "not shown" yet appears
      // ahead of it.
      assertTrue(text.indexOf("first line") < text.indexOf("not shown"));

      // The folder goes while a debug page is still loading: the next activity's view gets no log.
      shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.example.net/en/Debug.html", null);
      Harness.idle(0);
      assertTrue(folder.delete());
      controller.pause().resume();
      Harness.idle(0);
      NexusWebView next = Harness.webView(controller.get());
      RemoteLogger.getInstance().info("after removal");
      // String.valueOf turns a null last script into "null", so the check also holds when the new
      // view has evaluated nothing.
      assertFalse(String.valueOf(Harness.lastJs(next)).contains("setDebug"));
   }
}
