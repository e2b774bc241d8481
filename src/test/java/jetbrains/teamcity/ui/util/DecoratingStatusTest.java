/*
 * Checks that a DecoratingStatus inside a MultiStatus passes its severity up and prefixes its own
 * message.
 */
package jetbrains.teamcity.ui.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

public class DecoratingStatusTest {

  /** A failing step fails the action's status, and its entry tells which step it was. */
  @Test
  public void failingStepFailsTheUpdate() {
    MultiStatus status = new MultiStatus("jetbrains.teamcity.core", 0, "Updating TeamCity plugin", null);
    status.add(new DecoratingStatus("Uninstall Resolve status: ", Status.OK_STATUS));
    status.add(new DecoratingStatus("Install Resolve status: ", new Status(IStatus.ERROR, "p2", "No solution")));
    // MultiStatus takes the highest severity among its children, so the one ERROR child outweighs
    // the OK one.
    assertEquals(IStatus.ERROR, status.getSeverity());
    // Index 1 is the second child added; its message is the prefix joined directly to "No
    // solution".
    assertEquals("Install Resolve status: No solution", status.getChildren()[1].getMessage());
  }
}
