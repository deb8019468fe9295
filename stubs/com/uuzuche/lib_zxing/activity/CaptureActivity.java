// Stand-in for lib_zxing's scanner screen (not served by any registry): camera preview frames are
// decoded with zxing core; the first code found is returned as RESULT_OK, with the launching
// intent's extras kept, under RESULT_STRING.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity implements Camera.PreviewCallback {
    public static final String RESULT_STRING = "result_string";

    private Camera camera;
    private Camera.Size previewSize;

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.setPreviewCallback(null);
        camera.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, getIntent().putExtra(RESULT_STRING, text));
            finish();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        }
    }
}
