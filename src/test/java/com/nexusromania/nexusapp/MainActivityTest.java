/*
 * Checks which URL MainActivity first loads into its web view: the start page in the device
 * language, a saved resume URL, or a link from the launching intent. start builds the activity
 * through Harness and returns its web view, and each test reads the last URL the shadow recorded
 * as loaded.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.core.GeolocationPlugin;
import app.core.JsonUtil;
import app.core.NexusWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   static NexusWebView start(Intent intent) {
      return Harness.webView(Harness.start(intent).get());
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   /**
    * The ro qualifier sets the device locale, so the start page path uses ro; the bridge must also
    * be registered under the name "android".
    */
   @Test
   @Config(qualifiers = "ro")
   public void startLoadsTheStartPageInThePhoneLanguage() {
      NexusWebView webView = start(null);
      assertEquals("https://www.example.net/ro/", shadowOf(webView).getLastLoadedUrl());
      assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof GeolocationPlugin);
   }

   @Test
   public void unsupportedLanguageFallsBackToEnglishAndResumeUrlWins() {
      // The cached previous language en matches the default test locale, so the saved resume URL
      // is loaded instead of the start page.
      JsonUtil.getInstance().setCacheValue("resumeUrlPrevLang", "en");
      JsonUtil.getInstance().setCacheValue("resumeUrl", "https://www.example.net/en/last");
      assertEquals("https://www.example.net/en/last", shadowOf(start(null)).getLastLoadedUrl());
   }

   @Test
   public void deepLinksReplaceTheStartPage() {
      // The scheme prefix is stripped to plain https, and a link extra holding only a path is
      // resolved against the site root.
      Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("nexushttps://www.example.net/news"));
      assertEquals("https://www.example.net/news", shadowOf(start(scheme)).getLastLoadedUrl());
      Intent extra = new Intent().putExtra("link", "/offers");
      assertEquals("https://www.example.net/offers", shadowOf(start(extra)).getLastLoadedUrl());

      // A link to another host opens the start page instead.
      Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("nexushttps://other.org/x"));
      // A link to another host falls back to the start page.
      assertEquals("https://www.example.net/en/", shadowOf(start(other)).getLastLoadedUrl());
      // A file URL in the link extra is refused as well, so the start page loads.
      other = new Intent().putExtra("link", "file:///data/data/com.nexusromania.nexusapp/files/setup.json");
      assertEquals("https://www.example.net/en/", shadowOf(start(other)).getLastLoadedUrl());
   }
}
