package jetbrains.teamcity.core;

import jetbrains.teamcity.Activator;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugTrace;
import org.osgi.framework.BundleContext;

/**
 * Tracing through Eclipse's debug options: a message is written only while its option, a path
 * under the plug-in id, is on.
 */
public class Debug {

  public static final String DEBUG_UPDATER = "/debug/updater";

  private static Debug instance;
  private final DebugTrace trace;

  private Debug(DebugTrace trace) {
    this.trace = trace;
  }

  public static synchronized Debug getInstance() {
    if (instance == null) {
      BundleContext context = Activator.getDefault().getBundle().getBundleContext();
      instance = new Debug(context.getService(context.getServiceReference(DebugOptions.class)).newDebugTrace(Util.PLUGIN_ID));
    }
    return instance;
  }

  public void log(String option, String message) {
    trace.trace(option, message);
  }

  public void log(String option, Throwable e) {
    trace.trace(option, e.getMessage(), e);
  }
}
