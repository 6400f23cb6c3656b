/*
 * Checks remote logging end to end against a local HTTP server. Error console lines are buffered
 * to files, posted with the token the page set, and their buffer is removed once the server
 * answers OK. answer is volatile because the server thread reads it while the test thread changes
 * it. The test also checks that WakeLockManager releases every Wi-Fi lock when they are held past
 * the wake lock's timeout.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.core.NexusWebView;
import app.core.WakeLockManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingTest {
   private final List<Map<String, String>> posts = new ArrayList<>();
   private volatile String answer = "OK";
   private HttpServer server;

   @After
   public void tearDown() {
      Harness.destroyAll();
      server.stop(0);
   }

   /**
    * Lists pending upload buffers in the files folder by their error.log.buf. prefix; an empty
    * array means no buffer is waiting.
    */
   private String[] buffers(Context context) {
      return context.getFilesDir().list((dir, name) -> name.startsWith("error.log.buf."));
   }

   @Test
   public void linesAtTheLevelArePostedWithTheTokenAndKeptUntilTheServerSaysOk() throws Exception {
      server = Harness.startLogServer(posts, () -> answer);
      Context context = org.robolectric.RuntimeEnvironment.getApplication();
      NexusWebView webView = Harness.webView(Harness.start(null).get());
      WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
      assertTrue(Harness.bridge(webView).set("{\"token\":\"abc\",\"debug\":\"1\"}"));

      // A LOG-level message is below the level, so not even error.log gets created.
      chrome.onConsoleMessage(new ConsoleMessage("just info", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
      assertFalse(new File(context.getFilesDir(), "error.log").exists());

      chrome.onConsoleMessage(new ConsoleMessage("boom", "https://www.example.net/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
      // Three seconds of looper time start the flush, but the upload runs on another thread, so
      // the test polls for its end.
      Harness.idle(3000);
      // The upload thread lets its locks go and ends before the next flush, which would skip it.
      Harness.await(() -> buffers(context).length == 0 && posts.size() == 1 && shadowOf(context.getSystemService(WifiManager.class)).getActiveLockCount() == 0);
      Thread.sleep(100);
      assertTrue(posts.get(0).get("log").contains("https://www.example.net/app.js(12) ERROR: boom"));
      assertEquals("abc", posts.get(0).get("token"));

      // With DENIED as the answer the post still arrives, but its buffer file stays in place.
      answer = "DENIED";
      chrome.onConsoleMessage(new ConsoleMessage("again", "app.js", 5, ConsoleMessage.MessageLevel.ERROR));
      Harness.idle(3000);
      Harness.await(() -> posts.size() == 2);
      Thread.sleep(100);
      assertEquals(1, buffers(context).length);

      // Locks held past the wake lock's 4-minute timeout are all released.
      WakeLockManager.WakeLockHandle locks = WakeLockManager.acquire("LongUpload");
      locks.acquireLocks();
      // Five minutes of looper time pass the four-minute timeout before close is called, and
      // afterwards no Wi-Fi lock may remain active.
      Harness.idle(5 * 60 * 1000);
      locks.close();
      assertEquals(0, shadowOf(context.getSystemService(WifiManager.class)).getActiveLockCount());
   }
}
