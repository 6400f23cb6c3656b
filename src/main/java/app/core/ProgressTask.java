package app.core;

import android.os.Handler;

import com.nexusromania.nexusapp.NexusApp;

/**
 * A long job with a start and an end on the handler's thread and its work on a worker thread.
 * An exception from the work, or the timeout, goes to onFailure; onDownloadComplete follows once.
 */
public abstract class ProgressTask {
   private final Handler handler;
   private final int timeoutMs;
   private boolean finished = false;
   private final Runnable timeoutRunnable = () -> this.finish(new Exception(NexusApp.getAppContext().getString(UiStrings.loadTimeout)));

   public ProgressTask(Handler handler, int timeoutMs) {
      this.handler = handler;
      this.timeoutMs = timeoutMs;
   }

   public abstract void onStart();

   public abstract void runDownload() throws Exception;

   public abstract void onFailure(Exception e);

   public abstract void onDownloadComplete();

   public void launch() {
      this.handler.post(() -> {
         this.onStart();
         this.handler.postDelayed(this.timeoutRunnable, this.timeoutMs);
         new Thread(this::work).start();
      });
   }

   private void work() {
      Exception error = null;
      try {
         this.runDownload();
      } catch (Exception e) {
         error = e;
      }

      final Exception failure = error;
      this.handler.post(() -> this.finish(failure));
   }

   private void finish(Exception failure) {
      if (this.finished) {
         return;
      }

      this.finished = true;
      this.handler.removeCallbacks(this.timeoutRunnable);
      if (failure != null) {
         this.onFailure(failure);
      }

      this.onDownloadComplete();
   }
}
