/*
 * Contract exposing subscriber and Android identifiers and whether the app runs in background.
 */
package app.cache;

public interface DeviceInfo {

    String getSubscriberId();

    String getAndroidId();

    boolean isBackgroundRunning();
}
