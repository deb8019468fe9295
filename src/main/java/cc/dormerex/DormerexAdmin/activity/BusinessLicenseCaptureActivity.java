/*
 * Shows a live camera preview for photographing a business licence, uploads the shot and hands its
 * URL back through EventBus. onStart waits for the preview surface to get a size, requests camera
 * permission and only then opens the camera; onStop releases it. Tapping the preview triggers
 * autofocus. Tapping Next takes a JPEG, uploads the bytes with a freshly fetched token and
 * restarts the preview. A successful upload posts OnBusinessLicenseCapturedEvent with the URL and
 * closes the screen.
 */
package cc.dormerex.DormerexAdmin.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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

public class BusinessLicenseCaptureActivity extends InstrumentedActivity {

    /**
     * Null until initCamera runs and again after cleanup; the focus click checks for this.
     */
    private Camera camera;
    /**
     * First taken from the SurfaceView in onCreate, then replaced by the holder that
     * initSurfaceView emits.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_license_capture);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();

        surfaceView.setOnClickListener(v -> {
            if (camera != null) {
                camera.autoFocus(null);
            }
        });

        // The upload starts in onNext, before onComplete restarts the preview that
        // Camera.takePicture stops.
        findViewById(R.id.textViewNext).setOnClickListener(v ->
                takePicture(camera)
                        .subscribe(
                                this::upload,
                                throwable -> {
                                    throwable.printStackTrace();
                                    T.showShort(this, "拍照失败");
                                },
                                () -> camera.startPreview()
                        )
        );
    }

    private void upload(byte[] data) {
        T.showShort(this, "照片拍摄完成，开始上传……");
        // The upload is chained after the token request, so it always uses the token just fetched;
        // on failure the screen stays open for another picture.
        QiniuUploader.token()
                .flatMap(token -> QiniuUploader.upload(data, token))
                .compose(ScheduleObservable.io2main())
                .subscribe(url -> {
                    EventBus.getDefault().post(new OnBusinessLicenseCapturedEvent(url));
                    finish();
                }, throwable -> {
                    T.showShort(this, "上传失败");
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart because onStop releases the camera. A denied permission or any
        // error while opening the camera shows a toast and closes the screen.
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
        // Emits once: the callback removes itself on the first surfaceChanged, when the surface
        // has a size and can host the preview; surfaceCreated alone is ignored.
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
        // Camera.open() opens the first back-facing camera and returns null on a device without
        // one.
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

        // Rotate preview
        camera.setDisplayOrientation(90);

        // setDisplayOrientation(90) turns only the preview, not the JPEG bytes given to the
        // picture callback; the surface already exists because onStart waits for initSurfaceView.
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
    }

    /**
     * Starts from the camera's current size and switches only when a supported width is strictly
     * closer to the target; ties keep the earlier size, and the height simply follows the chosen
     * width. With target 800, current width 1280 and supported widths 640, 1024, 1280 in that
     * order, 640 is 160 away and beats 480, while 1024 at 224 does not, so the result is 640.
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
        // Only the JPEG callback is passed; it emits the image bytes once and completes.
        return Observable.create(e -> camera.takePicture(null, null, (data, camera1) -> {
            e.onNext(data);
            e.onComplete();
        }));
    }

    private void cleanup() {
        if (camera != null) {
            // Nulling the field keeps the focus click away from a released camera.
            camera.release();
            camera = null;
        }
    }

    /**
     * Posted on the default EventBus once the upload succeeds.
     */
    public static class OnBusinessLicenseCapturedEvent {
        public final String url;

        public OnBusinessLicenseCapturedEvent(String url) {
            this.url = url;
        }
    }
}
