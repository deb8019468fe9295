package cc.dormerex.DormerexAdmin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import apiserver.ApiServer;
import cc.dormerex.DormerexAdmin.activity.MainActivity;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Shared steps: the stand-in server on the configured port, MainActivity's page, waiting. */
final class TestSupport {

    /** The API server at dormerex.api, offering version verCode ("1.<verCode - 1>") at that level. */
    static ApiServer server(long verCode, int level) throws IOException {
        int port = URI.create(System.getProperty("dormerex.api")).getPort();
        return new ApiServer(port, verCode, "1." + (verCode - 1), level).start();
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView page(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    static WebAppInterface js(MainActivity activity) {
        return (WebAppInterface) page(activity).getJavascriptInterface("android");
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
