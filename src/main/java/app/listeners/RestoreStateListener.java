package app.listeners;

import android.os.Bundle;

/**
 * Reads its state back from the bundle the activity restores.
 */
public interface RestoreStateListener {
   void onRestoreState(Bundle savedInstanceState);
}
