package app.listeners;

import android.content.Intent;

/**
 * Told of every activity result that reaches WebViewActivity.onActivityResult.
 */
public interface ActivityResultListener {
   void onActivityResult(int requestCode, int resultCode, Intent data);
}
