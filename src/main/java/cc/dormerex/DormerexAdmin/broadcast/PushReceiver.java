/*
 * Handles two push broadcasts. A received custom message is stored in preferences as a URL. An
 * opened notification calls ActivityCollector.finishAll(), then starts MainActivity with that URL
 * and removes it, so each stored URL is delivered once.
 */
package cc.dormerex.DormerexAdmin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.dormerex.DormerexAdmin.activity.MainActivity;
import cc.dormerex.DormerexAdmin.global.ActivityCollector;

import chihane.utils.Prefs;

public class PushReceiver extends BroadcastReceiver {

    private static final String PREFS_KEY_URL="PREFS_KEY_URL";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {

            String url = intent.getExtras().getString("cn.jpush.android.MESSAGE");

            if (url != null) {
                Prefs.put(context,PREFS_KEY_URL,url);
            }

        }  else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {

            ActivityCollector.finishAll();

            Intent mainIntent = new Intent(context,MainActivity.class);
            // Needed because the receiver's context is not an Activity and cannot start one in an
            // existing task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passes an empty string when no message arrived since the last open.
            mainIntent.putExtra("EXTRA_KEY_URL", (String)Prefs.get(context,PREFS_KEY_URL,""));
            mainIntent.putExtra("EXTRA_KEY_FROM", 1);
            context.startActivity(mainIntent);
            Prefs.remove(context,PREFS_KEY_URL);

        }
    }
}
