// Stand-in for the Qiniu storage SDK (its served build only reaches Qiniu's cloud): upload result.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
