package app.callbacks;

/**
 * Receives a PendingSurfaceRequest each time a surface is requested.
 */
public interface SurfaceRequestListener {
    void onSurfaceRequested(PendingSurfaceRequest surfaceRequest);
}
