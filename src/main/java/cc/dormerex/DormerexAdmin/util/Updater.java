/*
 * Checks the server for a newer app build, prompts the user according to its urgency, then
 * downloads the APK through DownloadManager and opens the installer. checkUpdate posts the
 * installed version code on an IO thread. Back on the main thread it applies the
 * manual-versus-automatic rule and the ignore rule before calling promptNewVersion. The download
 * button calls update, whose stream enqueues the file and waits for DownloadBroadcastReceiver to
 * report completion; installApk then opens the result. checkUpdate must be called on the main
 * thread, with a Context that can show dialogs.
 */
package cc.dormerex.DormerexAdmin.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import chihane.utils.App;
import chihane.utils.Prefs;
import chihane.utils.T;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Updater {

    /**
     * Holds the highest version code the user chose to ignore; SUGGESTED versions at or below it
     * are skipped.
     */
    private static final String PREFS_KEY_IGNORE_UNTIL = "PREFS_KEY_IGNORE_UNTIL";

    private static String URL = System.getProperty("dormerex.api", "https://api.example") + "/madmin/checkupdate";

    /**
     * Urgency taken from the server's level field. It decides both whether a check prompts at all
     * and which buttons the dialog offers.
     */
    public enum Emergency {
        NORMAL,
        SUGGESTED,
        FORCED;

        /**
         * Unknown levels such as 5 or -1 fall back to NORMAL, the same as a missing level in
         * checkNewVersion.
         */
        public static Emergency ofLevel(int level) {
            switch (level) {
                case 0:
                    return NORMAL;
                case 1:
                    return SUGGESTED;
                case 2:
                    return FORCED;
            }
            return NORMAL;
        }
    }

    /**
     * When the server returns an empty body, the fields keep their defaults (versionCode 0, null
     * emergency), and isNewer rejects versionCode 0.
     */
    public static class Version {
        public long versionCode;
        public String versionName;
        public String summary;
        public String url;
        public Emergency emergency;
    }

    private final Context context;
    /**
     * The app's external downloads directory, which can be null when external storage is
     * unavailable.
     */
    private final File downloadDir;

    public Updater(Context context) {
        this.context = context;
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    // 检查升级，主线程使用
    public void checkUpdate(boolean manual) {
        // Results are observed on the main thread, so toasts and the dialog run on the UI thread.
        checkNewVersion(App.versionCode(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                if (manual) {
                    T.showShort(context, "正在检查更新，请稍候……");
                }
            })
            .subscribe(version -> {
                if (isNewer(version)) {
                    // 自动检查更新模式，只对重大或强制更新执行动作
                    if (!manual && version.emergency == Emergency.NORMAL) {
                        return;
                    }
                    // 如果用户之前忽略过版本，检查是否需要执行动作
                    if (version.emergency == Emergency.SUGGESTED) {
                        long ignoreUntil = Prefs.get(context, PREFS_KEY_IGNORE_UNTIL, 0L);
                        // For example, with 10 installed, the server offering 12 SUGGESTED and 12
                        // ignored, the method returns here. If the server offered 13 instead, the
                        // user would be prompted.
                        if (version.versionCode <= ignoreUntil) {
                            return;
                        }
                    }
                    promptNewVersion(version);
                } else {
                    // 手动更新模式才提示
                    if (manual) {
                        T.showShort(context, "当前版本已经是最新的了");
                    }
                }
            }, e -> {
                // Network, body and JSON errors all end here. An automatic check fails silently
                // apart from the stack trace.
                e.printStackTrace();
                if (manual) {
                    T.showShort(context, "检查更新出错");
                }
            });
    }

    /**
     * True only when the server code is nonzero, the installed code is not -1, and the server code
     * is strictly greater. For example, 12 against an installed 12 is not newer.
     */
    private boolean isNewer(Version version) {
        int versionCode = App.versionCode(context);
        return version.versionCode != 0
            && versionCode != -1
            && version.versionCode > versionCode;
    }


    /**
     * Makes a blocking POST with a body such as {"current_version": 10} and reads the Android
     * object from the reply. An empty body emits a default Version, which isNewer treats as not
     * newer. A null body, a missing Android object or a missing field errors the stream.
     */
    private Observable<Version> checkNewVersion(int versionCode) {
        return Observable.<Version>create(e -> {
            Version version = new Version();
            String postJson = String.format(Locale.getDefault(),
                "{\"current_version\": %s}",
                versionCode);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postJson);
            String response = SimpleRequest.post(URL, body).body().string();
            if (!TextUtils.isEmpty(response)) {
                JSONObject node = new JSONObject(response).getJSONObject("Android");
                version.versionCode = node.getLong("verCode");
                version.versionName = node.getString("verName");
                version.summary = node.getString("log");
                version.url = node.getString("url");
                if (node.has("level")) {
                    version.emergency = Emergency.ofLevel(node.getInt("level"));
                } else {
                    version.emergency = Emergency.NORMAL;
                }
            }
            e.onNext(version);
            e.onComplete();
        });
    }

    private void promptNewVersion(Version version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        switch (version.emergency) {
            case NORMAL:
                builder = builder
                    .setTitle("检查到新版本: " + version.versionName)
                    .setNegativeButton("取消", null);
                break;
            case SUGGESTED:
                builder = builder
                    .setTitle("检查到重要版本，建议更新: " + version.versionName)
                    .setNegativeButton("下次再说", null)
                    .setNeutralButton("忽略此版本", (dialog, which) -> {
                        // Saves this code so that later checks, manual or automatic, skip
                        // SUGGESTED versions up to and including it.
                        Prefs.put(context, PREFS_KEY_IGNORE_UNTIL, version.versionCode);
                    });
                break;
            case FORCED:
                // The dialog cannot be dismissed, and its only other button exits the process, so
                // the user cannot continue past it without updating.
                builder = builder
                    .setTitle("检查到重大版本，请更新后继续使用: " + version.versionName)
                    .setNegativeButton("退出", (dialog, which) -> System.exit(0))
                    .setCancelable(false);
                break;
        }
        // Every urgency gets the summary as its message and the download button.
        builder.setMessage(version.summary)
            .setPositiveButton("下载并更新", (dialog, which) -> update(version))
            .show();
    }

    /**
     * Downloads on an IO thread, then installs on the main thread. A failure shows a toast
     * instead.
     */
    private void update(Version version) {
        download(version.url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                T.showShort(context, "开始下载安装包，请稍候……");
            })
            .subscribe(this::installApk, error -> {
                error.printStackTrace();
                T.showShort(context, "下载更新安装包失败");
            });
    }



    //通过URL下载安装包
    private Observable<File> download(String url) {
        return Observable.create(emitter -> {
            if (TextUtils.isEmpty(url)) {
                emitter.onError(new IllegalArgumentException("Invalid APK URL"));
                return;
            }
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            // The file is named after the last URL segment, so .../app-release.apk is saved as
            // app-release.apk in downloadDir. The receiver rebuilds the same path from the
            // download's URI.
            request.setDestinationUri(Uri.fromFile(new File(downloadDir, getFileNameFromUrl(url))));
            // enqueue returns at once. Completion is known only from the ACTION_DOWNLOAD_COMPLETE
            // broadcast, checked against this id.
            long downloadId = downloadManager.enqueue(request);
            DownloadBroadcastReceiver receiver = new DownloadBroadcastReceiver(downloadId, emitter);
            context.registerReceiver(receiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // Once the download succeeds, fails or is no longer wanted, the receiver goes.
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }

    /**
     * Turns the completion broadcast into one emission on the download stream. It looks up its own
     * download by the stored id and never reads the broadcast's extras.
     */
    private class DownloadBroadcastReceiver extends BroadcastReceiver {
        private final long downloadId;
        private final ObservableEmitter<File> subscriber;

        public DownloadBroadcastReceiver(long downloadId, ObservableEmitter<File> subscriber) {
            super();
            this.downloadId = downloadId;
            this.subscriber = subscriber;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            DownloadManager manager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Only this download's row is queried, so its current status decides the outcome
            // whichever download the broadcast was about.
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (!cursor.moveToFirst()) {
                // A cancelled download has no row left.
                cursor.close();
                subscriber.onError(new IOException("Download cancelled"));
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                cursor.close();
                // Any other status means that the broadcast was for another of this app's downloads.
                if (status == DownloadManager.STATUS_FAILED) {
                    subscriber.onError(new IOException("Download failed"));
                }
                return;
            }
            // COLUMN_URI holds the requested URL, so its last segment matches the file name chosen
            // in download.
            String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            cursor.close();
            File downloaded = new File(downloadDir, getFileNameFromUrl(downloadUri));
            subscriber.onNext(downloaded);
            subscriber.onComplete();
        }
    }

    private void installApk(File file) {
        if (file == null || !file.exists()) {
            // 检查失败
            T.showShort(context, "下载更新安装包失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(context, "cc.dormerex.DormerexAdmin.fileProvider", file),
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private String getFileNameFromUrl(String url) {
        String[] chunks = url.split("/");
        return chunks[chunks.length - 1];
    }

}
