// Stand-in for the camera picture in android.view.TextureView under Robolectric, which has no
// surface and whose getBitmap gives nothing. Once attached it gets a SurfaceTexture and calls
// onSurfaceTextureAvailable, as the framework does; getBitmap and drawing show the scene the
// camera sees (Device.scene()), and onSurfaceTextureUpdated comes every frame interval while a
// camera session streams.
package com.melvolia.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class SceneTextureView extends ShadowTextureView {
    static final long FRAME_INTERVAL_MS = 33;

    @RealObject private TextureView view;
    private SurfaceTexture surfaceTexture;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        // A phone's TextureView makes its texture when it is first drawn; here the texture comes
        // on the next main-looper turn after attach, and only if a listener is set by then.
        handler.post(() -> {
            if (surfaceTexture != null || view.getSurfaceTextureListener() == null) return;
            surfaceTexture = new SurfaceTexture(false);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, view.getWidth(), view.getHeight());
            handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
        });
    }

    private void nextFrame() {
        if (surfaceTexture == null) return;
        if (StreamingCaptureSession.isStreamingTo(surfaceTexture)) {
            view.getSurfaceTextureListener().onSurfaceTextureUpdated(surfaceTexture);
        }
        handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        // The listener's answer is ignored and the texture is never released, unlike TextureView,
        // which releases it when the listener returns true.
        if (surfaceTexture != null && view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        }
        surfaceTexture = null;
        reflector(TextureViewReflector.class, view).onDetachedFromWindowInternal();
    }

    @Implementation
    protected boolean isAvailable() {
        return surfaceTexture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        if (surfaceTexture == null || width <= 0 || height <= 0) return null;
        return Bitmap.createScaledBitmap(Device.scene(), width, height, true);
    }

    @Implementation
    protected void draw(Canvas canvas) {
        if (surfaceTexture != null) {
            canvas.drawBitmap(Device.scene(), null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindowInternal();
    }
}
