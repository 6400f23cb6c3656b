/*
 * Robolectric tests of the bridge calls a page can make: settings and variables, share, links,
 * maps and battery settings, the launcher badge and app update, orientation, screen wake, device
 * data, the loading dialog and the string buffer. Each test starts MainActivity with a loaded page
 * through Harness and takes the bridge object from its web view. It then asserts on the intents,
 * dialogs, window flags, wake lock or last JavaScript the call leaves behind, and tearDown
 * destroys the activities.
 */
package com.nexusromania.nexusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import app.core.GeolocationPlugin;
import app.core.JsonUtil;
import app.core.NexusWebView;
import app.core.SettingsListener;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {
   private ActivityController<MainActivity> controller;
   private MainActivity activity;
   private NexusWebView webView;
   private GeolocationPlugin bridge;

   @Before
   public void setUp() {
      controller = Harness.start(null);
      activity = controller.get();
      webView = Harness.webView(activity);
      bridge = Harness.bridge(webView);
      Harness.pageLoaded(webView, "https://www.example.net/en/");
   }

   @After
   public void tearDown() {
      Harness.destroyAll();
   }

   @Test
   public void settingsAndVarsAreStoredAndHeardAndBadJsonIsRefused() throws Exception {
      // set takes a JSON object, returns true on success and also writes setup.json in the files
      // dir. get returns only the asked keys that exist, so missing is absent, while ver reads 1.0
      // without the test having set it.
      assertTrue(bridge.set("{\"color\":\"red\",\"bgEventCB\":\"onBg\"}"));
      JSONObject got = new JSONObject(bridge.get("[\"color\",\"ver\",\"missing\"]"));
      assertEquals("red", got.getString("color"));
      assertEquals("1.0", got.getString("ver"));
      assertFalse(got.has("missing"));
      assertTrue(new JSONObject(bridge.getAll()).has("color"));
      assertTrue(Files.readString(new File(activity.getFilesDir(), "setup.json").toPath()).contains("\"color\":\"red\""));
      // Setting bgEventCB through set works like registering the event, so stopping the activity
      // calls onBg.
      Harness.idle(0);
      controller.pause().stop();
      assertEquals("onBg('bgEventCB')", Harness.lastJs(webView));

      assertTrue(bridge.setVars("{\"cart\":\"3\"}"));
      // Unlike get, getVars reports an unknown name with a JSON null value.
      assertEquals("{\"cart\":\"3\",\"none\":null}", bridge.getVars("[\"cart\",\"none\"]"));

      // A listener may leave while it is told of a change; the others are still told.
      JSONObject[] heard = new JSONObject[1];
      JsonUtil.addSettingsListener(new SettingsListener() {
         public void onSettingChanged(JSONObject changed) { JsonUtil.removeSettingsListener(this); }
         // Both listeners give a null handler, and the change still reaches heard[0] before set
         // returns, since the assertion follows at once.
         public Handler getMainThread() { return null; }
      });
      JsonUtil.addSettingsListener(new SettingsListener() {
         public void onSettingChanged(JSONObject changed) { heard[0] = changed; }
         public Handler getMainThread() { return null; }
      });
      assertTrue(bridge.set("{\"color\":\"blue\"}"));
      assertEquals("blue", heard[0].getString("color"));

      // Text that does not parse as JSON makes the getters give null and the setters false instead
      // of throwing.
      assertNull(bridge.get("not json"));
      assertFalse(bridge.set("not json"));
      assertNull(bridge.getVars("not json"));
      assertFalse(bridge.setVars("not json"));
   }

   @Test
   public void shareOpenAndBatteryCallsStartTheirActivities() {
      bridge.shareText("look");
      // shareText wraps a plain text intent in a chooser titled with the share chooser string; the
      // text itself sits in the inner intent.
      Intent share = shadowOf(activity).getNextStartedActivity();
      assertEquals(activity.getString(R.string.share_chooser_title), share.getStringExtra(Intent.EXTRA_TITLE));
      assertEquals("look", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

      bridge.openURL("https://other.org/");
      // openURL starts an intent whose data is the link itself, here on an outside host.
      assertEquals(Uri.parse("https://other.org/"), shadowOf(activity).getNextStartedActivity().getData());

      bridge.openLocation(44.4, 26.1, "Shop");
      Intent map = shadowOf(activity).getNextStartedActivity();
      assertEquals(activity.getString(R.string.open_map_with), map.getStringExtra(Intent.EXTRA_TITLE));
      // Coordinates are written with six decimals for both the point and the query, with the label
      // in parentheses, so 44.4 and 26.1 become 44.400000,26.100000.
      assertEquals("geo:44.400000,26.100000?q=44.400000,26.100000(Shop)",
            map.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

      bridge.showBatteryOptimizationDialog();
      assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
      // With checkActivities on, starting an intent that no activity answers fails, and the bridge
      // then shows a JavaScript alert in the page instead.
      shadowOf(activity.getApplication()).checkActivities(true);
      bridge.showBatteryOptimizationDialog();
      assertTrue(Harness.lastJs(webView).startsWith("alert(\""));
   }

   @Test
   public void badgeAndAppUpdate() {
      bridge.setBadge(5);
      Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
      assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
      assertEquals(5, badge.getIntExtra("badge_count", 0));
      // The class name extra is the launch activity, MainActivity.
      assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

      bridge.startAppUpdate("https://www.example.net/app%20v2.apk");
      // startAppUpdate shows a dialog with the downloading update text while the download runs.
      assertEquals(activity.getString(R.string.downloading_update), Harness.dialogText());
      Harness.completeDownload(activity);
      Intent install = shadowOf(activity).getNextStartedActivity();
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertEquals("content", install.getData().getScheme());
      // The %20 in the URL becomes a space in the saved file name. The file is offered through a
      // content URI with the package archive type, and the activity finishes after starting the
      // installer.
      assertTrue(install.getData().getPath().endsWith("/app v2.apk"));
      assertTrue(activity.isFinishing());
   }

   @Test
   public void orientationAndScreenOnAreSetAndRestored() {
      int original = activity.getRequestedOrientation();
      bridge.setOrientation(1);
      // Value 1 asks for user landscape, and 0 puts back the orientation the activity had before.
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
      bridge.setOrientation(0);
      assertEquals(original, activity.getRequestedOrientation());

      int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      // Mode 2 sets FLAG_KEEP_SCREEN_ON, mode 1 clears the flag and holds a wake lock instead, and
      // mode 0 releases the lock, leaving the wake state at 0. The idles let the posted window
      // changes run.
      bridge.keepScreenOn(2);
      Harness.idle(0);
      assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
      bridge.keepScreenOn(1);
      Harness.idle(0);
      assertEquals(0, activity.getWindow().getAttributes().flags & flag);
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      controller.pause().stop();
      bridge.keepScreenOn(0);
      Harness.idle(0);
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
      assertEquals(0, activity.getWakeState());
      // Mode 0 set while stopped stays in force after restart, so no lock is taken again.
      controller.restart();
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

      // Taken in the background, the lock is taken again on start and still let go on stop.
      controller.stop();
      bridge.keepScreenOn(1);
      Harness.idle(0);
      controller.restart();
      controller.stop();
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
   }

   @Test
   public void deviceLanguageVersionErrorLoadingDialogAndStringBuffer() throws Exception {
      assertEquals("en", bridge.getPhoneLang());
      // getDeviceInfo gives JSON with type android and the SDK level as api, and getLastError is
      // empty before any failure.
      JSONObject info = new JSONObject(bridge.getDeviceInfo());
      assertEquals("android", info.getString("type"));
      assertEquals(Build.VERSION.SDK_INT, info.getInt("api"));
      assertEquals("1.0", bridge.ver());
      assertEquals("", bridge.getLastError());

      webView.loadUrl("https://www.example.net/en/slow");
      // A page that has not finished after two seconds shows the loading dialog, and
      // cancelLoadingDialog closes it.
      Harness.idle(2000);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      bridge.cancelLoadingDialog();
      assertFalse(ShadowDialog.getLatestDialog().isShowing());

      int index = bridge.stashString("kept");
      // stashString returns an index, and the first read gives the string back and removes it, so
      // a second read of the same index gives null.
      assertEquals("kept", bridge.getStringBuffer(index));
      assertNull(bridge.getStringBuffer(index));
   }
}
