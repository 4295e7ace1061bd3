package rk.tech.shakelock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that SensorService locks the screen through (force-lock policy, see
 * res/xml/device_admin.xml).
 */
public class ShakeLock extends DeviceAdminReceiver {
}
