// Stand-in for a camera's stream: Robolectric's capture session accepts a repeating request but
// delivers no frames. This one notes that a session streams from setRepeatingRequest until it
// closes, so SceneTextureView knows when frames come.
package com.melvolia.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StreamingCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static volatile int streaming;
    private boolean repeating;

    public static boolean isStreaming() {
        return streaming > 0;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        if (!repeating) streaming++;
        repeating = true;
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        if (repeating) streaming--;
        repeating = false;
        super.close();
    }
}
