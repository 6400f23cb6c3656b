/*
 * Keeps the running Application in a static field set in onCreate, so static helpers anywhere can
 * reach the app context, manifest meta-data, label, version and requested permissions. The
 * accessors other than getInstance and getVersionName go through instance. They therefore work
 * only after onCreate has run, and before that they throw NullPointerException.
 */
package com.nexusromania.nexusapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;

/**
 * The Application: gives the app's context and what its manifest declares.
 */
public class NexusApp extends Application {
   private static NexusApp instance;

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
   }

   public static NexusApp getInstance() {
      return instance;
   }

   public static Context getAppContext() {
      return instance.getApplicationContext();
   }

   private static Bundle getMetaData() {
      try {
         // metaData is null when the application declares no meta-data, and the callers treat that
         // as absent.
         return instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
      } catch (PackageManager.NameNotFoundException e) {
         return null;
      }
   }

   /**
    * The application meta-data value of that name as text; null when absent.
    */
   public static String getMetaString(String key) {
      Bundle metaData = getMetaData();
      // toString lets a numeric or boolean meta-data value come back as text, so an integer value
      // 3 gives "3".
      Object value = metaData == null ? null : metaData.get(key);
      return value == null ? null : value.toString();
   }

   /**
    * The application meta-data value of that name as a number; 0 when absent.
    */
   public static int getMetaInt(String key) {
      Bundle metaData = getMetaData();
      // Bundle.getInt gives 0 both for a missing key and for a value stored as another type, such
      // as a string.
      return metaData == null ? 0 : metaData.getInt(key);
   }

   public static String getAppLabel() {
      return instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
   }

   public static String getVersionName(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         return null;
      }
   }

   /**
    * True when the manifest requests that permission.
    */
   public static boolean hasPermission(String permission) {
      try {
         PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_PERMISSIONS);
         // requestedPermissions is null when the manifest requests none, hence the check before
         // the lookup; this tests the manifest, not whether the user granted the permission.
         return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }
}
