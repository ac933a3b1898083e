/*
 * Robolectric only records startService calls and does not run them. This test therefore starts
 * StartupService by hand from the recorded intents, then waits until the progress dialog fragment
 * is gone and gives background work a further short spell. After that it prints the visible text
 * and renders the decor view to a PNG. The hub is stopped in finally whether or not a step fails.
 */
package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventContentDownloader;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app as its users start it (README: mvn -q test -Dtest=StartApp): the hub stand-in runs on loopback,
 * seeded from stubs/hub-data.json (-DhubData=FILE for another); the events it marks on_device are
 * downloaded first, as an earlier visit would have; then the manifest's launcher activity starts. It
 * prints what the first screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // startHub also sets the app's hub base URL to the server's address, so the downloads
        // below go to the loopback server.
        HubServer hub = TestSupport.startHub();
        try {
            // Without the hubData property, the path is resolved against the working directory of
            // the test run.
            hub.seed(new File(System.getProperty("hubData", "stubs/hub-data.json")));
            for (JSONObject held : hub.all("events")) {
                if (held.optBoolean("on_device")) {
                    // Only the oid is set on this fresh Event before it is handed to the
                    // downloader.
                    Event event = new Event();
                    event.setOid(held.getString("oid"));
                    EventContentDownloader.download(event);
                }
            }
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the launcher component is not an Activity,
            // so a wrong manifest entry fails here.
            Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(screen, launcher).setup().get();
            // Drains every recorded service intent until none is left. Only StartupService intents
            // are created and run; any other service is dropped.
            for (Intent work; (work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (StartupService.class.getName().equals(work.getComponent().getClassName())) {
                    Robolectric.buildService(StartupService.class, work).create().startCommand(0, 1);
                }
            }
            // The progress dialog fragment going away is taken as the sign that startup work has
            // finished.
            TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag") == null);
            // await(() -> true) idles the main looper once and returns, so 25 rounds with a 20 ms
            // sleep each give pending work about half a second more.
            for (int i = 0; i < 25; i++) {
                TestSupport.await(() -> true);
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("First screen of " + screen.getSimpleName() + " (hub " + hub.getBaseUrl() + "):");
            print(root);
            // The bitmap takes the decor view's laid-out width and height, at four bytes per
            // pixel.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            // Runs even when a step above throws, so the server's port is released.
            hub.stop();
        }
    }

    /**
     * Walks the view tree depth first in child order. A view that is GONE or INVISIBLE is skipped
     * together with its whole subtree. Each TextView with non-empty text, which also covers
     * buttons, prints as an indented line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
