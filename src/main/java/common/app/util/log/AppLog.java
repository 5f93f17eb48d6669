package common.app.util.log;

import android.util.Log;

/**
 * The app's debug logging helper.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
