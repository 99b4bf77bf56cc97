/*
 * Runs the app under Robolectric with a StandInServer and replays plugin calls read from the calls
 * system property. For each call it prints the results, the texts of any screen the call opened
 * and the newest toast. It builds the first activity the call started with an explicit component,
 * then runs the main looper for half a second, or three seconds when a screen opened, before
 * reading what came back.
 */
package shipper.gc777.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Starts the app as a device would and sends it the plugin calls that a JavaScript caller would
 * send, one a line: "Service action [json args]", from -Dcalls (the calls, or a file of them).
 * "${server}" in the args becomes the stand-in server's address.
 */
@RunWith(RobolectricTestRunner.class)
public class Run {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        System.setProperty("remotevideo.openApiUrl", server.url());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String calls = System.getProperty("calls", "");
        // A path to a regular file is read line by line. Otherwise the property itself holds the
        // calls, and an unset property gives one empty line, which is skipped.
        List<String> lines = Files.isRegularFile(Path.of(calls)) ? Files.readAllLines(Path.of(calls)) : Arrays.asList(calls.split("\n"));
        int toasts = ShadowToast.shownToastCount();
        for (String line : lines) {
            // Splitting into at most three parts keeps spaces inside the JSON in args. For
            // example, RemoteVideo openVideoPlayback ["a", "b"] splits into the service, the
            // action and the whole array.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2) {
                continue;
            }
            String args = call.length > 2 ? call[2].replace("${server}", server.url()) : "[]";
            System.out.println("> " + call[0] + " " + call[1] + " " + args);
            Bridge bridge = Bridge.exec(main, call[0], call[1], args);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Intents without a component name cannot be built as an activity, so they are passed
            // over.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(main).getNextStartedActivity();
            }
            Activity screen = intent == null ? null : Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            long end = System.currentTimeMillis() + (screen == null ? 500 : 3000);
            Screen.waitFor(() -> System.currentTimeMillis() > end);
            for (PluginResult r : bridge.results) {
                System.out.println("  result: " + Bridge.text(r));
            }
            if (screen != null) {
                System.out.println("  screen " + screen.getClass().getSimpleName() + ":");
                for (String text : Screen.texts(screen)) {
                    System.out.println("    " + text);
                }
            }
            // Only the newest toast is printed, even when the call showed several.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        server.stop();
    }
}
