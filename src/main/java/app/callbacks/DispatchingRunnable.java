/*
 * Wraps one deferred action as a Runnable. The constructor stores a target object and an integer
 * kind, and run casts the target to the type that kind expects and performs one action on it.
 * Kinds 0 through 28 each map to their own action, and any other value, negative ones included,
 * falls to the default branch, which hands the target to SegmentedVideoExportHelper as a
 * Transformer. A kind that does not match the target's real type is not caught when the object is
 * built, only as a ClassCastException when run executes. Any throwable from an action leaves run
 * unchanged through sneakyThrow.
 */
package app.callbacks;

import android.os.Trace;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.compose.ui.platform.AbstractComposeView;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.media3.common.video.SurfaceHolderFrameWriter;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.transformer.Transformer;

import camerastate.CameraStateWatcher;
import capture.CaptureCallback;
import capture.CaptureRequest;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;
import composeactions.PendingAction;
import config.PendingConfigTask;
import dragging.DragHelper;
import functions.NoArgFunction;
import futures.CancellableFuture;
import overlay.DetachableView;
import processing.OutputEdge;
import processing.ProcessorNode;
import processing.SurfaceProcessor;
import semantics.SemanticsDelegate;
import sharing.SharedSurfaceProcessor;
import sharing.SharingNode;
import sidesheet.SettleTracker;
import widgets.StateToggle;

import java.util.AbstractMap;
import java.util.Collection;

public final class DispatchingRunnable implements Runnable {
    /**
     * Chooses the branch in run, and so fixes the type that target must have.
     */
    public final int kind;
    public final Object target;

