package app.callbacks;

/**
 * Receives a SurfaceRequest each time a surface is requested.
 */
public interface SurfaceRequestListener {
    void onSurfaceRequested(androidx.camera.core.SurfaceRequest surfaceRequest);
}
