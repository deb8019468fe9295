/*
 * OkHttp interceptor that appends the app's identifying tokens to every request's User-Agent. It
 * starts from the request's own User-Agent, or from OkHttp's default when none is set.
 */
package cc.dormerex.DormerexAdmin.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Version;

public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // As an application interceptor this runs before OkHttp adds its own User-Agent.
        String originalUserAgent = chain.request().header("User-Agent");
        if (originalUserAgent == null) {
            originalUserAgent = Version.userAgent();
        }
        // The old header is removed before the new one is added so the request carries a single
        // User-Agent; addHeader alone would leave both values.
        Request newRequest = chain.request()
            .newBuilder()
            .removeHeader("User-Agent")
            .addHeader("User-Agent",
                originalUserAgent + ";dormerex:app, dormerex:adminapp, dormerex:ardadminapp")
            .build();
        return chain.proceed(newRequest);
    }
}
