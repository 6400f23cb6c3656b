/*
 * Collects log lines and passes them to LogListener subscribers. It echoes them to logcat on
 * emulators or when ADB is on and the device charges over USB. When the level threshold and an
 * upload URL allow, it also appends them to a local file. That file is later closed by appending
 * form fields with the token, renamed into a numbered buffer file and queued. A background thread
 * posts queued files in order through LogUploader and deletes each one the server answers with OK.
 * Timing runs through one main-thread handler and a retry runnable. At level 1 or below, uploads
 * follow three seconds after the latest entry. Above level 1, once the runnable has run, it
 * repeats every three minutes, and network failures retry after five minutes. Changes to the token
 * and debug settings take effect live.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.nexusromania.nexusapp.NexusApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class RemoteLogger implements SettingsListener, NetworkStateListener {
   private static final RemoteLogger instance = new RemoteLogger();
   /**
    * Guards pendingFiles between the upload thread and the code that rotates files into the queue.
    */
   private final Object queueLock;
   public boolean adbEnabled;
   private final SimpleDateFormat dateFormat;
   public boolean enabled;
   private Thread uploadThread = null;
   private final WakeLockManager.WakeLockHandle uploadLocks;
   /**
    * Set while the network is down; startUploadThread then defers to a retry.
    */
   private boolean suspended;
   private final String appId;
   private long lastChargeCheck;
   private boolean charging;
   private volatile Handler handler;
   /**
    * Threshold: a message is written to the file only when its level is at most this value.
    */
   private volatile int level;
   private volatile String token;
   private String tokenKey;
   private String appKey;
   /**
    * Serializes appends and the rename of error.log so an append and a rotation do not interleave.
    */
   private final Object fileLock;
   private final File filesDir;
   /**
    * Trailing form fields appended to each log file before it is queued; rebuilt when the token
    * changes.
    */
   private volatile byte[] postBody;
   /**
    * Names of buffer files waiting for upload, in the order they were queued.
    */
   private final ArrayList<String> pendingFiles;
   private final LogUploader poster;
   private String logFileKey;
   private static final ArrayList<LogListener> listeners = new ArrayList<>();
   private final Runnable uploadRunnable;
   private final Runnable retryRunnable;

   private RemoteLogger() {
      this.handler = new Handler(Looper.getMainLooper());
      this.lastChargeCheck = 0L;
      this.charging = false;
      this.fileLock = new Object();
      this.queueLock = new Object();
      this.pendingFiles = new ArrayList<>();
      this.uploadRunnable = new Runnable() {
         @Override
         public void run() {
            // Wake locks keep the device awake for the whole upload loop and are released before
            // each return below.
            RemoteLogger.this.uploadLocks.acquireLocks();

            Context context = NexusApp.getAppContext();
            while(!RemoteLogger.this.pendingFiles.isEmpty()) {
               String fileName = RemoteLogger.this.pendingFiles.get(0);

               String response;
               try {
                  RemoteLogger.this.logLocal("Post log");
                  // The file leaves the queue only after a successful post, so a failure keeps it
                  // first in line.
                  response = RemoteLogger.this.poster.post(fileName, "form");
               } catch (IOException e) {
                  RemoteLogger.this.logLocal("Log posting failed: " + e.getMessage());
                  RemoteLogger.this.scheduleRetry();
                  RemoteLogger.this.uploadLocks.releaseLocks();
                  return;
               }

               // A non-OK reply stops the loop without scheduling a retry; the file stays queued
               // for the next flush.
               if (!response.equals("OK")) {
                  RemoteLogger.this.uploadLocks.releaseLocks();
                  (new Exception("Server responded: " + response)).printStackTrace();
                  return;
               }

               synchronized(RemoteLogger.this.queueLock) {
                  RemoteLogger.this.pendingFiles.remove(0);
               }
               // Deleted after leaving the queue; a buffer file that survives is requeued by the
               // constructor's scan on the next start.
               context.deleteFile(fileName);
            }

            RemoteLogger.this.uploadLocks.releaseLocks();
         }
      };
      this.retryRunnable = new Runnable() {
         @Override
         public void run() {
            // Above level 1 the runnable reschedules itself, giving a three-minute upload cycle.
            if (RemoteLogger.this.level > 1) {
               RemoteLogger.this.postUploadDelayed(180000L);
            }

            RemoteLogger.this.flushLogs();
         }
      };
      // Logcat echoing is always on for emulators; otherwise it also needs ADB and USB charging,
      // see logLocal.
      this.enabled = isEmulator();
      this.adbEnabled = Settings.Global.getInt(NexusApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
      this.uploadLocks = WakeLockManager.acquire("RemoteLog");
      this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US);
      this.dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Bucharest"));
      Context context = NexusApp.getAppContext();
      this.filesDir = context.getFilesDir();
      this.logFileKey = NexusApp.getMetaString("log_key_log");
      if (JsonUtil.isNullOrEmpty(this.logFileKey)) {
         this.logFileKey = "log";
      }

      // Meta-data keys pass through LogUploader.sanitize before they are used as form field names.
      this.logFileKey = LogUploader.sanitize(this.logFileKey);
      this.tokenKey = NexusApp.getMetaString("log_key_token");
      if (JsonUtil.isNullOrEmpty(this.tokenKey)) {
         this.tokenKey = "token";
      }

      this.tokenKey = LogUploader.sanitize(this.tokenKey);
      this.appKey = NexusApp.getMetaString("log_key_app");
      if (JsonUtil.isNullOrEmpty(this.appKey)) {
         // Without log_key_app, no app field is sent in the post body.
         this.appId = null;
         this.appKey = null;
      } else {
         this.appKey = LogUploader.sanitize(this.appKey);
         this.appId = LogUploader.sanitize(NexusApp.getAppLabel());
      }

      String value = NexusApp.getMetaString("log_url");
      LogUploader uploader = null;
      if (!JsonUtil.isNullOrEmpty(value)) {
         uploader = new LogUploader(value);
      }

      this.poster = uploader;
      if (uploader == null) {
         this.logLocal("Starting in only logcat mode because log_url meta data is not present");
      }

      JsonUtil settings = JsonUtil.getInstance();
      value = settings.getSetting("debug");

      // A missing or non-numeric debug setting falls back to the log_level meta value.
      try {
         this.level = Integer.parseInt(value);
      } catch (Exception e) {
         this.level = defaultLogLevel();
      }

      this.token = LogUploader.sanitize(settings.getSetting("token"));
      this.updatePostBody();
      // Buffer files left from an earlier run are requeued.
      for (String fileName : context.fileList()) {
         if (fileName.startsWith("error.log.buf.")) {
            this.pendingFiles.add(fileName);
         }
      }

      JsonUtil.addSettingsListener(this);
      // Startup flushing and uploading happen only while the network is up.
      if (NetworkMonitor.isConnected()) {
         // An unfinished error.log is rotated first so it joins any leftover buffers in one
         // upload.
         if ((new File(this.filesDir, "error.log")).exists()) {
            this.flushLogs();
         } else if (!this.pendingFiles.isEmpty()) {
            this.startUploadThread();
         }
      }

   }

   /**
    * Example, with values sanitize leaves unchanged: app key app, label X, token key token and
    * token abc give the bytes &app=X&token=abc. An empty token leaves the previous body as it was.
    */
   private void updatePostBody() {
      if (!this.token.equals("")) {
         String appPart = "";
         if (this.appKey != null) {
            appPart = "&" + this.appKey + "=" + this.appId;
         }

         this.postBody = (appPart + "&" + this.tokenKey + "=" + this.token).getBytes(StandardCharsets.UTF_8);
      }
   }

   public static synchronized void addLogListener(LogListener listener) {
      listeners.add(listener);
   }

   private void logMessage(String message, int level, int depth) {
      String location = "";
      if (this.level >= level) {
         // Frame 0 is logMessage and frame 1 is info or debug, so frame 2 is the code that logged.
         StackTraceElement caller = (new Exception()).getStackTrace()[2];
         String fileName = caller.getFileName();
         if (fileName != null && !fileName.equals("")) {
            // Strips the extension, so RemoteLogger.java becomes RemoteLogger.
            int index = fileName.lastIndexOf('.');
            if (index > 0) {
               fileName = fileName.substring(0, index);
            }

            index = fileName.lastIndexOf('/');
            if (index > 0) {
               fileName = fileName.substring(index);
            }

            location = fileName + ":" + caller.getLineNumber() + " ";
         } else {
            location = "unknown ";
         }
      }

      String line = location + "(" + level + ") " + message;
      if (depth > 0) {
         StackTraceElement[] stackTrace = (new Exception()).getStackTrace();
         StringBuilder traceBuilder = new StringBuilder(line);
         int frame = 0;

         // Append up to depth stack frames above the caller
         while(true) {
            line = traceBuilder.toString();
            if (frame >= depth || frame + 2 >= stackTrace.length) {
               break;
            }

            traceBuilder.append("\n");
            traceBuilder.append(stackTrace[frame + 2].toString());
            ++frame;
         }
      }

      // Logcat and listeners get every message whatever its level; only the file write is gated.
      this.logLocal(line);
      this.notifyListeners(line, level);
      if (this.level >= level && this.poster != null) {
         String time;
         // SimpleDateFormat is not thread-safe, and any thread may log.
         synchronized(this.dateFormat) {
            time = this.dateFormat.format(new Date());
         }
         String entry = LogUploader.sanitize(time + line + "\n");

         byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
         Context context = NexusApp.getAppContext();
         synchronized(this.fileLock) {

            // A new or empty file first gets the log field name, so the file reads as one form
            // field followed by the entries.
            try (FileOutputStream stream = context.openFileOutput("error.log", Context.MODE_APPEND)) {
               if (stream.getChannel().size() == 0L) {
                  stream.write((this.logFileKey + "=").getBytes(StandardCharsets.UTF_8));
               }

               stream.write(bytes);
               stream.flush();
               // Syncing to disk keeps written entries if the process or device goes down.
               stream.getFD().sync();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // At level 1 or below, each entry pushes the upload back to three seconds after the
         // latest one.
         if (this.handler != null && this.level <= 1) {
            this.postUploadDelayed(3000L);
         }
      }
   }

   public static int defaultLogLevel() {
      return NexusApp.getMetaInt("log_level");
   }

   public static RemoteLogger getInstance() {
      return instance;
   }

   /**
    * Flushes at once at low levels; otherwise lets the retry runnable flush and start its
    * three-minute cycle.
    */
   private void scheduleFlush() {
      if (this.level <= 1) {
         this.flushLogs();
      } else {
         this.postUploadDelayed(1L);
      }

   }

   /**
    * Returns true if any of the checked build properties has one of the listed prefixes or
    * substrings.
    */
   private boolean isEmulator() {
      if (!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic")) {
         String value = Build.FINGERPRINT;
         if (!value.startsWith("generic") && !value.startsWith("unknown")) {
            value = Build.HARDWARE;
            if (!value.contains("goldfish") && !value.contains("ranchu")) {
               value = Build.MODEL;
               if (!value.contains("google_sdk") && !value.contains("Emulator") && !value.contains("Android SDK built for x86")) {
                  if (!Build.MANUFACTURER.contains("Genymotion")) {
                     value = Build.PRODUCT;
                     return value.contains("sdk_google") || value.contains("google_sdk") || value.contains("sdk") || value.contains("sdk_x86") || value.contains("vbox86p") || value.contains("emulator") || value.contains("simulator");
                  } else {
                     return true;
                  }
               } else {
                  return true;
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   private void notifyListeners(String message, int level) {
      // A copy taken under addLogListener's lock is walked, so a listener may join meanwhile.
      ArrayList<LogListener> current;
      synchronized(RemoteLogger.class) {
         current = new ArrayList<>(listeners);
      }

      for (LogListener listener : current) {
         listener.onLog(message, level);
      }

   }

   /**
    * Same fallback as the constructor: unparsable input gives the log_level meta value.
    */
   public static int parseLevel(String value) {
      try {
         return Integer.parseInt(value);
      } catch (Exception e) {
         return defaultLogLevel();
      }
   }

   private void postUploadDelayed(long delayMillis) {
      // Removing first leaves at most one pending retry, so a new delay replaces the old one.
      this.handler.removeCallbacks(this.retryRunnable);
      this.handler.postDelayed(this.retryRunnable, delayMillis);
   }

   private void rotateLogFile() {
      // Without a token nothing is rotated, and entries keep accumulating in error.log.
      if (!this.token.equals("")) {
         File logFile = new File(this.filesDir, "error.log");
         if (logFile.exists()) {
            Context context = NexusApp.getAppContext();
            boolean renamed;
            String bufferName;
            synchronized(this.fileLock) {

               try (FileOutputStream stream = context.openFileOutput("error.log", Context.MODE_APPEND)) {
                  // The token fields end the file, completing the form body it will be posted as.
                  stream.write(this.postBody);
                  stream.flush();
                  stream.getFD().sync();
               } catch (IOException e) {
                  e.printStackTrace();
                  return;
               }

               // Only files with this prefix are requeued at startup.
               bufferName = "error.log.buf." + System.currentTimeMillis();
               renamed = (new File(this.filesDir, "error.log")).renameTo(new File(this.filesDir, bufferName));
            }

            // A failed rename leaves error.log in place with the token fields already appended.
            if (renamed) {
               synchronized(this.queueLock) {

                  this.pendingFiles.add(bufferName);
               }
            }
         }
      }
   }

   private void scheduleRetry() {
      if (this.handler != null) {
         this.postUploadDelayed(300000L);
      }

   }

   private void setLevel(int newLevel) {
      this.level = newLevel;
      if (this.handler != null) {
         this.postUploadDelayed(1L);
      }

   }

   private void startUploadThread() {
      // A finished thread is dropped so a new one can start; a live one is left to drain the
      // queue.
      if (this.uploadThread != null && !this.uploadThread.isAlive()) {
         this.uploadThread = null;
      }

      if (this.uploadThread == null && !this.pendingFiles.isEmpty()) {
         if (this.suspended) {
            this.scheduleRetry();
         } else {
            this.uploadThread = new Thread(this.uploadRunnable);
            this.uploadThread.start();
         }
      }

   }

   /**
    * Logs to logcat on emulators, or when ADB is enabled and the device charges over USB.
    */
   public void logLocal(String message) {
      if (this.enabled || this.adbEnabled && this.isCharging()) {
         Log.e("RemoteLog", message);
      }

   }

   @Override
   public void onNetworkChanged(boolean active) {
      this.suspended = !active;
      // Regaining the network triggers a flush; losing it cancels the pending retry.
      if (active) {
         this.scheduleFlush();
      } else {
         this.handler.removeCallbacks(this.retryRunnable);
      }

   }

   @Override
   public Handler getMainThread() {
      return null;
   }

   @Override
   public void onSettingChanged(JSONObject settings) {
      Iterator<String> keys = settings.keys();

      while(keys.hasNext()) {
         String key = keys.next();
         // Only the token and debug keys are acted on; other keys are ignored.
         String value = JsonUtil.optStringOrNull(settings, key);
         if (key.equals("token")) {
            this.token = LogUploader.sanitize(value);
            this.updatePostBody();
         }

         if (key.equals("debug")) {
            int newLevel;
            try {
               newLevel = Integer.parseInt(value);
            } catch (Exception e) {
               newLevel = defaultLogLevel();
            }

            this.setLevel(newLevel);
         }
      }
   }

   public void info(String message) {
      this.logMessage(message, 2, 0);
   }

   public void debug(String message) {
      this.logMessage(message, 1, 0);
   }

   public boolean isCharging() {
      // The plug state is read at most once every 10 seconds; between reads the cached value is
      // returned.
      long now = System.currentTimeMillis();
      if (now > this.lastChargeCheck) {
         this.lastChargeCheck = 10000L + now;
         // Registering a null receiver returns the sticky battery intent without subscribing.
         Intent batteryStatus = NexusApp.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
         if (batteryStatus != null) {
            this.charging = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
         }
      }

      return this.charging;
   }

   public void flushLogs() {
      // Rotation runs first so the current file is queued before an upload thread is started.
      this.rotateLogFile();
      if (!this.pendingFiles.isEmpty()) {
         this.startUploadThread();
      }

   }
}
