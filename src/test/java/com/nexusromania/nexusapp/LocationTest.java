/*
 * Exercises the page's location bridge against Robolectric's shadow LocationManager. setUp starts
 * MainActivity, keeps its web view, the bridge registered as "android" and the shadow manager, and
 * marks the start page as loaded. Each answer is read back as the last script evaluated on the
 * view: a call to the named callback with a position object. getCurrentPosition takes either a
 * bare callback name or a JSON object with callback, timeout, age and accuracy. watchPosition and
 * clearWatch manage a continuing listener whose registration follows the activity's lifecycle.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import app.core.GeolocationPlugin;
import app.core.NexusWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
   private ActivityController<MainActivity> controller;
   private NexusWebView webView;
   private GeolocationPlugin bridge;
   private ShadowLocationManager locations;

   @Before
   public void setUp() {
      controller = Harness.start(null);
      webView = Harness.webView(controller.get());
      bridge = Harness.bridge(webView);
      locations = shadowOf(controller.get().getSystemService(LocationManager.class));
      Harness.pageLoaded(webView, "https://www.example.net/en/");
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   /**
    * Builds a fix at the given latitude, with longitude 26.1, accuracy 5 and the current time, so
    * that requests limiting a fix's age accept it.
    */
   private static Location fix(String provider, double latitude) {
      Location location = new Location(provider);
      location.setLatitude(latitude);
      location.setLongitude(26.1);
      location.setAccuracy(5);
      location.setTime(System.currentTimeMillis());
      return location;
   }

   /**
    * Gives the exact failure script: zero coordinates, null optional fields and the quoted code.
    * For example, error("onPos", "TIMEOUT") yields onPos({latitude:0,...,error:"TIMEOUT"}).
    */
   private static String error(String callback, String error) {
      return callback + "({latitude:0,longitude:0,accuracy:0,altitude:null,heading:null,speed:null,error:\"" + error + "\"})";
   }

   @Test
   public void currentPositionAsksThePermissionAndAnswersWithAFixOrAnError() {
      bridge.getCurrentPosition("onPos");
      // No permission is held yet, so the call asks for it, and refusing every requested
      // permission must end in PERMISSION_DENIED.
      Harness.denyLastPermissionRequest(controller.get());
      assertEquals(error("onPos", "PERMISSION_DENIED"), Harness.lastJs(webView));

      shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
      // With permission held but both GPS and network providers off, SERVICE_DISABLED comes back
      // without any wait beyond lastJs's own idle.
      locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
      locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
      bridge.getCurrentPosition("onPos");
      assertEquals(error("onPos", "SERVICE_DISABLED"), Harness.lastJs(webView));

      locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
      bridge.getCurrentPosition("{\"callback\":\"onTimed\",\"timeout\":2}");
      // GPS is on but there is no fix, so advancing the looper 2000 ms must fire the timeout of 2.
      Harness.idle(2000);
      assertEquals(error("onTimed", "TIMEOUT"), Harness.lastJs(webView));

      locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.4));
      // The cached GPS fix (accuracy 5) is within the accuracy limit of 10 and is answered from
      // the last known location; accuracy prints as 5.0 because it is a float.
      bridge.getCurrentPosition("{\"callback\":\"onFix\",\"age\":60,\"accuracy\":10}");
      assertEquals("onFix({latitude:44.4,longitude:26.1,accuracy:5.0,altitude:null,heading:null,speed:null,error:null})",
            Harness.lastJs(webView));

      // A second request while one waits: the first neither times out early nor goes unanswered.
      bridge.getCurrentPosition("{\"callback\":\"onFirst\",\"timeout\":2,\"accuracy\":1}");
      bridge.getCurrentPosition("{\"callback\":\"onSecond\",\"timeout\":60,\"accuracy\":1}");
      Harness.idle(2000);
      Location sharp = fix(LocationManager.GPS_PROVIDER, 47.7);
      sharp.setAccuracy(1);
      locations.simulateLocation(sharp);
      // The 1 m fix that arrives after 2000 ms must end in a position answer to onFirst as the
      // last script, not in a TIMEOUT for it.
      assertTrue(Harness.lastJs(webView).startsWith("onFirst({latitude:47.7,"));
   }

   @Test
   public void watchFollowsNewFixesPausesInTheBackgroundAndStopsOnClear() {
      shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
      // Each simulated fix becomes an onWatch call while the watch is active.
      bridge.watchPosition("onWatch");
      locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.5));
      assertTrue(Harness.lastJs(webView).startsWith("onWatch({latitude:45.5,"));

      // Pause and stop must remove every location listener, and restart must register one again.
      controller.pause().stop();
      assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
      controller.restart();
      assertFalse(locations.getRequestLocationUpdateListeners().isEmpty());

      // Once clearWatch has run, no listener remains, so the later 46.6 fix leaves the 45.5 answer
      // as the last script.
      bridge.clearWatch();
      assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
      locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.6));
      assertTrue(Harness.lastJs(webView).startsWith("onWatch({latitude:45.5,"));
   }
}
