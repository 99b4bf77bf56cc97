/*
 * Lets tests wait for asynchronous server answers under Robolectric's main looper and read what an
 * activity shows. waitFor alternates a short real sleep, which lets background threads progress,
 * with advancing the looper clock so posted work runs. texts walks the view tree from the decor
 * view.
 */
package shipper.gc777.cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a screen shows, and the main looper run while server round trips come back. */
public class Screen {
    /** Runs the main looper in steps of 50 ms until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a condition met during the last step still counts.
        return condition.getAsBoolean();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(waitFor(condition));
    }

    /** Waits, without running it, until something is queued on the main looper, for at most ten seconds. */
    public static void awaitQueued() throws InterruptedException {
        // 500 polls of 20 ms make the ten seconds.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        assertTrue(!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The visible texts of the screen, the rows of a list as "row: …". */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), "", out);
        return out;
    }

    private static void collect(View view, String prefix, List<String> out) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(prefix + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add(prefix + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a ListView, and everything inside them, carry the row prefix;
                // elsewhere the prefix is passed down unchanged.
                collect(((ViewGroup) view).getChildAt(i), view instanceof ListView ? "row: " : prefix, out);
            }
        }
    }
}
