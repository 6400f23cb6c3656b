package app.core;

/**
 * Layout ids; createWebView sets mainLayout as the activity content before adding its web view.
 */
public abstract class LayoutIds {
   public static final int mainLayout = 2131427357;
   public static final int loadingLayout = 2131427360;
   public static final int errorLayout = 2131427361;
}
