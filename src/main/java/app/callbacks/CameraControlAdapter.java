/*
 * Adapts CameraControls to StillCaptureControl and forwards capture requests unchanged. Flash
 * locking stores the current mode in the camera's lockedFlashMode holder. That holder is also the
 * monitor both lock methods synchronize on, so a lock and an unlock cannot interleave.
 */
package app.callbacks;

import app.async.FutureResult;
import app.capture.StillCaptureControl;
import app.config.StillCaptureConfig;

import java.util.List;

public final class CameraControlAdapter implements StillCaptureControl {
    public final CameraControls camera;

    public CameraControlAdapter(CameraControls camera) {
        this.camera = camera;
    }

    @Override
    public FutureResult submitStillCaptureRequests(List<StillCaptureConfig> captureConfigs) {
        return camera.submitStillCaptureRequest(captureConfigs);
    }

    @Override
    public void lockFlashMode() {
        // Remember the current flash mode only if none is locked yet
        synchronized (camera.lockedFlashMode) {
            if (camera.lockedFlashMode.get() == null) {
                camera.lockedFlashMode.set(camera.getFlashMode());
            }
        }
    }

    @Override
    public void unlockFlashMode() {
        // Reapply the flash mode if it changed while it was locked
        synchronized (camera.lockedFlashMode) {
            Integer andSet = (Integer) camera.lockedFlashMode.getAndSet(null);
            if (andSet != null) {
                // Example: locked at mode 1 and later changed to 2, unlock sees 1 != 2 and calls
                // applyFlashMode; a second unlock finds null and does nothing.
                if (andSet.intValue() != camera.getFlashMode()) {
                    camera.applyFlashMode();
                }
            }
        }
    }
}
