/*
 * Runs example/start as a child process with a server location and sends its merged output to
 * target/start.log, which the tests poll for progress text. One test presses Return in the update
 * dialog and expects a restart with both features at 2.0.0. The other test expects a failed
 * repository load, with the features left at 1.0.0. After each test, the whole process tree is
 * killed.
 */
package jetbrains.teamcity.ui.actions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;

/** Runs the action through example/start, in a real Eclipse runtime on $DISPLAY. */
public class UpdatePluginActionTest {

  private static final File LOG = new File("target/start.log");
  private Process start;

  private void start(String site) throws Exception {
    start = new ProcessBuilder("example/start", site).redirectErrorStream(true).redirectOutput(LOG).start();
  }

  private static void await(String text) throws Exception {
    // Rereads the whole log every half second with no limit of its own; only the test timeout ends
    // a wait for text that never appears.
    while (!new String(Files.readAllBytes(LOG.toPath()), UTF_8).contains(text)) {
      Thread.sleep(500);
    }
  }

  private static String assertInstalled(String version) throws Exception {
    File[] states = new File("target/run/p2/org.eclipse.equinox.p2.engine/profileRegistry/example.profile").listFiles();
    // The state files are sorted by path name, and the last one is read as the current profile.
    Arrays.sort(states);
    String profile = new String(new GZIPInputStream(Files.newInputStream(states[states.length - 1].toPath())).readAllBytes(), UTF_8);
    assertTrue(profile.contains("feature.core' version='" + version + "'"));
    assertTrue(profile.contains("feature.ui' version='" + version + "'"));
    return profile;
  }

  @After
  public void end() {
    start.descendants().forEach(ProcessHandle::destroyForcibly);
    start.destroyForcibly();
  }

  @Test(timeout = 180000)
  public void updatesBothFeaturesAndRestartsOnYes() throws Exception {
    start("stubs/server");
    await("Updating status:");
    Thread.sleep(2000); // the progress dialog, of the same title, closes
    new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", "^Update JetBrains",
      "windowfocus", "--sync", "key", "Return").start().waitFor();
    assertTrue(start.waitFor(60, TimeUnit.SECONDS));
    // 23 is the value of IApplication.EXIT_RESTART, which UpdateApplication returns when the
    // workbench asks for a restart.
    assertEquals(23, start.exitValue());
    assertFalse(assertInstalled("2.0.0").contains("version='1.0.0'>"));
  }

  @Test(timeout = 120000)
  public void failsWhereTheServerHasNoUpdateSite() throws Exception {
    start("example");
    await("Failed to load repository at http://127.0.0.1:");
    assertInstalled("1.0.0");
  }
}
