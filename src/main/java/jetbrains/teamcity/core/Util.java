/*
 * Turns a server URL into the plug-in's update site address, and wraps messages or throwables in
 * statuses tagged with the plug-in id.
 */
package jetbrains.teamcity.core;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jetbrains.annotations.NotNull;

public class Util {

  public static final String PLUGIN_ID = "jetbrains.teamcity.core";

  /**
   * The update site that the server publishes for the plug-in.
   */
  @NotNull
  public static URI getUpdateSite(@NotNull String serverURL) {
    return URI.create(serverURL.replaceFirst("/*$", "/update/eclipse/"));
  }

  @NotNull
  public static IStatus createStatus(int severity, @NotNull String message) {
    return new Status(severity, PLUGIN_ID, message);
  }

  @NotNull
  public static IStatus createStatus(@NotNull Throwable e) {
    return new Status(IStatus.ERROR, PLUGIN_ID, e.toString(), e);
  }
}
