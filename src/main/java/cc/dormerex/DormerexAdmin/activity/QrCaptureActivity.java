package cc.dormerex.DormerexAdmin.activity;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

/**
 * The scanner that scanQrString opens. The launching intent's extras, the page's callback among
 * them, come back with the scanned text.
 */
public class QrCaptureActivity extends CaptureActivity {
}
