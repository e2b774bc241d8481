/*
 * Stores the running plug-in instance in a static field from start to stop, and gives each
 * instance one IDE object.
 */
package jetbrains.teamcity;

import jetbrains.teamcity.core.IDE;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator.
 */
public class Activator extends AbstractUIPlugin {

  private static Activator plugin;
  private final IDE ide = new IDE();

  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    // Cleared before super.stop, so getDefault returns null once stopping begins.
    plugin = null;
    super.stop(context);
  }

  public static Activator getDefault() {
    return plugin;
  }

  public IDE getIDE() {
    return ide;
  }
}