    public DispatchingRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    // Each kind selects the action performed on target.
    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    // On Android a value below the default of 0 means higher priority. The change
                    // is not undone, so it stays on this thread after the wrapped runnable
                    // returns.
                    android.os.Process.setThreadPriority(-3);
                    ((Runnable) this.target).run();
                    return;
                case 1:
                    ((CameraUseCase) this.target).notifyReset();
                    return;
                case 2:
                    {
                        SettleTracker tracker = (SettleTracker) this.target;
                        // Reset at the start of every run, whichever branch follows.
                        tracker.settlingPosted = false;
                        SideSheetBehavior behavior = (SideSheetBehavior) tracker.behavior;
                        DragHelper dragHelper = behavior.j;
                        // A null drag helper skips the settling step and goes straight to the
                        // check on h.
                        if (dragHelper != null && dragHelper.continueSettling()) {
                            tracker.continueSettlingToState(tracker.targetState);
                        } else if (behavior.h == 2) {
                            behavior.g(tracker.targetState);
                        }
                        return;
                    }
                case 3:
                    {
                        CaptureCallback callback = ((CaptureRequest) ((RequestHolder) this.target).request).callback;
                        // The callback is optional, and with none attached this kind does nothing.
                        if (callback != null) {
                            callback.onCaptureStarted();
                        }
                        return;
                    }
                case 4:
                    {
                        CameraStateWatcher watcher = (CameraStateWatcher) this.target;
                        // closeCamera runs only for camera states 4 and 5. Any other state makes
                        // this run a no-op.
                        if (watcher.camera.state == 4 || watcher.camera.state == 5) {
                            watcher.camera.closeCamera(false);
                        }
                        return;
                    }
                case 5:
                    ((CancellableFuture) this.target).cancel(true);
                    return;
                case 6:
                    {
                        View view = ((DetachableView) this.target).view;
                        ViewParent parent = view.getParent();
                        // getParent returns null for a detached view, and only a ViewGroup parent
                        // can remove a child, so in every other case the view stays where it is.
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(view);
                        }
                        return;
                    }
                case 7:
                    ((DeferredCloseable) this.target).close();
                    return;
                case 8:
                    SurfaceProcessor.runDeferred((SurfaceProcessor) this.target);
                    return;
                case 9:
                    {
                        AbstractMap outputs = ((ProcessorNode) this.target).outputs;
                        // A null outputs map means there is nothing to close. Otherwise every edge
                        // is closed, in the map's iteration order.
                        if (outputs != null) {
                            for (OutputEdge edge : (Collection<OutputEdge>) outputs.values()) {
                                edge.close();
                            }
                        }
                        return;
                    }
                case 10:
                    SharedSurfaceProcessor.runDeferred((SharedSurfaceProcessor) this.target);
                    return;
                case 11:
                    {
                        AbstractMap outputs = ((SharingNode) this.target).outputs;
                        // Same edge-closing steps as kind 9, applied to a sharing node's outputs.
                        if (outputs != null) {
                            for (OutputEdge edge : (Collection<OutputEdge>) outputs.values()) {
                                edge.close();
                            }
                        }
                        return;
                    }
                case 12:
                    {
                        int i = AbstractComposeView.i;
                        ((AbstractComposeView) this.target).b();
                        return;
                    }
                case 13:
                    {
                        Class c = AndroidComposeView.U0;
                        ((PendingAction) this.target).invoke();
                        return;
                    }
                case 14:
                    ((NoArgFunction) this.target).invoke();
                    return;
                case 15:
                    {
                        SemanticsDelegate delegate = (SemanticsDelegate) this.target;
                        // The two steps run in this order, each inside its own trace section. The
                        // finally blocks end each section even when its step throws, so begin and
                        // end calls stay paired on this thread.
                        Trace.beginSection("measureAndLayout");
                        try {
                            delegate.view.s(true);
                        } finally {
                            Trace.endSection();
                        }
                        Trace.beginSection("checkForSemanticsChanges");
                        try {
                            delegate.checkForSemanticsChanges();
                        } finally {
                            Trace.endSection();
                        }
                        // Cleared only after both steps finish normally. If either one throws, the
                        // flag stays true.
                        delegate.checkingForSemanticsChanges = false;
                        return;
                    }
                case 16:
                    ((PendingTask) this.target).execute();
                    return;
                case 17:
                    ((PendingConfigTask) this.target).execute();
                    return;
                case 18:
                    {
                        androidx.lifecycle.K_2 owner = (androidx.lifecycle.K_2) this.target;
                        int resumed = owner.b;
                        androidx.lifecycle.y_2 registry = owner.f;
                        // When b is zero, c is set and ON_PAUSE is sent to f.
                        if (resumed == 0) {
                            owner.c = true;
                            registry.c(androidx.lifecycle.o_2.ON_PAUSE);
                        }
                        // ON_STOP needs a to be zero and c to be set. It can therefore follow the
                        // ON_PAUSE sent just above in the same run, or rely on c having been set
                        // by an earlier run.
                        if (owner.a == 0 && owner.c) {
                            registry.c(androidx.lifecycle.o_2.ON_STOP);
                            owner.d = true;
                        }
                        return;
                    }
                case 19:
                    ((SurfaceHolderFrameWriter.Listener) this.target).onEnded();
                    return;
                case 20:
                    SurfaceHolderFrameWriter.f((SurfaceHolderFrameWriter) this.target);
                    return;
                case 21:
                    DefaultAnalyticsCollector.R((DefaultAnalyticsCollector) this.target);
                    return;
                case 22:
                    AdsMediaSource.d((AdsMediaSource) this.target);
                    return;
                case 23:
                    DefaultTrackSelector.c((DefaultTrackSelector) this.target);
                    return;
                case 24:
                    com.google.android.material.internal.i0_2.requestFocusAndShowKeyboard((EditText) this.target, false);
                    return;
                case 25:
                    ((StateToggle) this.target).apply(true);
                    return;
                case 26:
                    ((com.google.android.material.textfield.c_2) this.target).n(true);
                    return;
                case 27:
                    {
                        com.google.android.material.textfield.g_2 endIcon = (com.google.android.material.textfield.g_2) this.target;
                        // The popup state is read once and used both as the argument to n and as
                        // the new value of m, so the two always agree.
                        boolean popupShowing = endIcon.h.isPopupShowing();
                        endIcon.n(popupShowing);
                        endIcon.m = popupShowing;
                        return;
                    }
                case 28:
                    ((TextInputLayout) this.target).d.requestLayout();
                    return;
                default:
                    SegmentedVideoExportHelper.runWithTransformer((Transformer) this.target);
                    return;
            }
        } catch (Throwable thrown) {
            // Errors from the dispatched action reach the caller as the original throwable, not
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw in front of the call to
        // satisfy the compiler.
        throw (T) thrown;
    }
}
