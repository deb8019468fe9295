/*
 * Uploads image bytes to Qiniu storage in two steps: token() asks the app's server for an upload
 * token and a bucket base URL, then upload() stores the bytes under a random .jpg key and emits
 * the resulting public URL. Callers chain the TokenResponse from token() into upload(). Both are
 * cold Observables that do nothing until subscribed. token() makes a blocking HTTP call, so it has
 * to be subscribed off the main thread.
 */
package cc.dormerex.DormerexAdmin.util;

import android.support.annotation.NonNull;

import com.qiniu.android.storage.UploadManager;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuUploader {

    /**
     * The base URL comes from the dormerex.api system property and is read once, when the class
     * loads.
     */
    public static final String ENDPOINT_TOKEN = System.getProperty("dormerex.api", "https://api.example") + "/server/token";

    public static Observable<TokenResponse> token() {
        return Observable.create(e -> {
            MediaType JSON = MediaType.parse("application/json");
            Response response = SimpleRequest.post(ENDPOINT_TOKEN, RequestBody.create(JSON, "{\"action\":\"qiniu\"}"));
            if (response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // A missing body or success set to false falls through to the single IOException
                // below. A non-JSON body or a missing field throws inside create, so it reaches
                // the subscriber as an error.
                if (json.getBoolean("success")) {
                    e.onNext(new TokenResponse(json.getString("token"), json.getString("bucket_url")));
                    e.onComplete();
                    return;
                }
            }
            e.onError(new IOException("Qiniu upload token fetching failed"));
        });
    }

    public static Observable<String> upload(byte[] data, @NonNull TokenResponse tokenResponse) {
        return Observable.create(e -> {
            // A dashless UUID gives 32 hex characters plus .jpg, so each upload gets its own key.
            String key = UUID.randomUUID().toString().replace("-", "") + ".jpg";
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(data, key, tokenResponse.token, (key1, info, response) -> {
                if (info.isOK()) {
                    try {
                        // No separator is inserted, so the public URL is the bucket base joined
                        // directly to the key that the service returns.
                        String url = tokenResponse.bucket + response.getString("key");
                        e.onNext(url);
                        e.onComplete();
                    } catch (JSONException err) {
                        err.printStackTrace();
                        e.onError(err);
                    }
                } else {
                    e.onError(new IOException(info.error));
                }
            }, null);
        });
    }


    /**
     * Carries the upload token and the base URL that upload() prefixes to stored keys.
     */
    public static class TokenResponse {
        public final String token;
        public final String bucket;

        public TokenResponse(String token, String bucket) {
            this.token = token;
            this.bucket = bucket;
        }
    }

}
