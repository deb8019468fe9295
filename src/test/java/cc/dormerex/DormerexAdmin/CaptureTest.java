/*
 * Checks the ID-card and business-licence capture screens together with the upload behind them. A
 * page call opens a screen; openedScreen builds it and fires surfaceChanged on its preview so the
 * camera starts, and clicks on the next button take the photos. pageCall waits for the page
 * function, then checks that each quoted argument is a file URL on the local ApiServer that
 * answers 200. The failure test stops that server, then makes a second server the upload host, and
 * expects the failure toast each time with the screen left open.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static cc.dormerex.DormerexAdmin.TestSupport.page;
import static cc.dormerex.DormerexAdmin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import apiserver.ApiServer;
import cc.dormerex.DormerexAdmin.activity.MainActivity;
import cc.dormerex.DormerexAdmin.util.SimpleRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** ID-card and business-licence photos, uploaded to the stand-in server and handed to the page. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * A field because the failure test replaces it; tearDown stops whichever server is current.
     */
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The permission is granted before any screen is built, so the capture screens can open
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        server = TestSupport.server(1, 0);
        main = main(new Intent());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen the page asked for, once its surface is ready and the camera runs. */
    private Activity openedScreen() throws Exception {
        // The screen class is read from the intent the page started, so one helper serves both
        // capture screens.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Callbacks are copied to an array first, so a callback that registers or removes others
        // does not disturb the loop; 800×600 is the surface size reported.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceChanged(holder, 0, 800, 600);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private String[] pageCall(String function) throws Exception {
        // Uploads finish off the main thread, so the page call is polled for, not expected at
        // once.
        waitFor(() -> page(main).getLastLoadedUrl().startsWith("javascript:" + function));
        // Each quoted argument is one URL, and each must lie under the server's /files/ path and
        // be fetchable.
        Matcher args = Pattern.compile("'([^']*)'").matcher(page(main).getLastLoadedUrl());
        List<String> urls = new ArrayList<>();
        while (args.find()) {
            assertTrue(args.group(1).startsWith(server.base() + "/files/"));
            assertEquals(200, SimpleRequest.get(args.group(1)).code());
            urls.add(args.group(1));
        }
        return urls.toArray(new String[0]);
    }

    @Test
    public void idCardFrontAndBackAreUploadedAndHandedToThePage() throws Exception {
        js(main).captureIdCard();
        Activity screen = openedScreen();
        View next = screen.findViewById(R.id.textViewNext);
        // The first click takes the front photo and switches the layout to the back; the second
        // takes the back.
        next.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutFront).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBack).getVisibility());
        next.performClick();

        String[] urls = pageCall("getidcardback(");
        assertEquals(2, urls.length);
        // Front and back must be stored as two distinct files.
        assertNotEquals(urls[0], urls[1]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void businessLicenceIsUploadedAndHandedToThePage() throws Exception {
        js(main).captureBusinessLicense();
        Activity screen = openedScreen();
        screen.findViewById(R.id.textViewNext).performClick();

        assertEquals(1, pageCall("getbusinesslicenseback(").length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedTokenOrUploadShowsTheFailure() throws Exception {
        js(main).captureBusinessLicense();
        Activity screen = openedScreen();
        View next = screen.findViewById(R.id.textViewNext);

        // With the server stopped the token cannot be fetched, so the first attempt fails before
        // any upload.
        server.stop();
        next.performClick();
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));

        // An upload host that didn't issue the token refuses the file.
        server = TestSupport.server(1, 0);
        // The second server issued no token, and the system property points uploads at it, so the
        // file is refused.
        ApiServer stranger = new ApiServer(0, 1, "1.0", 0).start();
        System.setProperty("qiniu.upload", stranger.base());
        try {
            next.performClick();
            // The start-of-upload toast shows first; the failure toast replaces it later.
            assertEquals("照片拍摄完成，开始上传……", ShadowToast.getTextOfLatestToast());
            waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the upload host to the current server, even when an assertion fails.
            System.setProperty("qiniu.upload", server.base());
            stranger.stop();
        }
        // After both failures the screen is still open.
        assertFalse(screen.isFinishing());
    }
}
