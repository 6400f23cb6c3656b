/*
 * Base activity that hosts web views in layout containers and relays activity events to registered
 * listeners. Components add themselves to per-event lists, and most callback methods walk their
 * list in insertion order. Back presses instead go through a priority-ordered list, where the
 * first handler that returns true consumes the press. Web views are tracked by container id so
 * they can be swapped. onDestroy removes and destroys all web views, notifies destroy listeners
 * and replaces most lists with empty ones. Screen-on handling chooses between a window flag and a
 * dim wake lock that follows onStart and onStop.
 */
package app.core;

import app.listeners.ActivityResultListener;
import app.listeners.BackPressHandler;
import app.listeners.BackgroundListener;
import app.listeners.DestroyListener;
import app.listeners.ForegroundListener;
import app.listeners.KeyboardListener;
import app.listeners.PermissionListener;
import app.listeners.RestoreStateListener;
import app.listeners.SaveStateListener;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.nexusromania.nexusapp.PushNotificationReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class WebViewActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ViewTreeObserver.OnGlobalLayoutListener {
   /**
    * Bound to the looper of the thread that constructs the activity, and exposed through
    * getHandler.
    */
   protected final Handler uiHandler = new Handler();
   protected PowerManager.WakeLock wakeLock = null;
   /**
    * Maps a container view id to the web view attached in it, one web view per container.
    */
   private final SparseArray webViews = new SparseArray();
   private boolean keepScreenOn = false;
   public final Object lockObject = new Object();
   public boolean created;
   /**
    * Incremented under the method's lock by nextRequestId, so the first id is 1.
    */
   private volatile int requestCounter = 0;
   /**
    * Kept sorted by descending priority, with no two handlers sharing a priority.
    */
   private ArrayList backPressHandlers = new ArrayList();
   private ArrayList permissionListeners = new ArrayList();
   private ArrayList destroyListeners = new ArrayList();
   private ArrayList saveStateListeners = new ArrayList();
   private ArrayList restoreStateListeners = new ArrayList();
   private ArrayList activityResultListeners = new ArrayList();
   private ArrayList pauseListeners = new ArrayList();
   private ArrayList resumeListeners = new ArrayList();
   private ArrayList startListeners = new ArrayList();
   private ArrayList stopListeners = new ArrayList();
   private final ArrayList keyboardListeners = new ArrayList();
   private View contentView;
   /**
    * Last content height seen by onGlobalLayout; -1 forces a report on the first layout.
    */
   private int lastKeyboardHeight;

   private static void onNotificationPermissionResult() {
   }

   public void addActivityResultListener(ActivityResultListener listener) {
      this.activityResultListeners.add(listener);
   }

   /**
    * Priorities must be unique; a duplicate throws before the list is changed.
    */
   public void addBackPressHandler(BackPressHandler handler) {
      Iterator iterator = this.backPressHandlers.iterator();

      while(iterator.hasNext()) {
         BackPressHandler existing = (BackPressHandler)iterator.next();
         if (existing.getBackPressPrio() == handler.getBackPressPrio()) {
            throw new RuntimeException("Duplicate backPressPrio: " + existing.getBackPressPrio() + " from " + existing + " and " + handler);
         }
      }

      if (this.backPressHandlers.isEmpty()) {
         this.backPressHandlers.add(handler);
      } else {
         // Insert before the first handler with a lower priority, or at the end
         ArrayList sorted = new ArrayList();
         boolean pending = true;
         Iterator sortIterator = this.backPressHandlers.iterator();

         while(sortIterator.hasNext()) {
            BackPressHandler existing = (BackPressHandler)sortIterator.next();
            // Example: priorities 10 and 5 plus a new 7 give 10, 7, 5; a new 1 is appended after
            // 5.
            if (pending && handler.getBackPressPrio() > existing.getBackPressPrio()) {
               sorted.add(handler);
               pending = false;
            }

            sorted.add(existing);
         }

         if (pending) {
            sorted.add(handler);
         }

         this.backPressHandlers = sorted;
      }

   }

   public void addDestroyListener(DestroyListener listener) {
      this.destroyListeners.add(listener);
   }

   public void addPermissionListener(PermissionListener listener) {
      this.permissionListeners.add(listener);
   }

   public void addRestoreStateListener(RestoreStateListener listener) {
      this.restoreStateListeners.add(listener);
   }

   public void addSaveStateListener(SaveStateListener listener) {
      this.saveStateListeners.add(listener);
   }

   public void addKeyboardListener(KeyboardListener listener) {
      // The content view is looked up once and reused by the layout callback and
      // removeKeyboardListener.
      if (this.contentView == null) {
         this.contentView = this.findViewById(android.R.id.content);
      }

      // The activity registers itself as layout observer only when the first listener arrives.
      if (this.keyboardListeners.isEmpty()) {
         this.lastKeyboardHeight = -1;
         ViewTreeObserver observer = this.contentView.getViewTreeObserver();
         observer.addOnGlobalLayoutListener(this);
      }

      this.keyboardListeners.add(listener);
   }

   public void addStartListener(ForegroundListener listener) {
      this.startListeners.add(listener);
   }

   public void addStopListener(BackgroundListener listener) {
      this.stopListeners.add(listener);
   }

   /**
    * Undoes both screen-on mechanisms, after which getWakeState returns 0; with neither active it
    * does nothing.
    */
   public void releaseWakeLock() {
      if (this.keepScreenOn) {
         this.keepScreenOn = false;
         this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      if (this.wakeLock != null) {
         this.wakeLock.release();
         this.wakeLock = null;
      }

   }

   public void removeActivityResultListener(ActivityResultListener listener) {
      this.activityResultListeners.remove(listener);
   }

   public void removeBackPressHandler(BackPressHandler handler) {
      this.backPressHandlers.remove(handler);
   }

   public void removeDestroyListener(DestroyListener listener) {
      this.destroyListeners.remove(listener);
   }

   public void removePermissionListener(PermissionListener listener) {
      this.permissionListeners.remove(listener);
   }

   public void removeRestoreStateListener(RestoreStateListener listener) {
      this.restoreStateListeners.remove(listener);
   }

   public void removeSaveStateListener(SaveStateListener listener) {
      this.saveStateListeners.remove(listener);
   }

   public void removeKeyboardListener(KeyboardListener listener) {
      this.keyboardListeners.remove(listener);
      // The observer is dropped with the last listener; contentView must already have been set by
      // addKeyboardListener.
      if (this.keyboardListeners.isEmpty()) {
         ViewTreeObserver observer = this.contentView.getViewTreeObserver();
         observer.removeOnGlobalLayoutListener(this);
      }

   }

   public void removeStartListener(ForegroundListener listener) {
      this.startListeners.remove(listener);
   }

   public void removeStopListener(BackgroundListener listener) {
      this.stopListeners.remove(listener);
   }

   public void addWebViewToContainer(int containerId, NexusWebView webView) {
      // A web view already in that container is removed and destroyed first.
      if (this.webViews.get(containerId) != null) {
         this.removeWebView((NexusWebView)this.webViews.get(containerId));
      }

      ((FrameLayout)this.findViewById(containerId)).addView(webView);
      // Recorded by container id so removeWebView can find the parent container later.
      this.webViews.put(containerId, webView);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Each listener receives every result; none of them can stop the others from seeing it.
      Iterator iterator = this.activityResultListeners.iterator();

      while(iterator.hasNext()) {
         ActivityResultListener listener = (ActivityResultListener)iterator.next();
         listener.onActivityResult(requestCode, resultCode, data);
      }

   }

   @Override
   public void onBackPressed() {
      Iterator iterator = this.backPressHandlers.iterator();

      BackPressHandler handler;
      // Handlers are asked in priority order. The first one returning true stops the walk, and if
      // none does, the default back behavior runs.
      do {
         if (!iterator.hasNext()) {
            super.onBackPressed();
            return;
         }

         handler = (BackPressHandler)iterator.next();
      } while(!handler.handleBackPress());

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.created = false;
      Bundle extras = this.getIntent().getExtras();
      // Extras with a google.message_id key are rebuilt into a RemoteMessage and handed to
      // PushNotificationReceiver with this activity.
      if (extras != null && extras.keySet().contains("google.message_id")) {
         RemoteMessage message = new RemoteMessage(extras);
         PushNotificationReceiver.dispatchMessage(message, this);
      }

   }

   @Override
   public void onDestroy() {
      // Reads valueAt(0) on each pass because removeWebView shrinks the array; each view is
      // removed from its container and destroyed.
      while(this.webViews.size() > 0) {
         this.removeWebView((NexusWebView)this.webViews.valueAt(0));
      }

      Iterator iterator = this.destroyListeners.iterator();

      while(iterator.hasNext()) {
         DestroyListener listener = (DestroyListener)iterator.next();
         listener.onDestroy();
      }

      // Fresh empty lists drop references to listeners of the destroyed activity.
      this.backPressHandlers = new ArrayList();
      this.permissionListeners = new ArrayList();
      this.destroyListeners = new ArrayList();
      this.saveStateListeners = new ArrayList();
      this.restoreStateListeners = new ArrayList();
      this.activityResultListeners = new ArrayList();
      this.pauseListeners = new ArrayList();
      this.resumeListeners = new ArrayList();
      this.startListeners = new ArrayList();
      this.stopListeners = new ArrayList();
      this.wakeLock = null;
      super.onDestroy();
   }

   @Override
   public void onGlobalLayout() {
      int height = this.contentView.getHeight();
      // Only a change of content height since the last layout notifies listeners.
      if (height != this.lastKeyboardHeight) {
         this.lastKeyboardHeight = height;
         // Example: root 2000 and content 1400 pixels differ by 600, which is above 300, so the
         // keyboard counts as visible.
         int rootHeight = this.contentView.getRootView().getHeight();
         // Treat a large gap between root and content height as an open soft keyboard
         boolean keyboardVisible = rootHeight - height > 300;
         Iterator iterator = this.keyboardListeners.iterator();

         while(iterator.hasNext()) {
            KeyboardListener listener = (KeyboardListener)iterator.next();
            listener.onKeyboardVisibility(keyboardVisible);
         }

      }
   }

   @Override
   public void onPause() {
      Iterator iterator = this.pauseListeners.iterator();
      if (iterator.hasNext()) {
         Objects.requireNonNull(iterator.next());
         throw null;
      } else {
         super.onPause();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Every permission listener sees each result and must check requestCode itself.
      Iterator iterator = this.permissionListeners.iterator();

      while(iterator.hasNext()) {
         PermissionListener listener = (PermissionListener)iterator.next();
         listener.onPermissionResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      Iterator iterator = this.restoreStateListeners.iterator();

      while(iterator.hasNext()) {
         RestoreStateListener listener = (RestoreStateListener)iterator.next();
         listener.onRestoreState(savedInstanceState);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      Iterator iterator = this.resumeListeners.iterator();
      if (iterator.hasNext()) {
         Objects.requireNonNull(iterator.next());
         throw null;
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Listeners write into the same bundle after the framework has saved its own state.
      super.onSaveInstanceState(outState);
      Iterator iterator = this.saveStateListeners.iterator();

      while(iterator.hasNext()) {
         SaveStateListener listener = (SaveStateListener)iterator.next();
         listener.onSaveState(outState);
      }

   }

   @Override
   public void onStart() {
      super.onStart();
      // The wake lock, if one was created, is held only while the activity is started.
      if (this.wakeLock != null) {
         this.wakeLock.acquire();
      }

      Iterator iterator = this.startListeners.iterator();

      while(iterator.hasNext()) {
         ForegroundListener listener = (ForegroundListener)iterator.next();
         listener.onForeground();
      }

   }

   @Override
   public void onStop() {
      // Released before listeners run; the lock made by setScreenOnWithLock is not reference
      // counted, so one release frees it however often it was acquired.
      if (this.wakeLock != null) {
         this.wakeLock.release();
      }

      Iterator iterator = this.stopListeners.iterator();

      while(iterator.hasNext()) {
         BackgroundListener listener = (BackgroundListener)iterator.next();
         listener.onBackground();
      }

      super.onStop();
   }

   public void addWebView(NexusWebView webView) {
      this.addWebViewToContainer(ContainerIds.containerId, webView);
   }

   public void requestNotificationPermission() {
      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
      // request.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         PermissionHelper permissionHelper = new PermissionHelper(this);
         permissionHelper.withPermission(Manifest.permission.POST_NOTIFICATIONS, () -> onNotificationPermissionResult());
      }

   }

   public NexusWebView createWebView() {
      return this.createWebView(new GeolocationPlugin());
   }

   public NexusWebView createWebView(GeolocationPlugin plugin) {
      // The window feature must be requested before setContentView, which the next lines call.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      NexusWebView webView = new NexusWebView(this, plugin);
      this.setContentView(LayoutIds.mainLayout);
      // The new view goes into the main container, replacing and destroying any view already
      // there.
      this.addWebView(webView);
      return webView;
   }

   public void removeWebView(NexusWebView webView) {
      // The index locates both the container id and the entry to remove.
      int index = this.webViews.indexOfValue(webView);
      if (index < 0) {
         // Removing a view that was never added, or was already removed, throws.
         throw new RuntimeException("Web View is not attached");
      } else {
         ((FrameLayout)this.findViewById(this.webViews.keyAt(index))).removeView(webView);
         this.webViews.removeAt(index);
         // Destroyed after leaving the layout, so callers must not reuse it.
         webView.destroy();
      }
   }

   public int getWakeState() {
      // 2 means the keep-screen-on flag, 1 a wake lock, 0 neither.
      return this.keepScreenOn ? 2 : (this.wakeLock != null ? 1 : 0);
   }

   public Handler getHandler() {
      return this.uiHandler;
   }

   /**
    * Synchronized so concurrent callers get distinct, increasing ids.
    */
   public synchronized int nextRequestId() {
      return ++this.requestCounter;
   }

   /**
    * Same as setScreenOnWithLock without acquiring a wake lock right away.
    */
   public void setScreenOn(boolean keepOn) {
      this.setScreenOnWithLock(keepOn, false);
   }

   public void setScreenOnWithLock(boolean keepOn, boolean acquireNow) {
      // Clears the flag and frees any wake lock first, so only one mechanism is active at a time.
      this.releaseWakeLock();
      if (keepOn) {
         this.keepScreenOn = true;
         this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
         // Without keepOn a dim wake lock is still created; it is held from the next onStart, or
         // at once when acquireNow is set.
         this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NexusActivity:ScreenOn");
         this.wakeLock.setReferenceCounted(false);
         if (acquireNow) {
            this.wakeLock.acquire();
         }
      }

   }
}
