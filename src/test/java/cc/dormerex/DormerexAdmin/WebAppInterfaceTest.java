/*
 * Drives the JavaScript interface that MainActivity exposes as "android" against shadowed system
 * services. It covers toasts, the version number, the order sound and cookie removal. It also
 * covers weight with no balance, printing through a bound printer service, and camera and storage
 * permissions answered through RxPermissions' fragment. WeChat share and pay intents are read back
 * with the SDK's own fromBundle, and the Bluetooth LE scanner's choice becomes App.balance.
 * App.balance is static and outlives a test, so tests that depend on it set it to null first.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static cc.dormerex.DormerexAdmin.TestSupport.page;
import static cc.dormerex.DormerexAdmin.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.media.SoundPool;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import cc.dormerex.DormerexAdmin.activity.MainActivity;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothBalanceScannerActivity;
import cc.dormerex.DormerexAdmin.global.App;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import woyou.aidlservice.jiuiv5.PrinterService;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String png() {
        // An 8×8 opaque bitmap compressed losslessly to PNG and then base64-encoded, the form the
        // share and save calls take.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E88E5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void smallCalls() {
        WebAppInterface js = js(main(new Intent()));
        js.showToast("已接单");
        assertEquals("已接单", ShadowToast.getTextOfLatestToast());

        // Version 1 is also why UpdaterTest's server at version code 1 counts as up to date.
        assertEquals(1, js.appVersion());

        js.newOrderSound();
        // The sound is checked on the SoundPool held inside the interface's private speaker field.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(js, "speaker"), "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.order_notify));

        CookieManager.getInstance().setCookie(".marketapp.example", "token=abc");
        js.removeCookie("token");
        // Removal keeps the cookie's name and sets its value to two single quotes instead of
        // deleting it.
        assertEquals("token=''", CookieManager.getInstance().getCookie(".marketapp.example"));
    }

    @Test
    public void weightWithoutABalanceIsZero() {
        App.balance = null;
        MainActivity activity = main(new Intent());
        // The weight reaches the page asynchronously: the call returns true, and only after the
        // looper idles does the WebView load the getweightback call with 0.0.
        assertTrue(js(activity).BeginGetWeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getweightback('0.0')", page(activity).getLastLoadedUrl());
    }

    @Test
    public void printsOnTheSunmiPrinter() throws Exception {
        // The global setting and brand property describe a device with a built-in printer service,
        // and the bind intent is routed to the test's PrinterService.
        Settings.Global.putInt(app.getContentResolver(), "sunmi_printer", 1);
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        PrinterService printer = new PrinterService();
        Intent bind = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService"), printer);
        WebAppInterface js = js(main(new Intent()));
        // Idling delivers the service connection, so the printer is bound before print is called.
        shadowOf(Looper.getMainLooper()).idle();

        // Tracing the recorded calls: plain lines print left-aligned as text, and the QR tag
        // centres and prints its contents as a QR code. Every job then ends with a feed of 3 and a
        // cut.
        assertEquals("success", js.print("合计 5.00\n<QR>order-42</QR>\n"));
        // Printing runs off the calling thread, and CUT is the last call, so its arrival means the
        // job is done.
        waitFor(() -> printer.printed.contains("CUT"));
        assertEquals(Arrays.asList("ALIGN 0", "TEXT 合计 5.00\n", "ALIGN 1", "QR order-42", "FEED 3", "CUT"), printer.printed);

        // The fake printer keeps appending calls, so the list is cleared between jobs.
        printer.printed.clear();
        js.print("合计 6.00");
        waitFor(() -> printer.printed.contains("CUT"));
        // Without a QR tag the centre alignment still comes before the feed and cut, and text
        // without a trailing newline is sent as it is.
        assertEquals(Arrays.asList("ALIGN 0", "TEXT 合计 6.00", "ALIGN 1", "FEED 3", "CUT"), printer.printed);
    }

    /** Waits for the permission prompt, then answers it. */
    private static void answer(Activity activity, int result) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The prompt appears as an activity started for a result with the permission-request
        // action. The answer goes straight to RxPermissions' fragment, found by its tag.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ((RxPermissions.RequestFragment) activity.getFragmentManager().findFragmentByTag("RxPermissions"))
                .onRequestPermissionsResult(42, new String[0], new int[]{result});
    }

    @Test
    public void qrScanWithoutCameraPermissionShowsTheToast() throws Exception {
        MainActivity activity = main(new Intent());
        js(activity).scanQrString("onQr");
        answer(activity, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("条码扫描需要提供相机权限", ShadowToast.getTextOfLatestToast());
        // After the camera is denied, no scanner activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void savesTheImageToPicturesOnceStorageIsGranted() throws Exception {
        String image = png();
        MainActivity activity = main(new Intent());
        js(activity).saveImage(image);
        // The first request is denied and shows the failure toast. The second call asks again, and
        // this time the request is granted.
        answer(activity, PackageManager.PERMISSION_DENIED);
        waitFor(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
        js(activity).saveImage(image);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> "图片已保存到 Pictures 文件夹".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file exists, so the denied attempt wrote nothing.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Marketapp\\d{14}\\.png"));
        // The saved bytes equal the decoded input, so the image is written as given rather than
        // re-encoded.
        assertArrayEquals(Base64.decode(image, Base64.DEFAULT), Files.readAllBytes(saved[0].toPath()));
    }

    private int sharedScene() {
        // Share requests start from the application context, so they are read from the
        // application's shadow. They are then rebuilt into a SendMessageToWX.Req to read the
        // scene.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(share.getExtras());
        assertEquals(WXImageObject.class, req.message.mediaObject.getClass());
        return req.scene;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wechatShareAndPayReachWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // WeChat names the screen that takes payments in its meta-data.
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Installing a package with this name lets the SDK treat WeChat as present. The meta-data
        // names the activity that payments are sent to.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        WebAppInterface js = js(main(new Intent()));

        // This input is rejected with a toast and nothing is started.
        js.shareImageToSession("bm90IGFuIGltYWdl");
        assertEquals("图片格式有误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        js.shareImageToSession(png());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sharedScene());
        js.shareImageToTimeline(png());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sharedScene());

        // The JSON fields are copied into a PayReq, and the intent goes to the class named in the
        // installed package's meta-data.
        js.dormerexAdminWxPay("{\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}");
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.PayEntry", pay.getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(pay.getExtras());
        assertEquals("wx201410272009395522657a690389285100", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
    }

    private static Menu menu(Activity activity) {
        // The options menu is rebuilt on each call, so every lookup reflects the scanner's current
        // scanning state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void bluetoothScannerListsADeviceAndTheChosenOneBecomesTheBalance() {
        // BLE support and an enabled adapter let BluetoothSet open the scanner instead of stopping
        // early.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        App.balance = null;
        MainActivity activity = main(new Intent());
        assertTrue(js(activity).BluetoothSet());
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is started for a result with request code 400, and that intent is reused to
        // build it below.
        assertEquals(400, open.requestCode);

        ActivityController<BluetoothBalanceScannerActivity> scanner = Robolectric.buildActivity(BluetoothBalanceScannerActivity.class, open.intent).setup();
        ListView list = scanner.get().getListView();
        // Scanning starts during setup, so only the stop item shows at first.
        assertTrue(menu(scanner.get()).findItem(R.id.menu_stop).isVisible());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("电子秤");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        // The same device reported twice with different signal strengths still yields one row.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -41, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewName);
        assertEquals("电子秤", name.getText().toString());

        shadowOf(scanner.get()).clickMenuItem(R.id.menu_stop);
        assertFalse(menu(scanner.get()).findItem(R.id.menu_stop).isVisible());
        assertTrue(menu(scanner.get()).findItem(R.id.menu_scan).isVisible());
        shadowOf(scanner.get()).clickMenuItem(R.id.menu_scan);
        // Restarting a scan clears the list before new results arrive.
        assertEquals(0, list.getCount());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the row finishes the scanner with the device's name and address as result
        // extras.
        list.performItemClick(null, 0, 0);
        assertTrue(scanner.get().isFinishing());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals("电子秤", result.getStringExtra(BluetoothBalanceScannerActivity.EXTRAS_DEVICE_NAME));
        assertEquals("00:11:22:33:44:55", result.getStringExtra(BluetoothBalanceScannerActivity.EXTRAS_DEVICE_ADDRESS));

        // Handing the result back makes the chosen device App.balance and binds exactly one
        // service.
        shadowOf(activity).receiveResult(open.intent, shadowOf(scanner.get()).getResultCode(), result);
        assertNotNull(App.balance);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
