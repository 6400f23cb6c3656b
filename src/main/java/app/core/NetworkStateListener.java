package app.core;

/**
 * Told by DebugBuild when the network comes (true) or goes (false).
 */
public interface NetworkStateListener {
   void onVisibilityChanged(boolean visible);
}
