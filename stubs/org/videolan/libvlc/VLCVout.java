// Stand-in for LibVLC's video output: keeps the surface and the window size it is given.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only stores the surface and window size, rendering nothing; attachViews and detachViews just
 * notify registered callbacks in registration order.
 */
public class VLCVout implements IVLCVout {
    public SurfaceTexture mSurfaceTexture;
    public int mWidth;
    public int mHeight;
    private final List<Callback> mCallbacks = new ArrayList<>();

    @Override
    public void setVideoSurface(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public void setWindowSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void attachViews() {
        for (Callback callback : mCallbacks) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        for (Callback callback : mCallbacks) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }
}
