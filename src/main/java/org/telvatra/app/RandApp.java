package org.telvatra.app;

import android.app.Application;

import com.adobe.mobile.Config;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The application: holds the one HTTP client that every request goes through. When the system
 * property "telvatra.api" names a server (for example http://127.0.0.1:8080), every request's
 * scheme, host and port are rewritten to it, keeping path and query.
 */
public class RandApp extends Application {

    private static RandApp instance;

    private OkHttpClient httpClient;

    public static RandApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Config.setContext(this);
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cache(new Cache(new File(getCacheDir(), "http"), 10 * 1024 * 1024));
            final HttpUrl api = HttpUrl.parse(System.getProperty("telvatra.api", ""));
            if (api != null) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl url = request.url().newBuilder()
                                .scheme(api.scheme()).host(api.host()).port(api.port()).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                });
            }
            httpClient = builder.build();
        }
        return httpClient;
    }
}
