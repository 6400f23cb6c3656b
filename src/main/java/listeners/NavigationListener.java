package listeners;

import app.core.NexusWebView;

/**
 * Told when a web view navigates to a new page of the app.
 */
public interface NavigationListener {
   void onNavigate(String url, NexusWebView view);
}
