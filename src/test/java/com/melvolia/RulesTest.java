package com.melvolia;

import static com.melvolia.AppDriver.clips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.melvolia.stubs.Device;

import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    @After
    public void clearSettings() {
        AppDriver.clearSettings();
    }

    /** Sets the scene, faces and tilt and waits for the banner to show the expected part. */
    private static void expect(MainActivity app, int grey, String faces, String tilt, String expected) throws Exception {
        AppDriver.scene(grey);
        System.setProperty(Device.FACES, faces);
        System.setProperty(Device.TILT, tilt);
        AppDriver.until(() -> AppDriver.shown(app, expected), 3000);
        assertTrue(AppDriver.banner(app), AppDriver.banner(app).contains(expected));
    }

    private static void face(MainActivity app, String faces, String summary) throws Exception {
        expect(app, 128, faces, "0,9.8,0", "| " + summary + "\n");
    }

    @Test
    public void faceBoundsAreCheckedSidewaysThenUpDownThenDistance() throws Exception {
        MainActivity app = AppDriver.start();
        face(app, "0.29,0.5,0.2", "Rosto: à esquerda (mova para a esquerda)");
        face(app, "0.31,0.27,0.1", "Rosto: centralizado e perfeito!");
        face(app, "0.71,0.1,0.5", "Rosto: à direita (mova para a direita)");
        face(app, "0.5,0.25,0.5", "Rosto: no alto (suba um pouco o celular)");
        face(app, "0.5,0.75,0.2", "Rosto: embaixo (abaixe um pouco o celular)");
        face(app, "0.5,0.5,0.43", "Rosto: muito perto (afaste um pouco)");
        face(app, "0.5,0.5,0.08", "Rosto: muito longe (aproxime um pouco)");
        face(app, "0.69,0.73,0.41", "Rosto: centralizado e perfeito!");
        face(app, "0.2,0.5,0.1;0.8,0.5,0.1", "Rostos: 2 pessoas enquadradas!");
        face(app, "0.2,0.5,0.1;0.5,0.5,0.1;0.8,0.5,0.1", "Rostos: 3 pessoas enquadradas!");
        face(app, "", "Rosto: nenhum detectado");
    }

    @Test
    public void tiltPointingUpOrDownComesBeforeSidewaysAndLightHasTwoThresholds() throws Exception {
        MainActivity app = AppDriver.start();
        expect(app, 50, "", "5,5,7.3", "\nNível: apontando para cima/teto | Luz: escuro (19%)");
        expect(app, 51, "", "0,5,-7.3", "\nNível: apontando para o chão | Luz: excelente (20%)");
        expect(app, 239, "", "2.9,9,7.1", "\nNível: inclinado para a esquerda | Luz: excelente (93%)");
        expect(app, 240, "", "-2.9,9,0", "\nNível: inclinado para a direita | Luz: muito forte (94%)");
        expect(app, 128, "", "2.7,9,-7.1", "\nNível: reto e nivelado | Luz: excelente (50%)");
    }

    @Test
    public void guideCueRepeatsTheSameCorrectionOnlyAfterItsInterval() throws Exception {
        System.setProperty(Device.FACES, "0.2,0.5,0.2");
        MainActivity app = AppDriver.start();
        Device.run(3500);
        assertEquals(1, Collections.frequency(clips, "mova_esquerda"));
        Device.run(2000);
        assertEquals(2, Collections.frequency(clips, "mova_esquerda"));
    }

    private static AccessiblePhotoEditor.PhotoEditResult enhance(int grey, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(grey, grey, grey));
        return AccessiblePhotoEditor.autoEnhancePhoto(b, true);
    }

    @Test
    public void photoEditorLightensDarkTamesBrightAndRaisesContrastOtherwise() {
        AccessiblePhotoEditor.PhotoEditResult dark = enhance(40, 300, 400);
        assertEquals("Enquadramento mantido e iluminação clareada.", dark.summary);
        assertEquals(74, dark.bitmap.getPixel(150, 200) & 0xFF, 1);
        assertEquals("Enquadramento mantido e iluminação clareada.", enhance(84, 300, 400).summary);
        assertEquals("Enquadramento mantido e contraste e cores realçados.", enhance(85, 300, 400).summary);
        AccessiblePhotoEditor.PhotoEditResult normal = enhance(128, 300, 400);
        assertEquals(134, normal.bitmap.getPixel(150, 200) & 0xFF, 1);
        assertEquals("Enquadramento mantido e contraste e cores realçados.", enhance(195, 300, 400).summary);
        AccessiblePhotoEditor.PhotoEditResult bright = enhance(220, 300, 400);
        assertEquals("Enquadramento mantido e excesso de brilho reduzido.", bright.summary);
        assertEquals(209, bright.bitmap.getPixel(150, 200) & 0xFF, 1);
    }

    @Test
    public void photoEditorCentresOneOffCentreFaceOnly() {
        System.setProperty(Device.FACES, "0.2,0.45,0.15");
        AccessiblePhotoEditor.PhotoEditResult cropped = enhance(128, 600, 800);
        assertEquals("Rosto centralizado automaticamente e contraste e cores realçados.", cropped.summary);
        assertEquals((int) (600 * 0.84f), cropped.bitmap.getWidth());
        assertEquals((int) (800 * 0.84f), cropped.bitmap.getHeight());
        System.setProperty(Device.FACES, "0.52,0.47,0.15");
        assertEquals(600, enhance(128, 600, 800).bitmap.getWidth());
        System.setProperty(Device.FACES, "0.2,0.45,0.15;0.8,0.45,0.15");
        assertEquals(600, enhance(128, 600, 800).bitmap.getWidth());
        assertEquals(100, enhance(128, 100, 800).bitmap.getWidth());
    }
}
