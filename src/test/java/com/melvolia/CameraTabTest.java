package com.melvolia;

import static com.melvolia.AppDriver.clips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvolia.stubs.Device;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTabTest {

    @Test
    public void startShowsCameraTabAndPlaysWelcome() {
        MainActivity app = AppDriver.start();
        Device.run(1500);
        assertTrue(AppDriver.shown(app, "TIRAR FOTO AGORA"));
        assertFalse(AppDriver.shown(app, "MARCAR INÍCIO DO CORTE"));
        assertTrue(clips.contains("bem_vindo"));
        assertTrue(new File(app.getFilesDir(), "vozes_ia_v2/bem_vindo.wav").length() > 100);
        assertTrue(AppDriver.banner(app).startsWith("Câmera: Frontal (Selfie) | Rosto: nenhum detectado"));
    }
}
