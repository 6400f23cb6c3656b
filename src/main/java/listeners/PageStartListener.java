package listeners;

import app.core.NexusWebView;

/**
 * Told when a web view starts loading a page.
 */
public interface PageStartListener {
   void onPageStarted(String url, NexusWebView view);
}
