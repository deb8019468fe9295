/*
 * Photographs both sides of an ID card in turn on a live camera preview, uploads the two images
 * and returns both URLs through EventBus. onStart waits for the preview surface, requests camera
 * permission and opens the camera; onStop releases it. The front and back fields hold the captured
 * JPEG bytes and decide which guide layout is visible. Once both are set, one upload token is
 * fetched and both images are uploaded with it. Success posts OnIdCardCapturedEvent and closes the
 * screen.
 */
package cc.dormerex.DormerexAdmin.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cc.dormerex.DormerexAdmin.R;
import cc.dormerex.DormerexAdmin.util.QiniuUploader;

import chihane.rxutils.ScheduleObservable;
import chihane.utils.T;

import cn.jpush.android.api.InstrumentedActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class IdCardCaptureActivity extends InstrumentedActivity {

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * The front guide is visible until the front image is captured, then the back guide takes its
     * place.
     */
    private View layoutFront;
    private View layoutBack;

    /**
     * Null means that side has not been captured yet.
     */
    private byte[] front;
    private byte[] back;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_id_card_capture);

        layoutFront = findViewById(R.id.layoutFront);
        layoutBack = findViewById(R.id.layoutBack);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();

        surfaceView.setOnClickListener(v -> {
            if (camera != null) {
                camera.autoFocus(null);
            }
        });

        // The first capture fills front, and the second fills back and starts the upload. Later
        // captures are dropped but still restart the preview; after a failed upload the next one
        // retakes the back.
        findViewById(R.id.textViewNext).setOnClickListener(v -> takePicture(camera).subscribe(datum -> {
            if (front == null) {
                front = datum;
            } else if (back == null) {
                back = datum;
                startUpload();
            }
            updateUiVisibility();
        }, throwable -> {
            throwable.printStackTrace();
            T.showShort(this, "拍照失败");
        }, () -> camera.startPreview()));
    }

    private void startUpload() {
        T.showShort(this, "照片拍摄完成，开始上传……");

        // Both uploads share the one token, and zip pairs their URLs as (front, back) only after
        // both succeed, so a failure of either fails the whole upload.
        QiniuUploader.token()
                .flatMap(token -> Observable.zip(
                        QiniuUploader.upload(front, token),
                        QiniuUploader.upload(back, token),
                        Pair::new
                ))
                .compose(ScheduleObservable.io2main())
                .subscribe(this::sendResult, throwable -> {
                    // Only back is cleared, so the next capture retakes the back side and restarts
                    // the upload while the front image is kept.
                    back = null;
                    T.showShort(this, "上传失败");
                    throwable.printStackTrace();
                });

    }

    /**
     * first is the front URL and second the back URL, in the order paired in startUpload.
     */
    private void sendResult(Pair<String, String> result) {
        OnIdCardCapturedEvent event = new OnIdCardCapturedEvent();
        event.front = result.first;
        event.back = result.second;
        EventBus.getDefault().post(event);

        finish();
    }

    /**
     * Depends only on front, so after a failed upload the back guide stays visible, which matches
     * the retake of the back.
     */
    private void updateUiVisibility() {
        layoutFront.setVisibility(front == null ? View.VISIBLE : View.GONE);
        layoutBack.setVisibility(front == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeated on every onStart because onStop releases the camera; a denial or a failure to
        // open shows a toast and closes the screen.
        initSurfaceView()
                .doOnNext(surfaceHolder -> this.surfaceHolder = surfaceHolder)
                .flatMap(surfaceHolder -> new RxPermissions(this).request("android.permission.CAMERA"))
                .flatMapCompletable(granted -> {
                    if (granted) {
                        return Completable.complete();
                    } else {
                        return Completable.error(new Exception("Camera permission denied"));
                    }
                })
                .subscribe(this::initCamera, throwable -> {
                    throwable.printStackTrace();

                    T.showShort(this, "相机初始化失败");
                    finish();
                });
    }

    @Override
    public void onStop() {
        super.onStop();

        cleanup();
    }

    private Observable<SurfaceHolder> initSurfaceView() {
        // Emits once: the callback removes itself on the first surfaceChanged, once the surface
        // has a size; surfaceCreated alone is ignored.
        return Observable.create(e -> surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                holder.removeCallback(this);
                e.onNext(holder);
                e.onComplete();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        }));
    }

    private void initCamera() throws IOException {
        // Camera.open() opens the first back-facing camera and returns null if there is none.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();

        // Set focus mode
        // setParameters refuses a mode that the camera doesn't support.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Set picture size
        final int PICTURE_WIDTH = 800;
        Pair<Integer, Integer> pictureSize = findClosestPictureSize(parameters, PICTURE_WIDTH);
        parameters.setPictureSize(pictureSize.first, pictureSize.second);

        // Set parameters
        camera.setParameters(parameters);

        // No display orientation is set here, so the preview keeps the camera's default
        // orientation.
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
    }

    /**
     * Keeps the current size unless a supported width is strictly closer to the target. With
     * target 800, current width 1600 and supported widths 720 then 960, 720 is 80 away and wins,
     * while 960 at 160 does not, so the result is 720 with its own height.
     */
    private Pair<Integer, Integer> findClosestPictureSize(Camera.Parameters parameters, final int PICTURE_WIDTH) {
        Camera.Size size = parameters.getPictureSize();
        int pictureWidth = size.width;
        int pictureHeight = size.height;
        for (Camera.Size pictureSize : parameters.getSupportedPictureSizes()) {
            if (Math.abs(pictureSize.width - PICTURE_WIDTH) < Math.abs(pictureWidth - PICTURE_WIDTH)) {
                pictureWidth = pictureSize.width;
                pictureHeight = pictureSize.height;
            }
        }
        return new Pair<>(pictureWidth, pictureHeight);
    }

    private Observable<byte[]> takePicture(Camera camera) {
        // Emits the JPEG bytes once, then completes, which restarts the preview in the click
        // handler.
        return Observable.create(e -> camera.takePicture(null, null, (data, camera1) -> {
            e.onNext(data);
            e.onComplete();
        }));
    }

    private void cleanup() {
        if (camera != null) {
            // Nulling the field stops the focus click from touching a released camera.
            camera.release();
            camera = null;
        }
    }

    /**
     * Both fields are upload URLs, filled by sendResult before posting.
     */
    public static class OnIdCardCapturedEvent {
        public String front;
        public String back;
    }
}
