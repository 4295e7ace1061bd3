/*
 * Robolectric tests of MainActivity1, which lists other apps fetched from a PromoServer on
 * 127.0.0.1. Each test gets a fresh server and a paused AsyncTask executor. open() runs the fetch
 * to completion before the test inspects the grid, cell clicks, the skip button, the rating dialog
 * on back, the url extra and the banner.
 */
package rk.tech.shakelock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

/** The promo screen against the promo server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity1Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private PromoServer promo;

    @Before
    public void pointAtPromoServer() throws Exception {
        promo = new PromoServer();
        Constant.ad_main = promo.url(URI.create(Constant.ad_main).getPath());
        // Background tasks now wait in this executor until runAll, so each test chooses when the
        // fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The static list is emptied so each test starts from an empty list.
        MainActivity1.Listdata1.backlist.clear();
    }

    @After
    public void stop() {
        promo.stop();
        // null restores Robolectric's default executor for later test classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private MainActivity1 open(Intent intent) {
        MainActivity1 screen = Robolectric.buildActivity(MainActivity1.class, intent).setup().get();
        // Order matters: setup reaches onResume and queues the fetch, runAll performs it against
        // the server, and idling the main looper delivers the result to the UI.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /**
     * Makes exactly this URI resolvable; with checkActivities(true), starting a view intent for
     * any other URI throws, so the clicks below prove which address each cell opens.
     */
    private void handles(String uri) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
    }

    @Test
    public void gridShowsTheOtherAppsWithIconsFromTheServer() {
        GridView grid = open(null).findViewById(R.id.gridview);
        assertEquals(3, grid.getChildCount());
        String[] names = {"Torch", "Compass", "Spirit Level"};
        String[] icons = {"green", "blue", "orange"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.ltxt)).getText().toString());
            // This relies on the screen tagging each icon view with the URL it loads from the
            // server's /icons/ path.
            assertEquals(promo.url("/icons/" + icons[i] + ".png"), grid.getChildAt(i).findViewById(R.id.licon).getTag());
        }
    }

    @Test
    public void serverDownLeavesAnEmptyGrid() {
        // Stopped before opening, so the fetch fails; the screen must show an empty adapter and
        // stay open.
        promo.stop();
        MainActivity1 screen = open(null);
        assertEquals(0, ((GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tappingACellOpensItsStorePage() {
        shadowOf(app).checkActivities(true);
        handles("http://play.google.com/store/apps/details?id=example.torch");
        GridView grid = open(null).findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("http://play.google.com/store/apps/details?id=example.torch", shadowOf(app).getNextStartedActivity().getDataString());

        handles("market://details?id=example.compass");
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("market://details?id=example.compass", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void skipOpensTheSettings() {
        open(null).findViewById(R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksForARating() {
        MainActivity1 screen = open(null);
        screen.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate !", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers button clicks through a Handler, so the looper is idled before the
        // started activity is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=rk.tech.shakelock", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(screen.isFinishing());

        // Rating left the screen open; this second back press, answered with the negative button,
        // finishes it.
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void urlExtraOpensItAndFinishes() {
        // With a url extra the screen opens that address and finishes itself at once.
        MainActivity1 screen = open(new Intent(app, MainActivity1.class).putExtra("url", "http://127.0.0.1/news"));
        assertEquals("http://127.0.0.1/news", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerSitsInAdView() {
        RelativeLayout slot = open(null).findViewById(R.id.adView);
        assertTrue(slot.getChildAt(0) instanceof AdView);
    }
}
