package app.core;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listeners.PermissionListener;

/**
 * Runs an action once the activity holds the permissions it needs, asking the user first when it
 * does not; the answer comes back through the activity's permission listeners.
 */
public class PermissionHelper {
   private final WebViewActivity activity;

   public PermissionHelper(WebViewActivity activity) {
      this.activity = activity;
   }

   public void withPermission(String permission, Runnable granted) {
      this.withPermissions(new String[] {permission}, granted, null);
   }

   public void withPermissionOrElse(String permission, Runnable granted, Runnable denied) {
      this.withPermissions(new String[] {permission}, granted, denied);
   }

   /**
    * granted runs when every permission is held; denied, which may be null, when one is refused.
    */
   public void withPermissions(String[] permissions, Runnable granted, Runnable denied) {
      boolean held = true;
      for (String permission : permissions) {
         held &= ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
      }

      if (held) {
         granted.run();
         return;
      }

      final int requestId = this.activity.nextRequestId();
      this.activity.addPermissionListener(new PermissionListener() {
         @Override
         public void onPermissionResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != requestId) {
               return;
            }

            // The activity is iterating its listeners now, so the removal waits for it.
            PermissionListener self = this;
            activity.getHandler().post(() -> activity.removePermissionListener(self));
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
               allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }

            if (allGranted) {
               granted.run();
            } else if (denied != null) {
               denied.run();
            }
         }
      });
      ActivityCompat.requestPermissions(this.activity, permissions, requestId);
   }
}
