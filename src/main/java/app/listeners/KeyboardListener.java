package app.listeners;

/**
 * Told when the soft keyboard is shown or hidden.
 */
public interface KeyboardListener {
   void onKeyboardVisibility(boolean visible);
}
