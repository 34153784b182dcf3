/*
 * Bundles many single-method callbacks into one class. The final mode, fixed at construction,
 * selects behavior in the methods that switch on it: transfer conversion, mapping, gain, extractor
 * constructor lookup and ID3 frame checks. The other callbacks ignore mode and delegate to static
 * helpers, notify a player listener, build a preview surface, or do nothing. Mode values that no
 * switch lists are never rejected.
 */
package app.callbacks;

import android.animation.ValueAnimator;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import androidx.camera.view.PreviewView;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.video.FrameWriter;
import androidx.media3.common.video.SurfaceHolderFrameWriter;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;

import app.colorspace.TransferCurves;
import app.colorspace.TransferFunction;
import app.concurrent.H5Utils;
import app.gesture.OnZoomListener;
import app.gesture.ZoomDetector;
import app.preview.PreviewResult;
import app.surface.SurfaceReleaseCallback;
import app.util.Mapper;
import app.work.CancelableWork;
import app.work.WorkCallback;

import java.lang.reflect.Constructor;
import java.util.List;

public final class DispatchAdapter implements Mapper, TransferFunction, SurfaceRequestListener, WorkCallback, CancelableWork, OnZoomListener, androidx.compose.runtime.e_2, DebugViewProvider, ListenerSet.Event, DefaultGainProvider.FadeProvider, FrameWriter.Info, CacheKeyFactory, BundledChunkExtractor.ManifestFormatMerger, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Id3Decoder.FramePredicate, com.google.android.material.internal.q_2 {
    // Selects which of the bundled callbacks this instance carries out
    public final int mode;

    @Override
    public double convertTransfer(double d) {
        // Modes 1 and 2 compute a piecewise curve on the magnitude and restore the sign with
        // copySign, so negative inputs mirror positive ones; modes 3 to 6 delegate to
        // TransferCurves.
        switch (this.mode) {
            case 1: {
                // Linear to sRGB-encoded, keeping the sign
                double magnitude;
                if (d < 0.0d) {
                    magnitude = -d;
                } else {
                    magnitude = d;
                }
                // Example: d = -0.001 has a magnitude below the threshold and takes the linear
                // branch, 0.001 / 0.0773993808 ≈ 0.01292, and copySign returns -0.01292.
                return Math.copySign(magnitude >= 0.0031308049535603718d
                        ? (Math.pow(magnitude, 0.4166666666666667d) - 0.05213270142180095d) / 0.9478672985781991d
                        : magnitude / 0.07739938080495357d, d);
            }
            case 2: {
                // sRGB-encoded to linear, keeping the sign
                double magnitude;
                if (d < 0.0d) {
                    magnitude = -d;
                } else {
                    magnitude = d;
                }
                // Example: d = 0.02 is below 0.04045, so 0.0773993808 * 0.02 ≈ 0.001548 is
                // returned; -0.02 gives -0.001548.
                return Math.copySign(magnitude >= 0.04045d
                        ? Math.pow(0.9478672985781991d * magnitude + 0.05213270142180095d, 2.4d)
                        : 0.07739938080495357d * magnitude, d);
            }
            case 3: {
                float[] coefficients = TransferCurves.COEFFICIENTS;
                return TransferCurves.applyCurve(TransferCurves.CURVE_PARAMS, d);
            }
            case 4: {
                float[] coefficients = TransferCurves.COEFFICIENTS;
                return TransferCurves.invertCurve(TransferCurves.CURVE_PARAMS, d);
            }
            case 5: {
                float[] coefficients = TransferCurves.COEFFICIENTS;
                return TransferCurves.applyPowerCurve(TransferCurves.POWER_CURVE_PARAMS, d);
            }
            case 6: {
                float[] coefficients = TransferCurves.COEFFICIENTS;
                return TransferCurves.invertPowerCurve(TransferCurves.POWER_CURVE_PARAMS, d);
            }
            // Mode 0 and every mode above 6 return the input unchanged.
            default:
                return d;
        }
    }

