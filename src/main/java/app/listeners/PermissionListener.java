package app.listeners;

/**
 * Told of every permission result that reaches the activity.
 */
public interface PermissionListener {
   void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
