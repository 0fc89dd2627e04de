// Stand-in for the device that hosts the app (Robolectric is the host): starts the city's content server
// (stubs/server) on this machine, registers the device's calendar (CalendarProvider), launches the activity
// named by the manifest's launcher intent and runs the main looper, with the clock, until what the caller waits for has happened.
package jp.selmetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import jp.selmetia.stub.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {

    private static ContentServer server;
    private static int port;
    private static CalendarProvider calendar;

    /** The server on the port of the app's own setting, Parameters.plist's dataPath. */
    public static ContentServer server() throws Exception {
        if (server == null) {
            Scanner parameters = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("plist/Parameters.plist"), "UTF-8");
            port = Integer.parseInt(parameters.findWithinHorizon("<key>dataPath</key>\\s*<string>http://localhost:(\\d+)/", 0) == null ? "" : parameters.match().group(1));
            server = ContentServer.start(port, new File("stubs/content"));
        }
        return server;
    }

    /** Stops the server and serves the folder on the same port instead; null: nothing answers (the server is unreachable). */
    public static void serve(File contentDir) throws Exception {
        server().stop();
        if (contentDir != null) server = ContentServer.start(port, contentDir);
    }

    /** Stops the server and frees its port (for the next test, which may run in another sandbox); server() starts it again. */
    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The manifest's launcher intent, with the given extras. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The device's calendar, as the last launch registered it. */
    public static CalendarProvider calendar() {
        return calendar;
    }

    /** Creates, starts and resumes the activity that the intent names, on a device with its calendar. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        server();
        calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, moving the clock, until the condition holds (30 s of real time at most: Robolectric's
     *  System.currentTimeMillis is the app's clock, which this loop itself moves). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(30);
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(end)) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
