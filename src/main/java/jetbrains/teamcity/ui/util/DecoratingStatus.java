/*
 * Wraps an IStatus so that its message gains a prefix. Every other IStatus method is passed
 * unchanged to the wrapped status.
 */
package jetbrains.teamcity.ui.util;

import org.eclipse.core.runtime.IStatus;
import org.jetbrains.annotations.NotNull;

/**
 * A status that puts a text before another status's message and is that status in all else.
 */
public class DecoratingStatus implements IStatus {

  private final String text;
  private final IStatus status;

  public DecoratingStatus(@NotNull String text, @NotNull IStatus status) {
    this.text = text;
    this.status = status;
  }

  public String getMessage() {
    // Plain concatenation: the prefix must carry its own separator, as in "Install Resolve status:
    // ".
    return text + status.getMessage();
  }

  public IStatus[] getChildren() {
    return status.getChildren();
  }

  public int getCode() {
    return status.getCode();
  }

  public Throwable getException() {
    return status.getException();
  }

  public String getPlugin() {
    return status.getPlugin();
  }

  /**
   * Because severity is delegated, a MultiStatus holding this wrapper takes the inner status's
   * severity.
   */
  public int getSeverity() {
    return status.getSeverity();
  }

  public boolean isMultiStatus() {
    return status.isMultiStatus();
  }

  public boolean isOK() {
    return status.isOK();
  }

  public boolean matches(int severityMask) {
    return status.matches(severityMask);
  }

  public String toString() {
    return getMessage();
  }
}
