package cn.brarilin.fielddata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.brarilin.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start example (mvn -B test -Dtest=StartApp): the host's part only. It starts the server
 * stand-in, grants what the launcher asks for, launches the launcher, follows each activity that
 * gets started and writes a screenshot of every screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        TestHost.grantAll();
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int n = 1; activity != null; n++) {
            final Activity current = activity;
            // The launcher ends once its checks are done; any other screen waits for its user.
            TestHost.waitFor(() -> !(current instanceof LauncherActivity) || current.isFinishing());
            screenshot(current, new File(dir, n + "-" + current.getClass().getSimpleName() + ".png"));
            Intent next = shadowOf(current).peekNextStartedActivity();
            activity = next == null ? null : TestHost.follow(current);
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
