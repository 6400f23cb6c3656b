package android.support.v4.media.session;

/**
 * Called by WebViewActivity on the items of its pause and resume lists, which nothing fills.
 */
public final class b_2 {
   public static void a(Object item) {
   }
}
