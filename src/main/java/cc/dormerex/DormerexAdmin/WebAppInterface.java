/*
 * Exposes native features to the page loaded in a WebView: each @JavascriptInterface method can be
 * called from JavaScript and either answers directly, starts another activity, or posts a result
 * back into the page. The shop scanner, balance pairing and QR scanner screens start with request
 * codes 300, 400 and 500, so their results return through the host activity's onActivityResult.
 * The ID card and licence capture screens start without a request code and report back as EventBus
 * events. Printing, sharing, saving, sound and payment go to device and utility classes. Besides
 * the activity, WebView and speaker given at construction, the debouncing flag is the only state
 * shared between calls.
 */
package cc.dormerex.DormerexAdmin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cc.dormerex.DormerexAdmin.activity.BusinessLicenseCaptureActivity;
import cc.dormerex.DormerexAdmin.activity.IdCardCaptureActivity;
import cc.dormerex.DormerexAdmin.activity.QrCaptureActivity;
import cc.dormerex.DormerexAdmin.device.Sunmi2Printer;
import cc.dormerex.DormerexAdmin.device.UsbPrinter;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothBalanceScannerActivity;
import cc.dormerex.DormerexAdmin.global.App;
import cc.dormerex.DormerexAdmin.util.Base64Deserializer;
import cc.dormerex.DormerexAdmin.util.Speaker;
import cc.dormerex.DormerexAdmin.util.Sunmi2Utils;
import cc.dormerex.DormerexAdmin.util.Updater;
import cc.dormerex.DormerexAdmin.wxapi.WxApiUtils;

