/*
 * Exercises the camera tab end to end through AppDriver, with the scene, face, tilt and microphone
 * inputs fed in as system properties that Device reads. Each test starts the app with started(),
 * which runs the device for 1500 ms, and then changes the properties or taps labelled buttons. It
 * asserts on the banner text, on the names of the voice clips collected in AppDriver.clips, on
 * vibration patterns and on the files the camera writes. Time passes only through Device.run and
 * AppDriver.until, so every wait is expressed as a bounded amount of device time. Settings changed
 * by taps are reset after each test so that the default labels hold at the next start.
 */
package com.melvolia;

import static com.melvolia.AppDriver.clips;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Vibrator;
import androidx.test.platform.app.InstrumentationRegistry;
import com.melvolia.stubs.Device;
import com.melvolia.stubs.StreamingCaptureSession;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTabTest {

    @After
    public void clearSettings() {
        // Later tests tap labels such as "MODO DO GUIA: VOZ" and "AUTO-MELHORIA AO TIRAR FOTO:
        // ATIVADA", which only exist in the default state. They depend on this reset.
        AppDriver.clearSettings();
    }

    private static MainActivity started() {
        MainActivity app = AppDriver.start();
        Device.run(1500);
        return app;
    }

    @Test
    public void startShowsCameraTabAndPlaysWelcome() {
        MainActivity app = started();
        assertTrue(Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        assertTrue(AppDriver.shown(app, "TIRAR FOTO AGORA"));
        assertFalse(AppDriver.shown(app, "MARCAR INÍCIO DO CORTE"));
        assertTrue(clips.contains("bem_vindo"));
        assertTrue(new File(app.getFilesDir(), "vozes_ia_v2/bem_vindo.wav").length() > 100);
        assertTrue(AppDriver.banner(app).startsWith("Câmera: Frontal (Selfie) | Rosto: nenhum detectado"));
    }

    @Test
    public void bannerShowsCameraFaceTiltAndLight() throws Exception {
        AppDriver.scene(250);
        System.setProperty(Device.FACES, "0.2,0.45,0.15");
        System.setProperty(Device.TILT, "-4,9,0");
        MainActivity app = started();
        String expected = "Câmera: Frontal (Selfie) | Rosto: à esquerda (mova para a esquerda)\n"
                + "Nível: inclinado para a direita | Luz: muito forte (98%)";
        AppDriver.until(() -> AppDriver.shown(app, expected), 3000);
        assertEquals(expected, AppDriver.banner(app));
    }

    @Test
    public void voiceGuidancePlaysTheFirstProblemTiltThenDarkThenFace() throws Exception {
        System.setProperty(Device.FACES, "0.2,0.45,0.15");
        System.setProperty(Device.TILT, "4,9,0");
        AppDriver.scene(30);
        MainActivity app = started();
        AppDriver.until(() -> clips.contains("inclinado_esquerda"), 3000);
        assertTrue(clips.contains("inclinado_esquerda"));
        assertFalse(clips.contains("ambiente_escuro") || clips.contains("mova_esquerda"));
        // Clearing the clips between phases lets each check see only the clips played after the
        // input changed.
        clips.clear();
        System.setProperty(Device.TILT, "0,9.8,0");
        AppDriver.until(() -> !clips.isEmpty(), 4000);
        assertEquals("ambiente_escuro", clips.get(0));
        clips.clear();
        AppDriver.scene(128);
        System.setProperty(Device.FACES, "0.5,0.45,0.2");
        AppDriver.until(() -> clips.contains("rosto_centralizado"), 4000);
        assertTrue(clips.contains("rosto_centralizado"));
    }

    @Test
    public void guideModeCyclesVoiceVibrationOff() {
        MainActivity app = started();
        clips.clear();
        AppDriver.tap(app, "MODO DO GUIA: VOZ");
        AppDriver.find(app, "MODO DO GUIA: VIBRAÇÃO");
        // Signals come in a 450 ms window of each 1.6 s cycle
        Vibrator vibrator = app.getApplicationContext().getSystemService(Vibrator.class);
        // The loop polls in 100 ms steps, at most 60 times, so up to 6 s for the first vibration
        // pattern. That spans several of the 1.6 s cycles.
        for (int i = 0; i < 60 && shadowOf(vibrator).getPattern() == null; i++) Device.run(100);
        assertEquals(List.of("guia_vibracao_ativo"), clips);
        // Android reads the pattern as wait and on times in milliseconds: no wait, a 45 ms pulse,
        // a 70 ms gap, then another 45 ms pulse.
        assertArrayEquals(new long[]{0, 45, 70, 45}, shadowOf(vibrator).getPattern());
        AppDriver.tap(app, "MODO DO GUIA: VIBRAÇÃO");
        AppDriver.tap(app, "MODO DO GUIA: PAUSADO");
        AppDriver.find(app, "MODO DO GUIA: VOZ");
        assertEquals(List.of("guia_vibracao_ativo", "guia_desativado", "guia_voz_ativo"), clips);
    }

    @Test
    public void diagnosisPlaysCameraFaceTiltAndLightInOrder() {
        System.setProperty(Device.FACES, "0.5,0.45,0.2");
        MainActivity app = started();
        AppDriver.tap(app, "MODO DO GUIA: VOZ");
        AppDriver.tap(app, "MODO DO GUIA: VIBRAÇÃO");
        clips.clear();
        AppDriver.tap(app, "OUVIR DIAGNÓSTICO");
        AppDriver.until(() -> clips.size() >= 4, 3000);
        assertEquals(List.of("cam_frontal", "rosto_centralizado", "celular_nivelado", "luz_boa"), clips);
    }

    @Test
    public void switchCameraAndTorchOnlyOnTheBack() {
        MainActivity app = started();
        AppDriver.tap(app, "FLASH: DESLIGADO");
        assertEquals("O flash lanterna funciona apenas na câmera traseira. Alterne para a câmera traseira primeiro.", AppDriver.lastSpoken());
        AppDriver.tap(app, "(ATUAL: FRONTAL)");
        Device.run(600);
        assertTrue(AppDriver.banner(app).startsWith("Câmera: Traseira"));
        AppDriver.tap(app, "FLASH: DESLIGADO");
        AppDriver.find(app, "FLASH: LIGADO");
        AppDriver.tap(app, "(ATUAL: TRASEIRA)");
        AppDriver.find(app, "FLASH: DESLIGADO");
        assertEquals(List.of("cam_traseira", "flash_ligado", "cam_frontal"), clips.subList(clips.size() - 3, clips.size()));
    }

    @Test
    public void photoIsSavedEnhancedWhenAutoEnhanceIsOnAndPlainWhenOff() throws Exception {
        MainActivity app = started();
        AppDriver.tap(app, "TIRAR FOTO AGORA");
        AppDriver.until(() -> AppDriver.lastSpoken() != null, 5000);
        assertEquals("Foto salva e melhorada automaticamente. Enquadramento mantido e contraste e cores realçados.", AppDriver.lastSpoken());
        Bitmap enhanced = BitmapFactory.decodeFile(AppDriver.newest(app, "Foto_Astronaute_").getAbsolutePath());
        assertEquals(134, enhanced.getPixel(500, 900) & 0xFF, 2);

        AppDriver.tap(app, "AUTO-MELHORIA AO TIRAR FOTO: ATIVADA");
        AppDriver.find(app, "AUTO-MELHORIA AO TIRAR FOTO: DESATIVADA");
        Device.run(1000);
        clips.clear();
        AppDriver.tap(app, "TIRAR FOTO AGORA");
        AppDriver.until(() -> clips.contains("foto_salva"), 5000);
        assertTrue(clips.contains("foto_salva"));
        Bitmap plain = BitmapFactory.decodeFile(AppDriver.newest(app, "Foto_Astronaute_").getAbsolutePath());
        assertEquals(128, plain.getPixel(500, 900) & 0xFF, 2);
        assertEquals(2, AppDriver.outputDir(app).list().length);
    }

    @Test
    public void smartPhotoWaitsForACentredFaceThenCountsDown() {
        System.setProperty(Device.FACES, "0.8,0.45,0.2");
        MainActivity app = started();
        AppDriver.tap(app, "FOTO INTELIGENTE AUTOMÁTICA: DESATIVADA");
        Device.run(2500);
        assertFalse(clips.contains("contagem_foto"));
        System.setProperty(Device.FACES, "0.5,0.45,0.2");
        AppDriver.until(() -> clips.contains("contagem_foto"), 4000);
        assertTrue(clips.contains("contagem_foto"));
        AppDriver.find(app, "FOTO INTELIGENTE AUTOMÁTICA: DESATIVADA");
        // File.list() returns null while the directory does not exist yet, so the null check comes
        // before the length check.
        AppDriver.until(() -> AppDriver.outputDir(app).list() != null && AppDriver.outputDir(app).list().length == 1, 6000);
        assertEquals(1, AppDriver.outputDir(app).list().length);
    }

    @Test
    public void leavingStopsTheRecordingAndReleasesTheCameraComingBackReopensIt() {
        MainActivity app = started();
        AppDriver.tap(app, "INICIAR GRAVAÇÃO");
        Device.run(1500);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        assertFalse(StreamingCaptureSession.isStreamingTo(texture(app)));
        File video = AppDriver.newest(app, "Video_Astronaute_");
        assertTrue(AccessibleVideoEditor.getVideoDurationMs(video) > 1000);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
        assertTrue(AppDriver.shown(app, "INICIAR GRAVAÇÃO"));
        assertFalse(AppDriver.shown(app, "PAUSAR GRAVAÇÃO"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
        Device.run(500);
        assertTrue(StreamingCaptureSession.isStreamingTo(texture(app)));
    }

    @Test
    public void switchingTwiceWhileTheCameraOpensEndsOnTheCameraTheLabelNames() throws Exception {
        MainActivity app = started();
        // The camera thread is held, so the second tap comes while the first open is pending
        CountDownLatch held = new CountDownLatch(1);
        // cameraBgHandler is read by reflection. A task that blocks on the latch is posted to it,
        // so both switch taps queue behind it.
        Handler cameraThread = ReflectionHelpers.getField(app, "cameraBgHandler");
        cameraThread.post(() -> { try { held.await(); } catch (InterruptedException ignored) {} });
        AppDriver.find(app, "(ATUAL: FRONTAL)").performClick();
        AppDriver.find(app, "(ATUAL: TRASEIRA)").performClick();
        // Releasing the latch lets the pending opens run. The test then waits up to 3 s for
        // streaming, expects the label to read frontal, and expects the open device to have id
        // "1".
        held.countDown();
        AppDriver.until(() -> StreamingCaptureSession.isStreamingTo(texture(app)), 3000);
        AppDriver.find(app, "(ATUAL: FRONTAL)");
        assertEquals("1", ReflectionHelpers.<CameraDevice>getField(app, "cameraDevice").getId());
    }

    /**
     * Gets the preview view's SurfaceTexture, which StreamingCaptureSession.isStreamingTo is
     * checked against.
     */
    private static SurfaceTexture texture(MainActivity app) {
        return AppDriver.preview(app.getWindow().getDecorView()).getSurfaceTexture();
    }
}
