/*
 * Sets up the app's single web view when the activity is created, then asks for the notification
 * permission.
 */
package com.nexusromania.nexusapp;

import android.os.Bundle;

import app.core.DebugLogger;
import app.core.NetworkMonitor;
import app.core.NexusWebView;
import app.core.RemoteLogger;
import app.core.WebViewActivity;

/**
 * The launcher activity: one web view that loads the start page named by the web_start_url
 * meta-data.
 */
public class MainActivity extends WebViewActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // addListener returns whether the network is up now, and that value goes straight to
      // RemoteLogger, so it starts from the current state rather than waiting for the first
      // change.
      RemoteLogger.getInstance().onNetworkChanged(NetworkMonitor.addListener(RemoteLogger.getInstance()));
      NexusWebView webView = this.createWebView();
      DebugLogger.showDebugPage(webView);
      webView.showErrorPage();
      // The start page comes from the web_start_url meta-data; getMetaString gives null when that
      // key is absent.
      webView.setResumeUrl(NexusApp.getMetaString("web_start_url"));
      this.requestNotificationPermission();
   }

   @Override
   public void onResume() {
      super.onResume();
      DebugLogger.recreateOnDirChange(this);
   }
}
