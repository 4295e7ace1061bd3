/*
 * Starts SensorService after the device finishes booting, or when the service broadcasts
 * "NeverKill" from onDestroy. In both cases it does so only when the stored power setting equals
 * 1.
 */
package rk.tech.shakelock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {

    SharedPreferences spPower;

    @Override
    public void onReceive(Context context, Intent intent) {

        spPower = context.getSharedPreferences(MainActivity.POWER, Context.MODE_PRIVATE);
        // A missing value reads as 0, so nothing starts until 1 has been stored.
        int power = spPower.getInt(MainActivity.POWER_STATUS, 0);

        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if(power == 1){
                Intent pushIntent = new Intent(context, SensorService.class);
                context.startService(pushIntent);
            }
        }


        // equalsIgnoreCase also matches this action written in other letter cases.
        if (intent != null && "NeverKill".equalsIgnoreCase(intent.getAction())) {
            if(power == 1){
                Intent pushIntent = new Intent(context, SensorService.class);
                context.startService(pushIntent);
            }
        }

    }
}
