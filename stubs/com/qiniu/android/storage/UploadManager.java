// Stand-in for the Qiniu storage SDK (its served build only reaches Qiniu's cloud over HTTPS):
// a multipart form upload (token, key, file) to the host that the system property qiniu.upload
// names when put is called; the server's JSON goes to the handler, on the calling thread.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class UploadManager {
    public void put(byte[] data, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("key", key)
                .addFormDataPart("file", key, RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();
        Request request = new Request.Builder().url(System.getProperty("qiniu.upload", "https://upload.example") + "/").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            handler.complete(key, new ResponseInfo(response.code(), json.optString("error", null)), json);
        } catch (Exception e) {
            handler.complete(key, new ResponseInfo(-1, String.valueOf(e.getMessage())), null);
        }
    }
}
