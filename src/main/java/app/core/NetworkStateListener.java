package app.core;

/**
 * Told by NetworkMonitor when the network comes (true) or goes (false).
 */
public interface NetworkStateListener {
   void onNetworkChanged(boolean connected);
}
