/*
 * Broadcasts the badge count update intent with the count, the package name and the class of the
 * package's launch activity, for launchers that listen for it.
 */
package badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Puts a count on the launcher icon through the launchers' BADGE_COUNT_UPDATE broadcast.
 */
public class BadgeHelper {
   public static void setCount(Context context, int count) {
      String packageName = context.getPackageName();
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
      // A package with no launch intent still broadcasts, with a null class name extra.
      ComponentName launcher = launch == null ? null : launch.getComponent();
      Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
      intent.putExtra("badge_count", count);
      intent.putExtra("badge_count_package_name", packageName);
      intent.putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName());
      context.sendBroadcast(intent);
   }
}
