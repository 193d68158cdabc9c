package com.melvolia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.melvolia.stubs.AppLauncher;
import com.melvolia.stubs.Device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import org.robolectric.util.ReflectionHelpers;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Drives the started app as a user does: finds what the screen shows and taps it. */
final class AppDriver {
    private AppDriver() {}

    /** The first visible text view whose text starts with or contains the given words. */
    static TextView find(Activity activity, String words) {
        TextView found = find(activity.getWindow().getDecorView(), words);
        assertNotNull("Nada na tela com: " + words, found);
        return found;
    }

    static boolean shown(Activity activity, String words) {
        return find(activity.getWindow().getDecorView(), words) != null;
    }

    private static TextView find(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = find(((ViewGroup) view).getChildAt(i), words);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void tap(Activity activity, String words) {
        find(activity, words).performClick();
        Device.run(50);
    }

    /** Runs the app until the condition holds, at most maxMs. */
    static void until(BooleanSupplier condition, long maxMs) {
        for (long waited = 0; waited < maxMs && !condition.getAsBoolean(); waited += 50) Device.run(50);
    }

    /** Taps and runs the app until the clip that ends the job is heard, at most 8 s. */
    static void tapUntilHeard(Activity activity, String words, String clip) {
        clips.clear();
        tap(activity, words);
        until(() -> clips.contains(clip), 8000);
    }

    static String banner(Activity activity) {
        return find(activity, "Câmera: ").getText().toString();
    }

    static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** Clip keys in the order their players were prepared. */
    static final List<String> clips = new ArrayList<>();

    /** Starts the app as the launcher does and notes every clip it plays. */
    static MainActivity start() {
        MainActivity activity = AppLauncher.start();
        clips.clear();
        Optional<ShadowMediaPlayer.MediaInfoProvider> device =
                ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            clips.add(new File(path).getName().replace(".wav", ""));
            return device.get().get(source);
        });
        return activity;
    }

    /** Records a video of about ms through the record button and waits until it is saved. */
    static void record(Activity activity, long ms) {
        tap(activity, "INICIAR GRAVAÇÃO");
        Device.run(ms);
        tap(activity, "PARAR E SALVAR");
        until(() -> shown(activity, "VÍDEO SALVO NA GALERIA"), 5000);
    }

    /** The app's output folder, as MainActivity picks it. */
    static File outputDir(Activity activity) {
        File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MelvoLia");
        return publicDir.canWrite() ? publicDir : new File(activity.getExternalFilesDir(null), "MelvoLia");
    }

    /** The newest output file whose name starts with prefix. */
    static File newest(Activity activity, String prefix) {
        File newest = null;
        for (File f : outputDir(activity).listFiles()) {
            if (f.getName().startsWith(prefix) && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        }
        assertNotNull("Nenhum arquivo " + prefix, newest);
        return newest;
    }

    /** Writes a 44100 Hz mono WAV: spans of silence and tone, in seconds, alternating. */
    static File wav(File dir, double... spans) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < spans.length; i++) {
            for (int n = 0; n < (int) (spans[i] * 44100); n++) {
                short v = i % 2 == 0 ? 0 : (short) (12000 * Math.sin(2 * Math.PI * 440 * n / 44100));
                pcm.write(v & 0xFF);
                pcm.write((v >> 8) & 0xFF);
            }
        }
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.size());
        File f = new File(dir, "mic.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(h.array());
            pcm.writeTo(out);
        }
        return f;
    }

    /** The camera sees a plain grey of the given luma. */
    static void scene(int grey) throws IOException {
        Bitmap b = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(grey, grey, grey));
        File f = new File("target", "scene-" + grey + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(Device.SCENE, f.getAbsolutePath());
    }

    static void clearSettings() {
        for (String setting : new String[]{Device.SCENE, Device.FACES, Device.TILT, Device.MIC}) System.clearProperty(setting);
    }

    /** The camera preview in the view tree. */
    static TextureView preview(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = preview(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
