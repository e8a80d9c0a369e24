// Stand-in for LibVLC's video output interface.
package org.videolan.libvlc.interfaces;

import android.graphics.SurfaceTexture;

/**
 * Video output surface, size and attach/detach callbacks.
 */
public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoSurface(SurfaceTexture surfaceTexture);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);
}
