/*
 * Drives MainActivity under Robolectric through its page bridge. It checks the URL loaded at
 * start, the shop-scan and QR-scan results reaching the page as JavaScript calls, and push
 * broadcasts reopening the activity on a pushed URL. The QR test runs the real scanner on preview
 * frames it builds: a blank one first, then one holding a QR code drawn by frame.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static cc.dormerex.DormerexAdmin.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import cc.dormerex.DormerexAdmin.activity.MainActivity;
import cc.dormerex.DormerexAdmin.activity.QrCaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsTheHomePageOrThePushedUrl() {
        assertEquals(MainActivity.HOME_URL, page(main(new Intent())).getLastLoadedUrl());
        // An empty extra counts as absent: both load HOME_URL.
        assertEquals(MainActivity.HOME_URL, page(main(new Intent().putExtra("EXTRA_KEY_URL", ""))).getLastLoadedUrl());
        String pushed = "https://admin.marketapp.example/order/42";
        assertEquals(pushed, page(main(new Intent().putExtra("EXTRA_KEY_URL", pushed))).getLastLoadedUrl());
    }

    @Test
    public void shopScanResultReachesThePage() {
        MainActivity activity = main(new Intent());
        // BeginGetShopScan reports true and opens the library's CaptureActivity with request code
        // 300.
        assertTrue(js(activity).BeginGetShopScan());
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(300, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(CaptureActivity.RESULT_STRING, "6901234567892"));
        assertEquals("javascript:getshopscanback('6901234567892')", page(activity).getLastLoadedUrl());

        // A cancelled scan tells the page nothing.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:getshopscanback('6901234567892')", page(activity).getLastLoadedUrl());
    }

    @Test
    public void scannedQrCodeGoesToThePagesCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scanner opens the camera only with this permission granted.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        MainActivity activity = main(new Intent());
        js(activity).scanQrString("onQr");
        // Runs the main-thread work the call posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(500, scan.requestCode);

        ActivityController<QrCaptureActivity> scanner = Robolectric.buildActivity(QrCaptureActivity.class, scan.intent).setup();
        // The scanner's camera is read by reflection, to take its preview size and drive its
        // preview callback.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame holds no code, so the scanner stays open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue(!scanner.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("ORDER-1001", size.width, size.height));
        assertTrue(scanner.get().isFinishing());

        Intent result = shadowOf(scanner.get()).getResultIntent();
        // The scanner's own result code and intent are handed back, carrying the "onQr" callback
        // from the launch extras.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner.get()).getResultCode(), result);
        assertEquals("javascript:onQr('ORDER-1001')", page(activity).getLastLoadedUrl());
    }

    /** A camera preview frame (NV21) showing the text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn height×height so it fits the frame's height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 holds a full-size luminance plane followed by chroma at half that size, so a
        // 640×480 frame takes 640·480·3/2 = 460800 bytes; the chroma bytes stay 0.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules get luminance 0 and light ones 255; columns at or beyond height lie
                // outside the matrix and are left white.
                frame[y * width + x] = (byte) (x < height && matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void pushedMessageIsKeptThenOpenedInANewMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity open = main(new Intent());
        String url = "https://admin.marketapp.example/order/7";
        // The received message's URL is kept until a notification is opened.
        push(app, new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", url));

        // Opening a notification finishes the open activities and starts a new MainActivity
        // carrying the kept URL.
        push(app, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        assertTrue(open.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("EXTRA_KEY_URL"));

        // The URL is used once: the next notification opens the home page.
        push(app, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        assertEquals("", shadowOf(app).getNextStartedActivity().getStringExtra("EXTRA_KEY_URL"));
    }

    /** The push SDK's broadcast, within the app. */
    private static void push(Application app, Intent intent) {
        // setPackage keeps the broadcast within the app's own receivers, and idling the main
        // looper delivers it before the caller checks.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
