/*
 * start points StubServer at the port of the app's server address and launches the launcher
 * activity. It then hands that activity to follow, which advances time and builds whatever
 * activity it started. save draws the shown window into a PNG, and the native graphics mode makes
 * that drawing produce real pixels.
 */
package mn.project.bidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the host here: starts the stub server, launches the
 * manifest's launcher activity, lets the 4 s splash pass, prints which activity shows and
 * saves a picture of it as target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Uri.getPort gives -1 when the server string names no port.
        StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = follow(Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get(), 4);
        System.out.println("Showing: " + shown.getClass().getName());
        save(shown.getWindow().getDecorView(), "target/screen.png");
        // The first run shows the language chooser: choose -Dlang (en or mn, default en) and go on.
        if (shown instanceof Main_Language_Chooser) {
            // Any lang other than mn, an unset one included, picks English.
            shown.findViewById("mn".equals(System.getProperty("lang")) ? R.id.tv_mongolia : R.id.tv_english).performClick();
            shown.findViewById(R.id.btn_continue).performClick();
            shown = follow(shown, 3);
            System.out.println("Showing: " + shown.getClass().getName());
            save(shown.getWindow().getDecorView(), "target/screen-main.png");
        }
    }

    /** Lets the given seconds pass, then opens the activity the shown one started, if any. */
    static Activity follow(Activity activity, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // getNextStartedActivity hands back each started intent once; when there is none, the
        // activity given is returned as it is.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return activity;
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Each of the 100 rounds sleeps 20 ms of real time so work on other threads can post its
        // results, then advances the looper 50 ms to run them. That is about 2 s real and 5 s of
        // looper time in all.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return shown;
    }

    public static void save(View view, String path) throws Exception {
        // createBitmap throws for a zero width or height, so the view must already be laid out, as
        // setup leaves it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
