/*
 * Callback that RemoteLogger hands each logged line and its numeric level.
 */
package app.core;

public interface LogListener {
   void onLog(String message, int level);
}
