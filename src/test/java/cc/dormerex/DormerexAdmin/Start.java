/*
 * Launches the app through Robolectric the way a user would and prints what appears, against an
 * ApiServer listening on the port of the dormerex.api system property. launch() builds
 * IntroActivity. If that activity has no pager, launch() reports the activity it moved on to.
 * Otherwise it walks the intro pages, prints each page's colour and button, clicks the last
 * visible button and returns the intent that click started. show() prints the URL the MainActivity
 * WebView loaded and waits for an update dialog. The launch runs a second time after MainActivity
 * has been shown, so both outputs can be compared.
 */
package cc.dormerex.DormerexAdmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import apiserver.ApiServer;
import cc.dormerex.DormerexAdmin.activity.IntroActivity;
import cc.dormerex.DormerexAdmin.activity.MainActivity;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does (App, then the launcher IntroActivity) against the stand-in API
 * server, twice, and prints what shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Following TestSupport.server, the server offers version code 2, named "1.1", at level 1.
        ApiServer server = new ApiServer(URI.create(System.getProperty("dormerex.api")).getPort(), 2, "1.1", 1).start();
        System.out.println("API server (stand-in) on " + server.base());
        try {
            System.out.println("== first launch");
            Intent next = launch();
            System.out.println("== tapping the button, then: " + next.getComponent().getShortClassName());
            show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
            System.out.println("== second launch");
            launch();
        } finally {
            // Stopping in finally frees the fixed port even when a step throws, so the next run
            // can bind it again.
            server.stop();
        }
    }

    private Intent launch() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager);
        // A missing pager means IntroActivity skipped its pages and started another activity at
        // once, which is read from the shadow.
        if (pager == null) {
            Intent next = shadowOf(intro).getNextStartedActivity();
            System.out.println("IntroActivity finished at once: " + intro.isFinishing() + ", started "
                    + next.getComponent().getShortClassName());
            show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
            return next;
        }
        Button button = null;
        // The adapter keeps its page views in a private field named "views". The loop visits pages
        // 1 to size-2, so the first and last pages are never printed or clicked.
        List<View> pages = ReflectionHelpers.getField(pager.getAdapter(), "views");
        for (int page = 1; page < pages.size() - 1; page++) {
            pager.setCurrentItem(page, false);
            View view = pages.get(page);
            // The background must be a BitmapDrawable or the cast throws. Masking with 0xFFFFFF
            // drops the alpha byte, so for example a pixel 0xFF1E88E5 prints as #1E88E5.
            int colour = ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
            Button pageButton = view.findViewById(R.id.buttonNext);
            System.out.printf("IntroActivity page %d: colour #%06X%s%n", page, colour & 0xFFFFFF,
                    pageButton.getVisibility() == View.VISIBLE ? ", button \"" + pageButton.getText() + "\"" : "");
            // The last visible button wins. If no visited page shows one, button stays null and
            // the click below throws.
            if (pageButton.getVisibility() == View.VISIBLE) {
                button = pageButton;
            }
        }
        button.performClick();
        return shadowOf(intro).getNextStartedActivity();
    }

    private void show(Activity main) throws Exception {
        // Assumes the WebView is the first child of the content view, the same lookup
        // TestSupport.page uses.
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(main.getClass().getSimpleName() + ": WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        // The automatic update check answers from the server on a background thread.
        Dialog before = ShadowDialog.getLatestDialog();
        // Polls for up to 100 × 50 ms = 5 s. It compares by identity with the dialog captured
        // before, and idles the main looper each round so a dialog posted from the background
        // check gets shown.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no new dialog appeared in time, nothing is printed.
        if (dialog != before) {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Update dialog: " + title.getText() + " / " + message.getText());
            dialog.dismiss();
        }
    }
}
