/*
 * Resource id of the container that receives the main web view.
 */
package app.core;

import com.nexusromania.nexusapp.R;

public abstract class ContainerIds {
   public static final int containerId = R.id.container;
}
