// Stand-in for a camera's stream: Robolectric's capture session accepts a repeating request but
// delivers no frames. This one notes which SurfaceTextures a repeating request targets until its
// session closes, so SceneTextureView knows when frames come.
package com.melvolia.stubs;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StreamingCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final Map<String, StreamingCaptureSession> streams = new HashMap<>();

    public static boolean isStreamingTo(SurfaceTexture texture) {
        synchronized (streams) {
            return streams.containsKey(texture.toString());
        }
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        synchronized (streams) {
            streams.values().removeIf(session -> session == this);
            // A Surface made from a SurfaceTexture carries the texture's name
            for (Surface target : targets) streams.put(ReflectionHelpers.getField(target, "mName"), this);
        }
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (streams) {
            streams.values().removeIf(session -> session == this);
        }
        super.close();
    }
}
