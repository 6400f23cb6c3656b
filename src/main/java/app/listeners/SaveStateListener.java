package app.listeners;

import android.os.Bundle;

/**
 * Adds its state to the bundle the activity saves.
 */
public interface SaveStateListener {
   void onSaveState(Bundle outState);
}
