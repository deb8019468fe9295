// Stand-in for chihane's utils library (not served by any registry): short toasts.
package chihane.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class T {
    /** Shows the toast on the main thread, whichever thread calls. */
    public static void showShort(Context context, String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showShort(context, text));
        }
    }
}
