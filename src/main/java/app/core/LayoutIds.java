/*
 * Collects layout resource ids; createWebView sets the main layout as the activity's content.
 */
package app.core;

import com.nexusromania.nexusapp.R;

public abstract class LayoutIds {
   public static final int mainLayout = R.layout.activity_main;
   public static final int loadingLayout = R.layout.dialog_loading;
   public static final int noNetworkLayout = R.layout.dialog_no_network;
}
