package app.listeners;

/**
 * Told when the activity stops, that is when the app goes to the background.
 */
public interface BackgroundListener {
   void onBackground();
}
