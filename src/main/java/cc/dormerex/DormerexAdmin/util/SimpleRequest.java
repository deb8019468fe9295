/*
 * Synchronous OkHttp helpers for POST and GET that block the calling thread until the response
 * arrives. Each call builds its client with the app's User-Agent suffix and with cookies shared
 * with WebView, so a session set in a WebView also applies to these requests.
 */
package cc.dormerex.DormerexAdmin.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SimpleRequest {
    static public Response post(String url) throws IOException {
        // Sends an empty body with no content type.
        return post(url, RequestBody.create(null, ""));
    }

    static public Response post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .post(body)
            .build();
        OkHttpClient client = getClient();
        return client.newCall(request).execute();
    }

    static public Response get(String url) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .get()
            .build();
        OkHttpClient client = getClient();
        return client.newCall(request).execute();
    }

    /**
     * A new client is built for every request, so calls share no connection pool.
     */
    private static OkHttpClient getClient() {
        return new OkHttpClient.Builder()
            .addInterceptor(new UserAgentInterceptor())
            .cookieJar(new WebViewCookieHandler())
            .build();
    }
}