import chihane.rxutils.ScheduleCompletable;
import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WebAppInterface {
    private Activity activity;
    /**
     * The page runs in this WebView, so results are delivered by loading javascript: URLs into it.
     */
    private WebView webView;
    private Speaker speaker;

    public WebAppInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Created once here so every newOrderSound call reuses the same instance.
        speaker = new Speaker(activity);
    }

    @JavascriptInterface
    public void checkUpdate() {
        Updater updater = new Updater(activity);
        updater.checkUpdate(true);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public boolean BeginGetShopScan() {
        // The true return only means the capture screen was launched; the scan result arrives
        // later under request code 300.
        Intent it = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(it, 300);
        return true;
    }

    @JavascriptInterface
    public boolean BeginGetWeight() {
        // Interface calls run off the UI thread while the WebView must be driven from it, so the
        // read and the callback are posted. With no balance connected the page receives 0.0, and a
        // reading of 12.5 is sent as getweightback('12.5').
        webView.post(() -> {
            float weight = App.balance == null ? 0 : App.balance.getWeight();
            webView.loadUrl("javascript:getweightback('" + weight + "')");
        });

        return true;
    }


    @JavascriptInterface
    public boolean BluetoothSet() {
        Intent intent = new Intent(activity, BluetoothBalanceScannerActivity.class);
        activity.startActivityForResult(intent, 400);
        return true;
    }

    @JavascriptInterface
    public void shareImageToSession(String encodedImage) {
        Bitmap bitmap = Base64Deserializer.decodeBitmap(encodedImage);
        // Null means the Base64 text could not be turned into an image, so a toast is shown
        // instead of sharing.
        if (bitmap == null) {
            T.showShort(activity, "图片格式有误");
        } else {
            WxApiUtils.shareToSession(bitmap);
        }
    }

    @JavascriptInterface
    public void shareImageToTimeline(String encodedImage) {
        Bitmap bitmap = Base64Deserializer.decodeBitmap(encodedImage);
        if (bitmap == null) {
            T.showShort(activity, "图片格式有误");
        } else {
            WxApiUtils.shareToTimeline(bitmap);
        }
    }

    @JavascriptInterface
    public void saveImage(String encodedImage) {
        // Make file
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // The timestamp only goes down to the second, so two saves in the same second get the same
        // name and the later one overwrites the earlier.
        String name = dateFormat.format(new Date());
        File file = new File(dir, String.format(Locale.getDefault(), "Marketapp%s.png", name));

        // Decoded on the calling thread, before permission is requested.
        byte[] data = Base64.decode(encodedImage, Base64.DEFAULT);

        // Request permission, then write file
        new RxPermissions(activity)
                .request("android.permission.WRITE_EXTERNAL_STORAGE")
                .flatMapCompletable(granted -> {
                    // A denial becomes a SecurityException so it reaches the same failure toast as
                    // a failed write.
                    if (granted) {
                        return writeToFile(file, data);
                    } else {
                        return Completable.error(new SecurityException("Permission denied"));
                    }
                })
                .compose(ScheduleCompletable.io2main())
                .subscribe(() -> T.showShort(activity, "图片已保存到 Pictures 文件夹"), throwable -> {
                    T.showShort(activity, "图片保存失败");
                    throwable.printStackTrace();
                });
    }

    /**
     * Nothing is written until subscription. Try-with-resources closes the stream before
     * completion is signalled, and an IOException thrown inside create reaches the subscriber's
     * error handler.
     */
    private Completable writeToFile(File file, byte[] data) {
        return Completable.create(e -> {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(data);
            }
            e.onComplete();
        });
    }

    @JavascriptInterface
    public String print(String content) {
        // A call that arrives while another print is still running returns "failure" without
        // printing; the flag clears only after the print path finishes.
        if (debouncing) {
            return "failure";
        }

        debouncing = true;

        // The built-in Sunmi printer is used when present; otherwise the USB printer is
        // initialised whenever it reports itself unavailable.
        if (Sunmi2Utils.hasPrinter(activity)) {
            Sunmi2Printer.instance().print(content);
        } else {
            if (!UsbPrinter.instance().isAvailable()) {
                UsbPrinter.instance().init(activity);
            }

            // A failed USB print only shows a toast, and the method still returns "success".
            if (!UsbPrinter.instance().print(content)) {
                T.showShort(activity, "打印失败，请检查打印机！");
            }
        }

        debouncing = false;

        return "success";
    }

    /**
     * The permission request is scheduled onto the main thread because this method runs on the
     * JavaScript bridge thread. The page's callback name travels to QrCaptureActivity as an extra,
     * and that screen starts only if camera permission is granted.
     */
    @JavascriptInterface
    public void scanQrString(String callback) {
        // Check permission
        AndroidSchedulers.mainThread().scheduleDirect(() -> new RxPermissions(activity)
                .request("android.permission.CAMERA")
                .subscribe(granted -> {
                    if (granted) {
                        Intent intent = new Intent(activity, QrCaptureActivity.class);
                        intent.putExtra("callback", callback);
                        activity.startActivityForResult(intent, 500);
                    } else {
                        T.showShort(activity, "条码扫描需要提供相机权限");
                    }
                }));
    }

    @JavascriptInterface
    public void newOrderSound() {
        speaker.newOrder();
    }

    @JavascriptInterface
    public void captureIdCard() {
        // The result comes back as an OnIdCardCapturedEvent, not through onActivityResult.
        activity.startActivity(new Intent(activity, IdCardCaptureActivity.class));
    }

    @JavascriptInterface
    public void captureBusinessLicense() {
        // The result comes back as an OnBusinessLicenseCapturedEvent carrying the uploaded image
        // URL.
        activity.startActivity(new Intent(activity, BusinessLicenseCaptureActivity.class));
    }

    @JavascriptInterface
    public void dormerexAdminWxPay(String data) {
        // The page's payment data string goes unchanged to WxApiUtils.pay.
        WxApiUtils.pay(data);
    }

    @JavascriptInterface
    public int appVersion() {
        return chihane.utils.App.versionCode(activity);
    }

    @JavascriptInterface
    public void removeCookie(String name) {
        // API 22 and later persist the change with flush; older versions need a CookieSyncManager
        // started around the write and synced afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The cookie is overwritten rather than removed: for the .marketapp.example domain,
            // name "session" becomes session=''.
            CookieManager.getInstance().setCookie(".marketapp.example", name + "=''");
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.startSync();

            CookieManager.getInstance().setCookie(".marketapp.example", name + "=''");

            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /**
     * Read and written only by print.
     */
    private boolean debouncing = false;
}