    /**
     * Ignores mode; obj must be a Player.Listener or the cast throws ClassCastException.
     */
    @Override
    public void invoke(Object obj) {
        ((Player.Listener) obj).onRenderedFirstFrame();
    }

    @Override
    public void onSurfaceRequested(PreviewSurfaceRequest request) {
        // The SurfaceTexture is detached from its GL context right after construction, so a
        // renderer can later attach it with attachToGLContext.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        // The release callback receives both the Surface and the SurfaceTexture created here.
        request.provideSurface(surface, H5Utils.callbackExecutor(), new SurfaceReleaseCallback(0, surface, surfaceTexture));
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator, View view) {
        com.google.android.material.internal.r_2.d(animator, view);
    }

    @Override
    public boolean onZoomEvent(ZoomDetector.ZoomEvent event) {
        int previewState = PreviewView.n;
        boolean isMove = event instanceof ZoomDetector.ZoomEvent.Move;
        // Every zoom event, move or otherwise, is reported as handled.
        return true;
    }

    @Override
    public Object apply_2(Object obj) {
        // Mode 8 returns the input as is; every other mode except 0 wraps it in a PreviewResult,
        // so obj must be a PreviewRequest.
        switch (this.mode) {
            case 0: {
                // Mode 0 requires a List, since a non-null object of another type throws
                // ClassCastException, and it returns null.
                List list = (List) obj;
                ControlState defaultState = CameraControls.DEFAULT_STATE;
                return null;
            }
            case 8:
                return obj;
            default:
                return new PreviewResult((PreviewRequest) obj);
        }
    }

    @Override
    public String buildCacheKey(DataSpec dataSpec) {
        return CacheKeyFactory.c(dataSpec);
    }

    @Override
    public void cancel() {
    }

    @Override
    public SurfaceView getDebugPreviewSurfaceView(int width, int height) {
        return DebugViewProvider.b(width, height);
    }

    @Override
    public float getGainFactorAt(long position, long duration) {
        // Modes 17, 18 and 19 each pick their own helper; any other mode, such as 13, uses helper
        // a.
        switch (this.mode) {
            case 17:
                return DefaultGainProvider.d(position, duration);
            case 18:
                return DefaultGainProvider.c(position, duration);
            case 19:
                return DefaultGainProvider.b(position, duration);
            default:
                return DefaultGainProvider.a(position, duration);
        }
    }

    @Override
    public boolean isSupported(Format format, long usage) {
        // The helper takes usage before format, the reverse of this method's parameter order.
        return SurfaceHolderFrameWriter.b(usage, format);
    }

    @Override
    public Constructor getConstructor() {
        // Mode 24 returns the constructor from helper b; any other mode uses c.
        switch (this.mode) {
            case 24:
                return DefaultExtractorsFactory.b();
            default:
                return DefaultExtractorsFactory.c();
        }
    }

    @Override
    public boolean evaluate(int version, int id0, int id1, int id2, int id3) {
        // Modes 26 and 27 use the ID3 helpers; any other mode, including 0, defers to
        // Mp3Extractor.c with the same five values.
        switch (this.mode) {
            case 26:
                return Id3Decoder.a(version, id0, id1, id2, id3);
            case 27:
                return Id3Decoder.b(version, id0, id1, id2, id3);
            default:
                return Mp3Extractor.c(version, id0, id1, id2, id3);
        }
    }

    @Override
    public Format merge(Format format, Format other) {
        return BundledChunkExtractor.ManifestFormatMerger.a(format, other);
    }

    public DispatchAdapter(int i) {
        // The value is stored without a range check, so a mode that no switch lists reaches each
        // switch's default branch.
        this.mode = i;
    }

    public DispatchAdapter(PreviewView view) {
        // Mode 13 is in no switch, so it gets every default: identity transfer, PreviewResult
        // mapping, gain helper a, constructor c and Mp3Extractor.c.
        this.mode = 13;
    }
}
