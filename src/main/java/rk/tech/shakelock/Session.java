/*
 * Keeps one first-launch flag in a private SharedPreferences file. isFirstTimeLaunch returns true
 * until a value is stored, and setFirstTimeLaunch commits the new value synchronously through an
 * editor created once in the constructor.
 */
package rk.tech.shakelock;

import android.content.Context;
import android.content.SharedPreferences;

class Session {

    private static final String PREF_NAME = "snow-intro-slider";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    private SharedPreferences pref;
    private Context _context;
    private SharedPreferences.Editor editor;

    Session(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
