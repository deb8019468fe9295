// Plain stand-in for the JPush SDK (a push service, not served by any registry). It connects to
// nothing; pushed messages reach the app as the SDK's broadcasts, which PushReceiver handles.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d("JPush", "push stand-in initialised for " + context.getPackageName());
        }
    }
}
