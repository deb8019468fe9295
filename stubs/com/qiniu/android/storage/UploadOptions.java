// Stand-in for the Qiniu storage SDK (its served build only reaches Qiniu's cloud): per-upload
// options; the app passes none.
package com.qiniu.android.storage;

public final class UploadOptions {
}
