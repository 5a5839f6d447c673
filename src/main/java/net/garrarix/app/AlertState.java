/*
 * Per-device alert progress: newest alert time and accumulated unanswered check time.
 */
package net.garrarix.app;

public class AlertState {
  long lastAlertTime;
  long lastCheckTime;

  public AlertState(long lastAlertTime, long lastCheckTime) {
    this.lastAlertTime = lastAlertTime;
    this.lastCheckTime = lastCheckTime;
  }
}
