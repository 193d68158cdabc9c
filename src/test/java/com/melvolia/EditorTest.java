/*
 * Covers the editor tab. Each test records or imports media, runs one editor action, and inspects
 * the file it writes with getVideoDurationMs, MediaExtractor or BitmapFactory. Most tests start
 * from appWithVideo, which records a clip of the given length and opens the editor. Actions that
 * write a file are awaited either with AppDriver.tapUntilHeard on a result clip or with
 * AppDriver.until on the spoken text. The new file is then found with AppDriver.newest by its name
 * prefix. The microphone input for recordings comes from WAV files built by AppDriver.wav and
 * passed through the Device.MIC property, which must be set before the recording that should
 * capture it.
 */
package com.melvolia;

import static com.melvolia.AccessibleVideoEditor.getVideoDurationMs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import com.melvolia.stubs.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    @After
    public void clearSettings() {
        AppDriver.clearSettings();
    }

    /**
     * Runs the device for 800 ms after the start so the camera is ready before AppDriver.record is
     * asked for a clip of ms milliseconds.
     */
    private static MainActivity appWithVideo(long ms) {
        MainActivity app = AppDriver.start();
        Device.run(800);
        AppDriver.record(app, ms);
        AppDriver.tap(app, "2. EDITOR");
        return app;
    }

    /** Mime types of the file's tracks, and each track's sample times. */
    private static List<String> tracks(File f, List<List<Long>> times) throws Exception {
        // Each track is selected alone and read from the sync sample at or before time 0 until
        // advance() returns false. The track is unselected before the next one so their samples
        // never interleave. Times are MediaExtractor sample times in microseconds.
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(f.getAbsolutePath());
        List<String> mimes = new ArrayList<>();
        for (int t = 0; t < ex.getTrackCount(); t++) {
            mimes.add(ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME));
            List<Long> trackTimes = new ArrayList<>();
            ex.selectTrack(t);
            ex.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The do-while records the first sample even when advance() fails at once, so each
            // list holds at least one entry.
            do trackTimes.add(ex.getSampleTime()); while (ex.advance());
            ex.unselectTrack(t);
            times.add(trackTimes);
        }
        ex.release();
        return mimes;
    }

    @Test
    public void trimKeepsTheMarkedSpanFromZero() throws Exception {
        MainActivity app = appWithVideo(3000);
        AppDriver.tap(app, "AVANÇAR 1s");
        AppDriver.tap(app, "MARCAR INÍCIO DO CORTE");
        AppDriver.tap(app, "AVANÇAR 1s");
        AppDriver.tap(app, "MARCAR FIM DO CORTE");
        assertEquals("Corte marcado: Início em 1.1s | Fim em 2.1s", AppDriver.find(app, "Corte marcado").getText());
        AppDriver.tapUntilHeard(app, "APLICAR CORTE", "video_editado_sucesso");
        File cut = AppDriver.newest(app, "Video_Cortado_");
        assertTrue(AppDriver.find(app, "Vídeo 1 de 2").getText().toString().contains(cut.getName()));
        assertEquals(1000, getVideoDurationMs(cut), 120);
        List<List<Long>> times = new ArrayList<>();
        tracks(cut, times);
        // From the key frame at or before 1.1 s, its time now 0, to before 2.1 s
        assertEquals(0L, (long) times.get(0).get(0));
        // Every track must start within 50,000 µs (0.05 s) of zero and end before 1,100,000 µs
        // (1.1 s).
        for (List<Long> track : times) {
            assertTrue(track.get(0) < 50000 && track.get(track.size() - 1) < 1100000);
        }
    }

    @Test
    public void editAloneCutsSilencesAtStartMiddleAndEnd() throws Exception {
        // 1.3 s silent, 1.0 s voice, 1.4 s silent, 0.8 s voice, then silent to the end (~6 s)
        System.setProperty(Device.MIC, AppDriver.wav(new File("target"), 1.3, 1.0, 1.4, 0.8).getAbsolutePath());
        // The voice spans add up to 1.0 + 0.8 = 1.8 s, so the edit should keep about 1800 ms ±250.
        // The spoken number of removed seconds should be the original length minus 1.8. For
        // example, a 6.0 s source gives 4.2 ±0.3.
        MainActivity app = appWithVideo(6000);
        long before = getVideoDurationMs(AppDriver.newest(app, "Video_Astronaute_"));
        AppDriver.tap(app, "EDITAR VÍDEO SOZINHO");
        AppDriver.until(() -> String.valueOf(AppDriver.lastSpoken()).contains("removidos"), 8000);
        File edited = AppDriver.newest(app, "Video_AutoEditado_");
        String said = AppDriver.lastSpoken();
        // The regex keeps only the number that follows "removidos" in the spoken sentence.
        double removed = Double.parseDouble(said.replaceAll(".*removidos ([\\d.]+) segundos.*", "$1"));
        assertEquals(before / 1000.0 - 1.8, removed, 0.3);
        assertEquals(1800, getVideoDurationMs(edited), 250);
    }

    @Test
    public void voiceoverReplacesTheSoundWithTheNarration() throws Exception {
        // The microphone property is set after the recording, so the 0 s silent / 3 s voice WAV
        // feeds only the narration.
        MainActivity app = appWithVideo(2000);
        System.setProperty(Device.MIC, AppDriver.wav(new File("target"), 0, 3).getAbsolutePath());
        AppDriver.tap(app, "GRAVAR NARRAÇÃO");
        Device.run(2500);
        AppDriver.tapUntilHeard(app, "PARAR E SALVAR NARRAÇÃO", "narracao_concluida");
        assertTrue(AppDriver.clips.contains("narracao_concluida"));
        File narrated = AppDriver.newest(app, "Video_Narrado_");
        List<List<Long>> times = new ArrayList<>();
        List<String> mimes = tracks(narrated, times);
        // The narrated file must hold exactly one AVC video track followed by one AAC audio track.
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), mimes);
        // The narration is voice from its first sample: the edit-alone finds no silent start
        AppDriver.tapUntilHeard(app, "EDITAR VÍDEO SOZINHO", "sem_silencio_encontrado");
        assertTrue(AppDriver.clips.contains("sem_silencio_encontrado"));
    }

    @Test
    public void joinPutsTheSecondVideoAfterTheFirst() throws Exception {
        MainActivity app = appWithVideo(1500);
        AppDriver.tap(app, "1. CÂMERA");
        AppDriver.record(app, 2500);
        AppDriver.tap(app, "2. EDITOR");
        long first = getVideoDurationMs(AppDriver.newest(app, "Video_Astronaute_"));
        AppDriver.tap(app, "JUNTAR ESTE VÍDEO");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        AppDriver.until(() -> AppDriver.clips.contains("videos_juntados_sucesso"), 8000);
        File joined = AppDriver.newest(app, "Video_Juntado_");
        long total = 0;
        for (File f : AppDriver.outputDir(app).listFiles()) {
            if (f.getName().startsWith("Video_Astronaute_")) total += getVideoDurationMs(f);
        }
        assertEquals(total, getVideoDurationMs(joined), 100);
        List<List<Long>> times = new ArrayList<>();
        tracks(joined, times);
        // Sample times that rise strictly within each track show that the second clip is placed
        // after the first rather than overlapping it.
        for (List<Long> track : times) {
            for (int i = 1; i < track.size(); i++) assertTrue(track.get(i) > track.get(i - 1));
        }
        assertTrue(first > 2000);
    }

    @Test
    public void slowFastAndMuteWriteNewVideos() throws Exception {
        MainActivity app = appWithVideo(2000);
        File source = AppDriver.newest(app, "Video_Astronaute_");
        long original = getVideoDurationMs(source);
        AppDriver.tapUntilHeard(app, "CÂMERA LENTA", "video_editado_sucesso");
        assertEquals(original * 2, getVideoDurationMs(AppDriver.newest(app, "Video_CameraLenta_")), 100);
        AppDriver.tap(app, "PRÓXIMO VÍDEO");
        AppDriver.tapUntilHeard(app, "CÂMERA RÁPIDA", "video_editado_sucesso");
        assertEquals(original / 1.5, getVideoDurationMs(AppDriver.newest(app, "Video_CameraRapida_")), 100);
        AppDriver.tap(app, "PRÓXIMO VÍDEO");
        AppDriver.tap(app, "PRÓXIMO VÍDEO");
        assertTrue(AppDriver.find(app, "Vídeo 3 de 3").getText().toString().contains(source.getName()));
        AppDriver.tapUntilHeard(app, "SILENCIAR ÁUDIO", "video_editado_sucesso");
        File muted = AppDriver.newest(app, "Video_SemAudio_");
        // The muted file keeps only the AVC video track, with no audio track at all.
        assertEquals(List.of("video/avc"), tracks(muted, new ArrayList<>()));
        // Without sound the edit-alone has nothing to go by
        AppDriver.tap(app, "EDITAR VÍDEO SOZINHO");
        Device.run(1000);
        assertEquals("Não foi possível editar este vídeo automaticamente.", AppDriver.lastSpoken());
    }

    @Test
    public void editorListsNewestFirstWithPreviousAndNext() {
        MainActivity app = appWithVideo(1200);
        AppDriver.tap(app, "1. CÂMERA");
        assertTrue(AppDriver.clips.contains("aba_camera"));
        AppDriver.record(app, 1200);
        AppDriver.tap(app, "2. EDITOR");
        assertTrue(AppDriver.clips.contains("editor_aberto"));
        File newest = AppDriver.newest(app, "Video_Astronaute_");
        assertTrue(AppDriver.find(app, "Vídeo 1 de 2").getText().toString().contains(newest.getName()));
        AppDriver.tap(app, "PRÓXIMO VÍDEO");
        assertFalse(AppDriver.find(app, "Vídeo 2 de 2").getText().toString().contains(newest.getName()));
        // The 1200 ms recordings are expected to be spoken with a duration starting with "1.".
        assertTrue(AppDriver.lastSpoken().startsWith("Selecionado vídeo 2 de 2. Duração: 1."));
        AppDriver.tap(app, "PRÓXIMO VÍDEO");
        AppDriver.find(app, "Vídeo 1 de 2");
        AppDriver.tap(app, "VÍDEO ANTERIOR");
        AppDriver.find(app, "Vídeo 2 de 2");
    }

    @Test
    public void importCopiesTheChosenGalleryVideo() throws Exception {
        MainActivity app = appWithVideo(1000);
        File picked = new File("target", "galeria.mp4");
        Files.copy(AppDriver.newest(app, "Video_Astronaute_").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AppDriver.tap(app, "ESCOLHER VÍDEO DA GALERIA");
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Device.run(1000);
        assertEquals("Vídeo importado da galeria e pronto para edição!", AppDriver.lastSpoken());
        File imported = AppDriver.newest(app, "Video_Importado_");
        assertTrue(AppDriver.find(app, "Vídeo 1 de 2").getText().toString().contains(imported.getName()));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(imported.toPath()));
    }

    @Test
    public void playPauseAndSeeksSpeakThePosition() {
        MainActivity app = appWithVideo(2500);
        AppDriver.tap(app, "REPRODUZIR VÍDEO NO EDITOR");
        AppDriver.tap(app, "AVANÇAR 1s");
        assertEquals("Posição: 1.1 segundos.", AppDriver.lastSpoken());
        AppDriver.tap(app, "AVANÇAR 5s");
        long end = getVideoDurationMs(AppDriver.newest(app, "Video_Astronaute_"));
        assertEquals(String.format(Locale.US, "Posição: %.1f segundos.", end / 1000.0), AppDriver.lastSpoken());
        AppDriver.tap(app, "VOLTAR 5s");
        AppDriver.tap(app, "VOLTAR 1s");
        assertEquals("Posição: 0.0 segundos.", AppDriver.lastSpoken());
        AppDriver.tap(app, "PAUSAR VÍDEO NO EDITOR");
        assertEquals("Pausado aos 0 segundos.", AppDriver.lastSpoken());
        AppDriver.find(app, "REPRODUZIR VÍDEO NO EDITOR");
    }

    @Test
    public void lastPhotoIsEnhancedIntoANewFile() {
        MainActivity app = AppDriver.start();
        Device.run(1500);
        AppDriver.tap(app, "2. EDITOR");
        AppDriver.tap(app, "MELHORAR ÚLTIMA FOTO");
        assertEquals("Nenhuma foto encontrada. Tire uma foto primeiro ou escolha da galeria.", AppDriver.lastSpoken());
        AppDriver.tap(app, "1. CÂMERA");
        AppDriver.tap(app, "AUTO-MELHORIA AO TIRAR FOTO: ATIVADA");
        AppDriver.tap(app, "TIRAR FOTO AGORA");
        Device.run(2000);
        AppDriver.tap(app, "2. EDITOR");
        AppDriver.tap(app, "MELHORAR ÚLTIMA FOTO");
        Device.run(2000);
        assertEquals("Foto melhorada e salva na galeria! Enquadramento mantido e contraste e cores realçados.", AppDriver.lastSpoken());
        Bitmap enhanced = BitmapFactory.decodeFile(AppDriver.newest(app, "Foto_Melhorada_").getAbsolutePath());
        assertEquals(134, enhanced.getPixel(540, 960) & 0xFF, 2);
    }

    @Test
    public void galleryPhotoIsEnhancedIntoANewFile() throws Exception {
        MainActivity app = AppDriver.start();
        Device.run(1000);
        AppDriver.scene(40);
        AppDriver.tap(app, "2. EDITOR");
        AppDriver.tap(app, "ESCOLHER FOTO DA GALERIA");
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(System.getProperty(Device.SCENE)))));
        Device.run(1500);
        assertEquals("Foto da galeria melhorada e salva! Enquadramento mantido e iluminação clareada.", AppDriver.lastSpoken());
        Bitmap enhanced = BitmapFactory.decodeFile(AppDriver.newest(app, "Foto_Melhorada_").getAbsolutePath());
        assertEquals(74, enhanced.getPixel(45, 80) & 0xFF, 2);
    }

    @Test
    public void shareSendsTheVideoThroughTheProvider() {
        MainActivity app = appWithVideo(1000);
        AppDriver.tap(app, "COMPARTILHAR ESTE VÍDEO");
        // The chooser's inner send intent must carry a video/mp4 type and the provider URI for the
        // newest recording. It must also set the read-URI grant flag so the receiving app can open
        // that URI.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals("content://com.melvolia.apkprovider/media/" + AppDriver.newest(app, "Video_Astronaute_").getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAsksThenRemovesTheVideo() {
        MainActivity app = appWithVideo(1000);
        File video = AppDriver.newest(app, "Video_Astronaute_");
        AppDriver.tap(app, "EXCLUIR ESTE VÍDEO");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Deseja excluir o arquivo " + video.getName() + "?", shadowOf(dialog).getMessage().toString());
        assertTrue(video.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(200);
        assertFalse(video.exists());
        assertEquals("Vídeo excluído.", AppDriver.lastSpoken());
        AppDriver.find(app, "Nenhum vídeo gravado ainda.");
    }
}
