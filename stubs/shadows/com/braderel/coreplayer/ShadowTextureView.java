/*
 * Stand-in for the device's compositor, which gives a TextureView its SurfaceTexture once the view
 * is drawn with hardware acceleration. Robolectric draws nothing on a GPU, so here every TextureView
 * has its texture from the start: the player core can then bind its views as on a device. Nothing
 * is rendered into it. Registered in src/test/resources/robolectric.properties.
 */
package com.braderel.coreplayer;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class ShadowTextureView extends ShadowView {

    private SurfaceTexture surfaceTexture;

    @Implementation
    protected boolean isAvailable() {
        return true;
    }

    /**
     * Unlike TextureView, which calls its SurfaceTextureListener's onSurfaceTextureAvailable when
     * the texture appears, this shadow never calls the listener.
     */
    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(false);
        }
        return surfaceTexture;
    }
}
