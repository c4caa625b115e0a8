/*
 * Walks the app in one Robolectric test from its launch activity through up to ten screens,
 * following each screen's next started activity and drawing every screen to a PNG. The API and
 * chat servers start first and are stopped in a finally block even if a screen fails. NATIVE
 * graphics mode lets draw() render real pixels.
 */
package com.velnotix.neighborhood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.ApiServer;
import standin.ChatServer;

/**
 * The host's part, run by the README's start command: the API and chat stand-ins run, the manifest's MAIN/LAUNCHER
 * activity starts with the proxy setting pointing at them, and each screen it reaches is saved as
 * target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer().start().routeAppTraffic();
        // Built with the API server, so chat is stopped before it in the finally block.
        ChatServer chat = new ChatServer(server).start();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Screen.of(intent), intent).setup().get();
            // Ends after ten screens or when a screen starts no further activity.
            for (int screen = 1; activity != null && screen <= 10; screen++) {
                // Lets network replies and posted work settle for three seconds before the screen
                // is captured.
                Idle.forMillis(3000);
                save(activity, screen);
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next == null ? null : Robolectric.buildActivity(
                        Screen.of(next), next).setup().get();
            }
        } finally {
            chat.stop();
            server.stop();
        }
    }

    private static void save(Activity activity, int screen) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed 480 by 800 pixels, so every capture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, screen 3 showing an activity class named Home is saved as
        // target/screens/3-Home.png.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}
