/*
 * Derives two boolean capture flags from CameraX quirk sets, with the mode argument choosing which
 * quirks feed each flag.
 */
package pay.ui;

import androidx.camera.core.impl.Quirks;

import androidx.camera.camera2.internal.compat.quirk.AutoFlashUnderExposedQuirk;
import androidx.camera.camera2.internal.compat.quirk.CaptureIntentPreviewQuirk;
import androidx.camera.camera2.internal.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailWithAutoFlashQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

import java.util.Iterator;

/**
 * Device Quirk 感知标志，用于适配异常相机设备。
 */
public final class CaptureQuirkFlags {

  public final boolean autoFlashUnreliable;

  /**
   * Unlike autoFlashUnreliable this flag is not final, so it can be changed after construction.
   */
  public boolean videoSnapshotUnsafe;

  public CaptureQuirkFlags(boolean autoFlashUnreliable, boolean videoSnapshotUnsafe) {
    this.autoFlashUnreliable = autoFlashUnreliable;
    this.videoSnapshotUnsafe = videoSnapshotUnsafe;
  }

  /** 按 {@code mode} 从给定的 quirk 集合中读取对应的两个标志。 */
  public CaptureQuirkFlags(Quirks quirks, int mode) {
    // Mode 2 checks only the under-exposure quirk and mode 3 the preview-intent quirks; any other
    // value, including 0 or negatives, takes the default branch.
    switch (mode) {
      case 2:
        videoSnapshotUnsafe = false;
        autoFlashUnreliable = quirks.get(AutoFlashUnderExposedQuirk.class) != null;
        return;
      case 3:
        {
          // The loop stops at the first quirk whose workaround check returns true; an empty set
          // leaves the flag false.
          Iterator iterator = quirks.getAll(CaptureIntentPreviewQuirk.class).iterator();
          boolean workaround;
          while (true) {
            if (!iterator.hasNext()) {
              workaround = false;
              break;
            }
            if (((CaptureIntentPreviewQuirk) iterator.next()).workaroundByCaptureIntentPreview()) {
              workaround = true;
              break;
            }
          }
          autoFlashUnreliable = workaround;
          videoSnapshotUnsafe = quirks.contains(ImageCaptureFailedForVideoSnapshotQuirk.class);
          return;
        }
      default:
        autoFlashUnreliable = quirks.contains(ImageCaptureFailWithAutoFlashQuirk.class);
        // This flag comes from the global DeviceQuirks registry, not from the quirks argument
        // passed in.
        videoSnapshotUnsafe = DeviceQuirks.get(CrashWhenTakingPhotoWithAutoFlashAEModeQuirk.class) != null;
        return;
    }
  }
}
