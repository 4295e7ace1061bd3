/*
 * Robolectric tests of SensorService and BootUpReceiver. Setup registers a shadow accelerometer,
 * gives every MediaPlayer data source empty media info so playback can be prepared, and keeps each
 * created player in tone. readings sends x/y pairs with z fixed at 9.8. A locked keyguard shows
 * that a shake locked the screen; toasts, started services and scheduled alarms show the rest.
 */
package rk.tech.shakelock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The shake service and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Stays null unless the service creates a MediaPlayer.
     */
    private MediaPlayer tone;

    @Before
    public void device() {
        shadowOf(sensors).addSensor(accelerometer);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tone = player);
    }

    private void admin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, ShakeLock.class));
    }

    private void save(String name, String key, int status) {
        // commit is synchronous, so the value is stored before the service or receiver reads it.
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, status).commit();
    }

    private SensorService start() {
        // No flags, start id 1. buildService drives the lifecycle directly and records no started
        // service, so any start seen later comes from the code under test.
        return Robolectric.buildService(SensorService.class).create().startCommand(0, 1).get();
    }

    private void readings(float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {xy[i], xy[i + 1], 9.8f}).build());
        }
    }

    @Test
    public void sidewaysShakeLocksWithToneAndVibrationAsSetOnTheSettingsScreen() {
        admin();
        // Goes through the settings screen, so the service is built from the very intent
        // MainActivity started and reads the sound and vibrate values it saved.
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings.findViewById(R.id.sound).performClick();
        settings.findViewById(R.id.vibrate).performClick();
        settings.findViewById(R.id.power).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);

        // x jumps from 1.0 to 9.5, a sideways change of 8.5, which locks, plays the tone and
        // vibrates for 500 ms.
        readings(1.0f, 2.0f, 9.5f, 5.0f);

        assertTrue(keyguard.isKeyguardLocked());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void onlyAFreshSidewaysShakeLocks() {
        admin();
        start();
        // None of these lock: x changes of 6.5 and then 7.0, with a change of 7.5 in y alone
        // between them.
        readings(1.0f, 2.0f, 7.5f, 2.0f, 7.5f, 9.5f, 0.5f, 0.5f);
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(keyguard).setInRestrictedInputMode(true);
        // An x change of 9.0 made while the keyguard is in restricted input mode does not lock.
        readings(9.5f, 2.0f);
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(keyguard).setInRestrictedInputMode(false);
        // Locks: 1.0 is 8.5 from the 9.5 sent in restricted mode.
        readings(1.0f, 2.0f);
        assertTrue(keyguard.isKeyguardLocked());
        // Sound was never switched on, so no player was created.
        assertNull(tone);
    }

    @Test
    public void withoutAdminAShakeOnlyWarns() {
        start();
        readings(1.0f, 2.0f, 9.5f, 5.0f);
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals("Shake Lock will not Work because You are not an Admin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAccelerometerItSaysSo() {
        shadowOf(sensors).removeSensor(accelerometer);
        start();
        assertTrue(ShadowToast.showedToast("Your Device is Doesn't Support Required Sensor"));
    }

    @Test
    public void destroyRestartsTheServiceOnceWhenPowerIsOn() {
        save(MainActivity.POWER, MainActivity.POWER_STATUS, 1);
        for (int run = 0; run < 2; run++) {
            // Each run builds, starts and destroys a fresh service; after the looper is idled,
            // exactly one start is recorded per destroy.
            Robolectric.buildService(SensorService.class).create().startCommand(0, 1).destroy();
            assertEquals("Shake Lock Disable", ShadowToast.getTextOfLatestToast());
            shadowOf(getMainLooper()).idle();
            assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertNull(shadowOf(app).getNextStartedService());
        }
        assertTrue(ShadowToast.showedToast("Shake Lock Enable"));

        save(MainActivity.POWER, MainActivity.POWER_STATUS, 0);
        // With power 0, onDestroy starts nothing, even after idling.
        start().onDestroy();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removingTheTaskSchedulesARestart() {
        start().onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would send, which must target
        // SensorService.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SensorService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenPowerIsOn() {
        // With no power value saved, boot starts nothing.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        save(MainActivity.POWER, MainActivity.POWER_STATUS, 1);
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
