/*
 * Stand-in for the camera preview surface, which Robolectric leaves without a Surface: the
 * SurfaceView's holder hands out a valid Surface, as a shown SurfaceView has on a phone.
 */
package com.cyderia.archive.host;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    /**
     * Always 640×480, whatever the view's size; a real SurfaceView's surface follows its layout.
     */
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 1).getSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
