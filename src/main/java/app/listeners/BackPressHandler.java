package app.listeners;

/**
 * Asked in priority order, highest first, when back is pressed; true consumes the press.
 */
public interface BackPressHandler {
   boolean handleBackPress();

   int getBackPressPrio();
}
