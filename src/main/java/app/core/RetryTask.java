package app.core;

import android.os.Handler;

/**
 * Runs a retry of a failed load on the handler every RETRY_DELAY ms until it is cancelled.
 */
public class RetryTask implements Runnable {
   private static final long RETRY_DELAY = 10000L;
   private final String url;
   private final Handler handler;
   private final Runnable retry;

   public RetryTask(String url, Handler handler, Runnable retry) {
      this.url = url;
      this.handler = handler;
      this.retry = retry;
      handler.postDelayed(this, RETRY_DELAY);
   }

   @Override
   public void run() {
      RemoteLogger.getInstance().debug("Retrying " + this.url);
      this.handler.postDelayed(this, RETRY_DELAY);
      this.retry.run();
   }

   public void cancel() {
      this.handler.removeCallbacks(this);
   }
}
