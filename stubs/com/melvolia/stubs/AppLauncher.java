// The start: Android starts the app by creating MainActivity; here Robolectric is its host. This
// launcher installs the device stand-ins, starts the real MainActivity (native graphics), grants
// the permissions it asks for as a user would, runs its main looper for the seconds given
// (default 6) with the settings given as name=value, prints the texts on screen and saves a PNG of the window as target/app-screen.png.
package com.melvolia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.melvolia.MainActivity;

import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("launch.seconds", args.length > 0 ? args[0] : "6");
        // Further arguments are settings, as name=value (see Device)
        for (int i = 1; i < args.length; i++) {
            for (String setting : args[i].trim().split("\\s+")) {
                int eq = setting.indexOf('=');
                if (eq > 0) System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
            }
        }
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Installs the stand-ins, starts MainActivity and grants what it asks for. */
    public static MainActivity start() {
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return activity;
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = start();
        Device.run(Long.parseLong(System.getProperty("launch.seconds", "6")) * 1000);
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em target/app-screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
