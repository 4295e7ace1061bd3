/*
 * Resolves the launcher activity through the package manager and drives it under Robolectric. The
 * fetch runs once through the paused executor, icons are polled for, and the result goes to
 * standard output rather than to assertions.
 */
package rk.tech.shakelock;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

/**
 * The start: Robolectric is the host. It points Constant.ad_main at the promo server stand-in,
 * launches the manifest's launcher activity, lets the fetch and the icon loads finish and prints
 * what the screen shows. Not a test: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PromoServer promo = new PromoServer();
        Constant.ad_main = promo.url(URI.create(Constant.ad_main).getPath());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent launch = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        // The class name from the launch intent is loaded by reflection; asSubclass throws
        // ClassCastException if it is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        background.runAll();
        shadowOf(getMainLooper()).idle();

        ViewGroup grid = screen.findViewById(R.id.gridview);
        // Icons may still be loading after runAll, so each round sleeps 50 ms of real time and
        // advances the looper clock by the same, for at most 100 rounds, about 5 seconds. After
        // that the cells print as they are.
        for (int wait = 0; wait < 100 && !iconsShown(grid); wait++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView icon = grid.getChildAt(i).findViewById(R.id.licon);
            System.out.println("cell: " + ((TextView) grid.getChildAt(i).findViewById(R.id.ltxt)).getText()
                    + (icon.getDrawable() != null ? " (icon shown)" : " (no icon)"));
        }
        System.out.println("button: " + ((Button) screen.findViewById(R.id.skip)).getText());
        promo.stop();
    }

    /**
     * An empty grid counts as not shown, so the wait also covers a list that has not arrived yet.
     * Otherwise the result is true only when every cell's icon has a drawable.
     */
    private static boolean iconsShown(ViewGroup grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.licon)).getDrawable() == null) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }
}
