/*
 * Runs as a background service that watches the accelerometer and locks the screen through
 * DevicePolicyManager on a sideways shake. It locks only if ShakeLock is an active device admin
 * and the keyguard is not already up. After a lock it plays a tone if the stored sound setting is
 * 1 and vibrates if the vibrate setting is 1. onCreate registers the sensor listener and the
 * "NeverKill" receiver, and onSensorChanged compares each reading with the one before. onDestroy
 * broadcasts "NeverKill" so BootUpReceiver can start the service again, while onTaskRemoved and
 * START_STICKY offer other ways back.
 */
package rk.tech.shakelock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

public class SensorService extends Service implements SensorEventListener
{

    /**
     * Static and assigned in each onCreate. onSensorChanged uses them to check admin status and to
     * lock.
     */
    public static DevicePolicyManager mDPM;
    public static ComponentName mDeviceAdminSample;

    private float lastX,lastY,lastZ;
    /**
     * The per-axis change, in the accelerometer's m/s², below which a movement counts as zero.
     */
    private static final float ERROR = 7.0f;

    /**
     * Restarts this service on the "NeverKill" that onDestroy broadcasts through
     * LocalBroadcastManager.
     */
    private static final BootUpReceiver neverKill = new BootUpReceiver();

    private SharedPreferences spSound, spVibrate;
    private int SOUND_STATE, VIBRATE_STATE;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    SensorManager sm;
    Sensor accSensor;
    @Override
    public void onCreate() {
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        spSound = getSharedPreferences(MainActivity.SOUND,MODE_PRIVATE);
        spVibrate = getSharedPreferences(MainActivity.VIBRATE,MODE_PRIVATE);

        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(this, ShakeLock.class );

        // Registered anew on each create, so one destroy gives one restart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(neverKill);
        LocalBroadcastManager.getInstance(this).registerReceiver(neverKill, new IntentFilter("NeverKill"));

        // getDefaultSensor gives null on devices without an accelerometer. The service then only
        // shows a toast and never receives readings.
        if (accSensor != null) {
            sm.registerListener(this,accSensor,SensorManager.SENSOR_DELAY_NORMAL);
        }
        else{
            Toast.makeText(this, "Your Device is Doesn't Support Required Sensor", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent e) {

        // Read on every event so that no lock, sound or vibration happens while the keyguard is
        // already showing.
        KeyguardManager kM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean isLocked = kM.inKeyguardRestrictedInputMode();

        // Both settings are re-read on each event, so toggling them takes effect without
        // restarting the service. Missing values mean off.
        VIBRATE_STATE = spVibrate.getInt(MainActivity.VIBRATE_STATUS, 0);
        SOUND_STATE = spSound.getInt(MainActivity.SOUND_STATUS, 0);

        float x,y,z;
        x = e.values[0];
        y = e.values[1];
        z = e.values[2];

        // The first event only records a baseline, because there is no earlier reading to compare
        // with.
        if(!init) {
            lastX = x;
            lastY = y;
            lastZ = z;
            init = true;
        }
        else{
            float diffX=0,diffY = 0;
            diffX = Math.abs(lastX-x);
            diffY = Math.abs(lastY-y);

            // ignore small movements below the shake threshold
            if(diffX < ERROR)
                diffX= 0f;
            if(diffY < ERROR)
                diffY = 0f;

            // The baseline moves on every event, so a shake is measured between consecutive
            // readings and not from rest.
            lastX=x;
            lastY=y;
            lastZ=z;

            // a sideways shake stronger than the vertical movement locks the screen
            if(diffX > diffY) {
                // lockNow requires this app's ShakeLock component to be an active device admin,
                // which isAdminActive checks first.
                if ((mDPM != null) && (mDPM.isAdminActive(mDeviceAdminSample))) {

                    if (!isLocked) {
                        mDPM.lockNow();

                        if (SOUND_STATE == 1) {
                            MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.lock_tone);
                            // Each lock creates its own player, which releases itself once the
                            // tone finishes.
                            mPlayer.setOnCompletionListener(MediaPlayer::release);
                            mPlayer.start();
                        }
                        if (VIBRATE_STATE == 1) {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrates for 500 milliseconds.
                            v.vibrate(500);
                        }
                    }
                } else {
                    // Shown on every qualifying shake for as long as admin rights are not granted.
                    Toast.makeText(getApplicationContext(), "Shake Lock will not Work because You are not an Admin", Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    /**
     * Stays false until the first sensor event has stored a baseline.
     */
    private boolean init;

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shows a toast on every start request. START_STICKY asks the system to recreate the
        // service after its process is killed.
        Toast.makeText(this, "Shake Lock Enable", Toast.LENGTH_SHORT).show();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "Shake Lock Disable", Toast.LENGTH_SHORT).show();
        // The receiver stays registered after destroy because only onCreate unregisters it. It
        // therefore gets this broadcast and restarts the service when the power setting is 1.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NeverKill"));
        sm.unregisterListener(this, accSensor);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed, and schedules an alarm at the current elapsed time,
        // so it fires at once and starts this service again.
        Intent restartServiceTask = new Intent(getApplicationContext(),this.getClass());
        restartServiceTask.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent restartPendingIntent =PendingIntent.getService(getApplicationContext(), 1,restartServiceTask, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager myAlarmService = (AlarmManager)
                getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        myAlarmService.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                restartPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setting an alarm with the same PendingIntent replaces the one above. On Marshmallow
            // and later, this version may also fire while the device is idle.
            myAlarmService.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime(),restartPendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }
}
