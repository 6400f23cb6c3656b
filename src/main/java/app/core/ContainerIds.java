package app.core;

/**
 * Holds the id of the frame layout that addWebView places new web views into.
 */
public abstract class ContainerIds {
   public static final int containerId = 2131231043;
}
