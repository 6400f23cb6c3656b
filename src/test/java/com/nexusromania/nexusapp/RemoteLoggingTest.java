package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.core.NexusWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

   private void startServer() throws Exception {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/log", exchange -> {
         Map<String, String> fields = new HashMap<>();
         for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
         }
         byte[] body = answer.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
         synchronized (posts) {
            posts.add(fields);
         }
      });
      server.start();
   }

   private String[] buffers(Context context) {
      return context.getFilesDir().list((dir, name) -> name.startsWith("error.log.buf."));
   }

   /** Waits up to five seconds for the upload thread to get that far. */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
         Thread.sleep(20);
      }
      assertTrue(condition.getAsBoolean());
   }

   @Test
   public void linesAtTheLevelArePostedWithTheTokenAndKeptUntilTheServerSaysOk() throws Exception {
      startServer();
      Context context = org.robolectric.RuntimeEnvironment.getApplication();
      shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData.putString("log_url", "http://localhost:" + server.getAddress().getPort() + "/log");
      NexusWebView webView = Harness.webView(Harness.start(null).get());
      WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
      assertTrue(Harness.bridge(webView).set("{\"token\":\"abc\",\"debug\":\"1\"}"));

      chrome.onConsoleMessage(new ConsoleMessage("just info", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
      assertFalse(new File(context.getFilesDir(), "error.log").exists());

      chrome.onConsoleMessage(new ConsoleMessage("boom", "https://www.example.net/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
      Harness.idle(3000);
      await(() -> buffers(context).length == 0 && posts.size() == 1);
      assertTrue(posts.get(0).get("log").contains("https://www.example.net/app.js(12) ERROR: boom"));
      assertEquals("abc", posts.get(0).get("token"));

      answer = "DENIED";
      chrome.onConsoleMessage(new ConsoleMessage("again", "app.js", 5, ConsoleMessage.MessageLevel.ERROR));
      Harness.idle(3000);
      await(() -> posts.size() == 2);
      Thread.sleep(100);
      assertEquals(1, buffers(context).length);
   }
}
