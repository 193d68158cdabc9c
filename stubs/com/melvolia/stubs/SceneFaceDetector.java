// Stand-in for android.media.FaceDetector, which finds nothing under Robolectric. It reports
// the faces the scene holds, from the setting melvolia.scene.faces ("x,y,eyes;..." as fractions
// of the picture: midpoint and eye distance), scaled to the bitmap given. No detection of its own.
package com.melvolia.stubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class SceneFaceDetector {
    @RealObject private FaceDetector detector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        String setting = System.getProperty(Device.FACES, "").trim();
        if (setting.isEmpty()) return 0;
        int found = 0;
        for (String face : setting.split(";")) {
            if (found >= faces.length) break;
            String[] v = face.split(",");
            FaceDetector.Face f = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(f, "mConfidence", 0.9f);
            ReflectionHelpers.setField(f, "mMidPointX", Float.parseFloat(v[0]) * bitmap.getWidth());
            ReflectionHelpers.setField(f, "mMidPointY", Float.parseFloat(v[1]) * bitmap.getHeight());
            ReflectionHelpers.setField(f, "mEyesDist", Float.parseFloat(v[2]) * bitmap.getWidth());
            faces[found++] = f;
        }
        return found;
    }
}
