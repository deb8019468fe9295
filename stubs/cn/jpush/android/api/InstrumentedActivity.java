// Plain stand-in for the JPush SDK's activity base (not served by any registry).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
