/*
 * Shows the admin web page in a WebView and lets it reach native features through a JavaScript
 * interface named "android". Screens the page opens for a result report back through
 * onActivityResult, keyed by request code (300 shop scan, 400 balance address, 500 QR scan with a
 * page-chosen callback). Capture screens report back through EventBus events. Both routes end in
 * callPage, which runs a JavaScript function in the page. onCreate registers with
 * ActivityCollector and EventBus and may bind the printer service; onDestroy undoes each of these,
 * and the static sunmi2Printer is replaced whenever the binding changes.
 */
package cc.dormerex.DormerexAdmin.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.dormerex.DormerexAdmin.WebAppInterface;
import cc.dormerex.DormerexAdmin.device.Sunmi2Printer;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothBalanceScannerActivity;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothServiceBalance;
import cc.dormerex.DormerexAdmin.global.ActivityCollector;
import cc.dormerex.DormerexAdmin.global.App;
import cc.dormerex.DormerexAdmin.util.Sunmi2Utils;
import cc.dormerex.DormerexAdmin.util.Updater;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The admin site in a WebView, with WebAppInterface as the page's "android" object. A push's
 * EXTRA_KEY_URL is loaded instead of the home page. Results of the screens the page opens, and the
 * capture screens' events, are handed to the page's JavaScript functions.
 */
public class MainActivity extends Activity {
    /**
     * Loaded when the launching intent has no "EXTRA_KEY_URL" or an empty one.
     */
    public static final String HOME_URL = "https://admin.marketapp.example/";

    /**
     * Has no service until the Sunmi printer service is bound.
     */
    public static Sunmi2Printer sunmi2Printer;

    private WebView webView;
    /**
     * True only when bindService accepted the binding, so onDestroy unbinds only then; unbinding a
     * connection that was never bound throws IllegalArgumentException.
     */
    private boolean printerBound;

    /**
     * Each callback replaces the static sunmi2Printer instead of changing it, so code holding the
     * field sees a printer for the current binding.
     */
    private final ServiceConnection printerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sunmi2Printer = new Sunmi2Printer(MainActivity.this, IWoyouService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, a printer without a service takes the bound one's place, so the
            // field is never left null.
            sunmi2Printer = new Sunmi2Printer(MainActivity.this, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);
        // JavaScript and the bridge are set up before the first loadUrl so the first page already
        // finds the "android" object; a plain WebViewClient keeps link navigation inside this
        // WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "android");

        String url = getIntent().getStringExtra("EXTRA_KEY_URL");
        // isEmpty treats null and "" alike, so a missing extra and an empty one both load
        // HOME_URL.
        webView.loadUrl(TextUtils.isEmpty(url) ? HOME_URL : url);

        ActivityCollector.addActivity(this);
        // Registration lets the @Subscribe methods below receive capture events; it must be
        // matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);

        // Set before any binding so the field never keeps a printer from an earlier activity, and
        // stays service-less on devices that are not bound.
        sunmi2Printer = new Sunmi2Printer(this, null);
        if (Sunmi2Utils.isSunmi(this)) {
            Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService");
            intent.setPackage("woyou.aidlservice.jiuiv5");
            // The intent names its package because the platform rejects implicit service intents;
            // BIND_AUTO_CREATE starts the service if needed.
            printerBound = bindService(intent, printerConnection, BIND_AUTO_CREATE);
        }

        new Updater(this).checkUpdate(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or one with no data leaves the page untouched, for example
        // RESULT_CANCELED with null data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 300:
                callPage("getshopscanback", data.getStringExtra(CaptureActivity.RESULT_STRING));
                break;
            // Any earlier balance is disconnected first, so App.balance holds a single connection,
            // to the address just chosen.
            case 400:
                if (App.balance != null) {
                    App.balance.disconnect();
                }
                App.balance = new BluetoothServiceBalance();
                App.balance.init(getApplicationContext(),
                        data.getStringExtra(BluetoothBalanceScannerActivity.EXTRAS_DEVICE_ADDRESS));
                App.balance.connect();
                break;
            // The callback name travels in the scanner's launch extras and comes back with the
            // result; scanQrString("onQr") scanning ORDER-1001 gives
            // javascript:onQr('ORDER-1001').
            case 500:
                callPage(data.getStringExtra("callback"), data.getStringExtra(CaptureActivity.RESULT_STRING));
                break;
        }
    }

    /**
     * MAIN delivery keeps the WebView call on the UI thread, whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIdCardCaptured(IdCardCaptureActivity.OnIdCardCapturedEvent event) {
        callPage("getidcardback", event.front, event.back);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusinessLicenseCaptured(BusinessLicenseCaptureActivity.OnBusinessLicenseCapturedEvent event) {
        callPage("getbusinesslicenseback", event.url);
    }

    /**
     * Calls function('arg1','arg2',...) in the page.
     */
    private void callPage(String function, String... args) {
        // Every argument is wrapped in single quotes: ("getidcardback", "a", "b") gives
        // javascript:getidcardback('a','b').
        webView.loadUrl("javascript:" + function + "('" + TextUtils.join("','", args) + "')");
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the activity only when there is none left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (printerBound) {
            unbindService(printerConnection);
        }
        EventBus.getDefault().unregister(this);
        ActivityCollector.removeActivity(this);
        // The WebView is destroyed before super.onDestroy, after the bridge's EventBus and
        // collector entries are gone.
        webView.destroy();
        super.onDestroy();
    }
}
