package app.listeners;

/**
 * Told when the activity starts, that is when the app comes to the foreground.
 */
public interface ForegroundListener {
   void onForeground();
}
