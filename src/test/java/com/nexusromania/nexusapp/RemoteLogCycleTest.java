/*
 * Checks that with log_level 2 a console error is not posted at once but by a cycle of about three
 * minutes. The log server URL and the level go into the app's meta-data before the first activity
 * builds RemoteLogger. The bridge's set call supplies the token, and the line is then written
 * through the chrome client's console callback.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;

import app.core.NexusWebView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class: RemoteLogger reads log_level once, when the first activity makes it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogCycleTest {
   @Test
   public void aboveLevelOneLinesArePostedByTheThreeMinuteCycle() throws Exception {
      List<Map<String, String>> posts = new ArrayList<>();
      HttpServer server = Harness.startLogServer(posts, () -> "OK");
      Harness.metaData().putInt("log_level", 2);
      try {
         NexusWebView webView = Harness.webView(Harness.start(null).get());
         Harness.pageLoaded(webView, "https://www.example.net/en/");
         assertTrue(Harness.bridge(webView).set("{\"token\":\"tk-1\"}"));
         shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("late", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
         // After 178 s of looper time and a short real wait, no post may exist yet. Three more
         // seconds (181 s in all) must yield exactly one post, whose log holds the line formatted
         // as source(line) LEVEL: message.
         Harness.idle(178000);
         Thread.sleep(200);
         assertTrue(posts.isEmpty());
         Harness.idle(3000);
         Harness.await(() -> posts.size() == 1);
         assertTrue(posts.get(0).get("log").contains("app.js(7) ERROR: late"));
      } finally {
         Harness.destroyAll();
         server.stop(0);
      }
   }
}
