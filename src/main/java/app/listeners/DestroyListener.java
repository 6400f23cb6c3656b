package app.listeners;

/**
 * Told when the activity is destroyed, after its web views are gone.
 */
public interface DestroyListener {
   void onDestroy();
}
