/*
 * Restores three switches from preferences, saves each change, and ties the power switch to
 * SensorService: on starts it and asks to add ShakeLock as device admin if ShakeLock is not yet
 * active, off stops it. A help dialog shows once, gated by Session.
 */
package rk.tech.shakelock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Settings screen: Shake Lock, lock sound and vibration on or off. Each is saved as 1 or 0 under
 * its own preferences file, which SensorService and BootUpReceiver read.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Each pair is a preferences file and the key inside it; the tests read the same values
     * through these constants.
     */
    public static final String POWER = "power";
    public static final String POWER_STATUS = "power_status";
    public static final String SOUND = "sound";
    public static final String SOUND_STATUS = "sound_status";
    public static final String VIBRATE = "vibrate";
    public static final String VIBRATE_STATUS = "vibrate_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showSaved(R.id.power, POWER, POWER_STATUS);
        showSaved(R.id.sound, SOUND, SOUND_STATUS);
        showSaved(R.id.vibrate, VIBRATE, VIBRATE_STATUS);

        Session session = new Session(this);
        // Cleared right after showing; MainActivityTest checks that a second launch shows no new
        // dialog.
        if (session.isFirstTimeLaunch()) {
            new AlertDialog.Builder(this)
                    .setTitle("How to use")
                    .setMessage("Turn Shake Lock on and allow it as a device admin. Then shake the phone sideways to lock the screen.")
                    .setPositiveButton("OK", null)
                    .show();
            session.setFirstTimeLaunch(false);
        }
    }

    private void showSaved(int id, String name, String key) {
        Switch control = findViewById(id);
        // A missing key reads as 0, so a fresh install shows every switch off.
        control.setChecked(getSharedPreferences(name, MODE_PRIVATE).getInt(key, 0) == 1);
        // Attached after setChecked, so restoring a saved 1 fires no save, service start or admin
        // prompt on each launch.
        control.setOnCheckedChangeListener(this);
    }

    private void save(String name, String key, boolean on) {
        // commit writes synchronously, so the service started next already sees the value.
        getSharedPreferences(name, MODE_PRIVATE).edit().putInt(key, on ? 1 : 0).commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.power: {
                // Saved before stopService: per SensorServiceTest, a destroyed service restarts
                // itself while power reads 1.
                save(POWER, POWER_STATUS, isChecked);
                Intent service = new Intent(this, SensorService.class);
                if (isChecked) {
                    startService(service);
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    ComponentName admin = new ComponentName(this, ShakeLock.class);
                    // Once admin is active, switching power on again starts only the service.
                    if (!dpm.isAdminActive(admin)) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                        startActivity(intent);
                    }
                } else {
                    stopService(service);
                }
                break;
            }
            case R.id.sound:
                save(SOUND, SOUND_STATUS, isChecked);
                break;
            case R.id.vibrate:
                save(VIBRATE, VIBRATE_STATUS, isChecked);
                break;
        }
    }
}
