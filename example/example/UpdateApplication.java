package example;

import jetbrains.teamcity.ui.actions.UpdatePluginAction_v36;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The host's part: opens the workbench and, once it is up, runs the update action as a click would.
 */
public class UpdateApplication implements IApplication {

  public Object start(IApplicationContext context) {
    int code = PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), new WorkbenchAdvisor() {
      public String getInitialWindowPerspectiveId() {
        return null;
      }

      public void postStartup() {
        new UpdatePluginAction_v36().run();
      }
    });
    return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
  }

  public void stop() {}
}
