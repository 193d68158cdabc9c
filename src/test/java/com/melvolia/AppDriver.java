package com.melvolia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.melvolia.stubs.AppLauncher;
import com.melvolia.stubs.Device;

import java.io.File;
import java.util.Optional;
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
}
