/*
 * Drives the app against a local stub backend (or none) and checks what it speaks, shows and
 * serves. Each backend test starts a BackendServer from a version file and publishes its base URL
 * through the "melvolia.backend" system property before the app starts. The @After hook clears
 * that property and stops the server, so no later test inherits either. The scene description is
 * covered with and without the server, as is the update check for a newer and for the same
 * version. The last test reads a shared photo back through the app's content provider using only
 * the ContentResolver.
 */
package com.melvolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;
import com.melvolia.stubs.BackendServer;
import com.melvolia.stubs.Device;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackendTest {
    /**
     * Held in a field so that stopBackend can stop the server after a failed assertion. It stays
     * null in tests that never call appWithBackend.
     */
    private BackendServer backend;

    /**
     * Starts the stub on port 0 and sets the property before AppDriver.start, so the URL is
     * already in place when the app first runs. It then runs the device for 1500 ms so the app
     * settles before the first tap.
     */
    private MainActivity appWithBackend(File versionFile) throws Exception {
        backend = new BackendServer(0, versionFile);
        System.setProperty("melvolia.backend", backend.baseUrl());
        MainActivity app = AppDriver.start();
        Device.run(1500);
        return app;
    }

    @After
    public void stopBackend() {
        System.clearProperty("melvolia.backend");
        // The null check covers providerServesTheSharedPhoto, which starts no server.
        if (backend != null) backend.stop();
    }

    @Test
    public void describeSpeaksTheBackendsDescriptionElseTheLocalSummary() throws Exception {
        MainActivity app = appWithBackend(new File("stubs/backend/camera_version.json"));
        TextView banner = AppDriver.find(app, "Câmera: ");
        AppDriver.tap(app, "DESCREVER CENA");
        // The banner shows it until the next framing tick, and the editor tab has none
        AppDriver.tap(app, "2. EDITOR");
        Device.run(1500);
        String expected = "Imagem de 360x640 pixels da câmera frontal selfie, bem iluminada (50% de brilho), com predominância de cinza.";
        assertEquals(expected, AppDriver.lastSpoken());
        assertEquals("Descrição IA: " + expected, banner.getText().toString());
        AppDriver.tap(app, "1. CÂMERA");

        // Stopping the server makes the next description request fail. This is the only way the
        // fallback branch is reached in this test.
        backend.stop();
        AppDriver.tap(app, "DESCREVER CENA");
        Device.run(1500);
        assertEquals("Resumo local do sensor: Rosto: nenhum detectado. Nível: reto e nivelado. Luz: excelente (50%).",
                AppDriver.lastSpoken());
    }

    @Test
    public void newerVersionOpensDialogAndTheUnsignedDownloadIsRefused() throws Exception {
        MainActivity app = appWithBackend(new File("stubs/backend/camera_version.json"));
        AppDriver.tap(app, "VERIFICAR ATUALIZAÇÃO");
        Device.run(1000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Atualização Disponível: v1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("Versão de teste servida pelo servidor substituto local.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(1500);
        assertEquals("Erro ao baixar atualização.", AppDriver.lastSpoken());
        assertFalse(new File(app.getCacheDir(), "update_camera.apk").exists());
    }

    @Test
    public void sameVersionIsSpokenAsUpToDate() throws Exception {
        // A fresh temporary directory holds a version file with versionCode 1 and versionName
        // "1.0.0". The app is expected to report that it is up to date and to name "1.0.0".
        File dir = Files.createTempDirectory("backend").toFile();
        File version = new File(dir, "camera_version.json");
        Files.writeString(version.toPath(), "{\"versionCode\": 1, \"versionName\": \"1.0.0\"}");
        MainActivity app = appWithBackend(version);
        AppDriver.tap(app, "VERIFICAR ATUALIZAÇÃO");
        Device.run(1000);
        assertEquals("Você já está na versão mais recente da Astronaute Câmera: versão 1.0.0", AppDriver.lastSpoken());
    }

    @Test
    public void providerServesTheSharedPhoto() throws Exception {
        MainActivity app = AppDriver.start();
        Device.run(1500);
        AppDriver.tap(app, "TIRAR FOTO AGORA");
        Device.run(2500);
        AppDriver.tap(app, "2. EDITOR");
        AppDriver.tap(app, "COMPARTILHAR ÚLTIMA FOTO");
        // The share goes through a chooser, so the send intent sits inside EXTRA_INTENT. Its photo
        // URI sits inside EXTRA_STREAM.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File photo = AppDriver.newest(app, "Foto_Astronaute_");
        assertEquals("content://com.melvolia.apkprovider/media/" + photo.getName(), uri.toString());

        ContentResolver resolver = app.getContentResolver();
        // The provider's cursor must hold one row whose DISPLAY_NAME and SIZE match the file on
        // disk.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(photo.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        // A name with no matching file yields a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.parse("content://com.melvolia.apkprovider/media/nada.jpg"), null, null, null, null));
    }
}
