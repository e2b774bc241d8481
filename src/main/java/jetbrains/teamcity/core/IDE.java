package jetbrains.teamcity.core;

import org.jetbrains.annotations.Nullable;

/**
 * The IDE's side of the build server connection.
 */
public class IDE {

  /** The setting that names the build server, such as {@code http://127.0.0.1:8111}. */
  public static final String SERVER_URL = "jetbrains.teamcity.server.url";

  @Nullable
  public String getServerURL() {
    return System.getProperty(SERVER_URL);
  }
}
