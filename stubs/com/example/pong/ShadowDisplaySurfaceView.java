// A stand-in for the device's display: a Robolectric shadow of SurfaceView whose surface is valid once
// the view has a size, and whose holder draws each frame into a Bitmap, kept as the last frame.
package com.example.pong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private volatile Bitmap mLastFrame;
    private Bitmap mBitmap;

    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        private final Surface mSurface = new Surface() {
            @Override
            public boolean isValid() {
                // Valid only once the view has a width, unlike a real Surface, whose validity
                // follows the system's creation and release of the surface.
                return realView.getWidth() > 0;
            }
        };

        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock draws into a new Bitmap, so frames can be compared by identity.
            mBitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(mBitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Ignores the canvas passed in and posts the bitmap from the last lock, unlike a real
            // holder, which posts the given canvas to the display.
            mLastFrame = mBitmap;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    public Bitmap getLastFrame() {
        return mLastFrame;
    }
}
