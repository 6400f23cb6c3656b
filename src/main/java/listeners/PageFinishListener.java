package listeners;

import app.core.NexusWebView;

/**
 * Told when a web view has finished loading a page.
 */
public interface PageFinishListener {
   void onPageFinished(String url, NexusWebView view);
}
