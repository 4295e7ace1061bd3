/*
 * Robolectric tests of the settings screen. They click its switches, then read the saved ints
 * straight from the preference files and check the services and activities the shadow application
 * recorded. Preferences persist across the opens within one test, so a second open shows what the
 * first saved.
 */
package rk.tech.shakelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Defaults to 0 like the screen itself, so an unsaved setting reads as off.
     */
    private int saved(String name, String key) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void powerStartsTheServiceAsksForAdminAndStopsIt() {
        MainActivity settings = open();
        // First click: power on and service started. The shadow policy manager has no active admin
        // yet, so the add-admin prompt opens.
        settings.findViewById(R.id.power).performClick();
        assertEquals(1, saved(MainActivity.POWER, MainActivity.POWER_STATUS));
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(new ComponentName(app, ShakeLock.class), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Second click turns power off and stops the service.
        settings.findViewById(R.id.power).performClick();
        assertEquals(0, saved(MainActivity.POWER, MainActivity.POWER_STATUS));
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With ShakeLock marked active, a third click turns power on without a prompt. The earlier
        // prompt was already taken off the queue, so null means nothing new started.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, ShakeLock.class));
        settings.findViewById(R.id.power).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void soundAndVibrationAreSavedAndShownAgain() {
        MainActivity settings = open();
        settings.findViewById(R.id.sound).performClick();
        settings.findViewById(R.id.vibrate).performClick();
        assertEquals(1, saved(MainActivity.SOUND, MainActivity.SOUND_STATUS));
        assertEquals(1, saved(MainActivity.VIBRATE, MainActivity.VIBRATE_STATUS));

        settings = open();
        assertTrue(((Switch) settings.findViewById(R.id.sound)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.vibrate)).isChecked());
        // Power was never clicked in this test, so it still reads off.
        assertFalse(((Switch) settings.findViewById(R.id.power)).isChecked());
        settings.findViewById(R.id.vibrate).performClick();
        assertEquals(0, saved(MainActivity.VIBRATE, MainActivity.VIBRATE_STATUS));
    }

    @Test
    public void introShowsOnFirstLaunchOnly() {
        open();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        open();
        // The second open shows no dialog of its own, so the latest is still the first one.
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
    }
}
