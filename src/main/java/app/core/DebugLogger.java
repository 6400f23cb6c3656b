/*
 * Mirrors log lines into a web page for on-device debugging. A single instance registers with
 * RemoteLogger and keeps the newest 100 lines, each wrapped to a configured width. While a page
 * whose URL contains the configured pattern is loading, it posts a script call to the main thread
 * that hands the whole history, newest first, to a page function. The feature is on only when a
 * named folder exists under the public Downloads directory. showDebugPage checks that folder and
 * attaches the page listeners, and recreateOnDirChange later compares the folder's presence with
 * that last check.
 */
package app.core;

import listeners.PageFinishListener;
import listeners.PageStartListener;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.nexusromania.nexusapp.NexusApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class DebugLogger implements LogListener, PageStartListener, PageFinishListener {
   /**
    * Built when the class loads; its constructor reads the meta-data settings and subscribes to
    * RemoteLogger.
    */
   private static final DebugLogger instance = new DebugLogger();
   private static File debugDir;
   private static final SimpleDateFormat timeFormat;
   private final boolean clearOnLoad;
   private final ArrayList<String> history;
   private boolean pageActive;
   private String pagePattern;
   private String functionName;
   private NexusWebView webView;
   private Handler handler;
   private int wrapWidth;
   /**
    * Folder presence recorded by the last checkDebugDir call, compared by recreateOnDirChange.
    */
   private static boolean debugDirExists;

   static {
      debugDir = null;
      timeFormat = new SimpleDateFormat("dd/HH:mm:ss", Locale.US);
      // Timestamps use a fixed zone, so log times do not follow the device's zone setting.
      timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Bucharest"));
      debugDirExists = false;
   }

   private DebugLogger() {
      this.webView = null;
      this.handler = null;
      this.pageActive = false;
      this.history = new ArrayList<>(100);
      this.pagePattern = NexusApp.getMetaString("debug_page");
      if (JsonUtil.isNullOrEmpty(this.pagePattern)) {
         this.pagePattern = "debug";
      }

      this.functionName = NexusApp.getMetaString("debug_func");
      if (JsonUtil.isNullOrEmpty(this.functionName)) {
         this.functionName = "setDebug";
      }

      String clearHistory = NexusApp.getMetaString("debug_clearhist");
      // Clearing is on unless debug_clearhist is set to something other than yes.
      this.clearOnLoad = JsonUtil.isNullOrEmpty(clearHistory) || clearHistory.equals("yes");
      this.wrapWidth = NexusApp.getMetaInt("debug_wrap");
      if (this.wrapWidth < 1) {
         this.wrapWidth = 100;
      }

      RemoteLogger.addLogListener(this);
   }

   /**
    * While the debug folder exists, the log is pushed into the debug pages that the web view opens.
    */
   public static void showDebugPage(NexusWebView view) {
      // Cleared first so a missing folder also stops pushes to a previously attached view.
      instance.webView = null;
      if (checkDebugDir()) {
         instance.webView = view;
         instance.handler = view.getMainThread();
         view.addPageStartListener(instance);
         view.addPageFinishListener(instance);
      }
   }

   public static void recreateOnDirChange(Activity activity) {
      File dir = debugDir;
      if (dir == null) {
         // Thrown when checkDebugDir has not run yet, since there is no earlier state to compare
         // with.
         throw new RuntimeException("showDebugPage() not yet called");
      } else {
         boolean exists = dir.isDirectory();
         // Only a change in presence since the last check recreates the activity.
         if (exists != debugDirExists) {
            activity.recreate();
         }

      }
   }

   private void pushLogToPage() {
      if (this.webView != null && this.pageActive) {
         String script = "try{" + this.functionName + "(%SB%)}catch(e){}";
         String text = this.buildHistory();
         // The history is built now on the logging thread; evalScript checks the state again
         // because the page may have finished before the post runs.
         this.handler.post(() -> this.evalScript(script, text));
      }
   }

   public static String formatTime(long millis) {
      // SimpleDateFormat is not thread-safe, and any thread may log.
      synchronized(timeFormat) {
         return timeFormat.format(millis);
      }
   }

   public static File getDebugDir() {
      String dirName = NexusApp.getMetaString("debug_dir");
      if (JsonUtil.isNullOrEmpty(dirName)) {
         dirName = "Debug";
      }

      return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dirName);
   }

   private void evalScript(String script, String text) {
      if (this.webView != null && this.pageActive) {
         this.webView.injectStringBuffer(script, text);
      }
   }

   public static boolean checkDebugDir() {
      if (debugDir == null) {
         debugDir = getDebugDir();
      }

      boolean exists = debugDir.isDirectory();
      debugDirExists = exists;
      return exists;
   }

   @Override
   public void onPageStarted(String url, NexusWebView view) {
      if (url.toLowerCase().contains(this.pagePattern)) {
         if (this.clearOnLoad) {
            view.clearHistory();
         }

         // Marks the page active so pushes run until onPageFinished clears the flag.
         this.pageActive = true;
         this.pushLogToPage();
      }

   }

   @Override
   public void onPageFinished(String url, NexusWebView view) {
      this.pageActive = false;
   }

   @Override
   public void onLog(String message, int level) {
      // Dropping the oldest entry first caps the history at 100 lines.
      if (this.history.size() >= 100) {
         this.history.remove(0);
      }

      String entry = formatTime(System.currentTimeMillis()) + " " + message;
      int length = entry.length();
      int remaining;
      if (length > this.wrapWidth) {
         // Split long entries into lines of the configured width
         StringBuilder wrapped = new StringBuilder();

         int offset;
         // Example: width 100 and a 250-char entry give slices 0-100 and 100-200, then the 50-char
         // tail below; a 200-char entry gives two full lines and no empty tail.
         for(offset = 0; length - offset > this.wrapWidth; offset += remaining) {
            remaining = this.wrapWidth;
            wrapped.append(entry.substring(offset, remaining + offset));
            wrapped.append("\n");
         }

         remaining = length - offset;
         if (remaining > 0) {
            wrapped.append(entry.substring(offset));
         }

         this.history.add(wrapped.toString());
      } else {
         this.history.add(entry);
      }

      this.pushLogToPage();
   }

   public String buildHistory() {
      StringBuilder builder = new StringBuilder();

      // Walks from the end so the newest entry comes first.
      for(int index = this.history.size() - 1; index >= 0; --index) {
         builder.append(this.history.get(index));
         builder.append("\n");
      }

      return builder.toString();
   }
}
