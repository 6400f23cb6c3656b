/*
 * Robolectric tests of how the main activity handles back presses, the foreground, background and
 * keyboard events sent to the page, and state across recreation and restarts. Each test starts the
 * activity through Harness, reports the start page as loaded and idles the looper. The After
 * method destroys the activities and clears backEventCB, which would otherwise stay set on the
 * JsonUtil singleton for the next test.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.core.GeolocationPlugin;
import app.core.JsonUtil;
import app.core.NexusWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackAndEventsTest {
   private ActivityController<MainActivity> controller;
   private NexusWebView webView;
   private GeolocationPlugin bridge;

   private void start() {
      controller = Harness.start(null);
      webView = Harness.webView(controller.get());
      bridge = Harness.bridge(webView);
      Harness.pageLoaded(webView, "https://www.example.net/en/");
      // The one-second idle lets the work posted by the page load run before the test acts.
      Harness.idle(1000);
   }

   @After
   public void clearSettings() {
      Harness.destroyAll();
      JsonUtil.getInstance().setSetting("backEventCB", null);
   }

   @Test
   public void backGoesBackInTheWebHistoryThenToThePageThenToTheSystem() {
      start();
      // With web history available and no page callback, the first press goes back in the web view
      // rather than closing the activity.
      shadowOf(webView).setCanGoBack(true);
      controller.get().onBackPressed();
      assertEquals(1, shadowOf(webView).getGoBackInvocations());

      bridge.registerEvent("backEventCB", "onBack");
      // Once the page registers for back events, the press goes to its callback with the event
      // name and 1, and the web history is left alone, so the go-back count stays at 1.
      bridge.emulateBackPressed();
      assertEquals("onBack('backEventCB',1)", Harness.lastJs(webView));
      assertEquals(1, shadowOf(webView).getGoBackInvocations());

      bridge.unregisterEvent("backEventCB");
      shadowOf(webView).setCanGoBack(false);
      controller.get().onBackPressed();
      // With no page callback and no history, the press falls through to the system and finishes
      // the activity.
      assertTrue(controller.get().isFinishing());
   }

   @Test
   public void configuredBackEventLeavesTheWebHistoryBehindIt() {
      // The callback is set in settings before start, so even the first press goes to the page
      // although the history could go back.
      JsonUtil.getInstance().setSetting("backEventCB", "cfgBack");
      start();
      shadowOf(webView).setCanGoBack(true);
      controller.get().onBackPressed();
      assertEquals("cfgBack('backEventCB',1)", Harness.lastJs(webView));
      // A second press within a second is left to the web view.
      controller.get().onBackPressed();
      assertEquals(1, shadowOf(webView).getGoBackInvocations());
   }

   @Test
   public void foregroundBackgroundAndKeyboardEventsReachThePage() {
      start();
      bridge.registerEvent("fgEventCB", "onFg");
      bridge.registerEvent("bgEventCB", "onBg");
      bridge.registerEvent("noSuchEvent", "ignored");
      controller.pause().stop();
      assertEquals("onBg('bgEventCB')", Harness.lastJs(webView));
      controller.restart().resume();
      assertEquals("onFg('fgEventCB')", Harness.lastJs(webView));

      bridge.registerEvent("kbShowEventCB", "onKb");
      View content = controller.get().findViewById(android.R.id.content);
      // Making the content 400 pixels shorter than the root view is what the activity reads as the
      // keyboard showing.
      content.layout(0, 0, content.getWidth(), content.getRootView().getHeight() - 400);
      content.getViewTreeObserver().dispatchOnGlobalLayout();
      assertEquals("onKb('kbShowEventCB')", Harness.lastJs(webView));

      // A navigation clears the events the page registered.
      webView.loadUrl("https://www.example.net/en/other");
      Harness.pageLoaded(webView, "https://www.example.net/en/other");
      controller.pause().stop();
      // After the page changes, stopping the activity no longer calls onBg.
      assertNotEquals("onBg('bgEventCB')", Harness.lastJs(webView));
   }

   @Test
   public void stateSurvivesRecreationAndReloadFollowsTheInterval() throws InterruptedException {
      start();
      shadowOf(webView).pushEntryToHistory("https://www.example.net/en/a");
      shadowOf(webView).pushEntryToHistory("https://www.example.net/en/b");
      // The current history entry survives recreate and is found in the new web view.
      controller.recreate();
      NexusWebView restored = Harness.webView(controller.get());
      assertEquals("https://www.example.net/en/b", restored.copyBackForwardList().getCurrentItem().getUrl());

      // With a 300 ms interval, a restart right after a stop does not reload. A restart after a
      // stop longer than 300 ms reloads once and leaves the activity running.
      restored.setReloadOnStart(300);
      controller.pause().stop().restart();
      assertEquals(0, shadowOf(restored).getReloadInvocations());
      controller.stop();
      Thread.sleep(350);
      controller.restart();
      assertEquals(1, shadowOf(restored).getReloadInvocations());
      assertFalse(controller.get().isFinishing());
   }
}
