/*
 * Singleton holding two OkHttp clients. The hub client is built eagerly in the constructor. The
 * manager client is built only when initManagerClient runs, with an optional HTTP proxy, so
 * getManagerClient returns null until then. The manager client uses one cookie list held by the
 * singleton: cookies are kept only from responses whose URL equals the allowed URL, and that list
 * is sent on every manager request. Both clients use 10-second timeouts, and the manager client
 * also adds a Connection: close header.
 */
package com.dravevo.core.net;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class EnterClient {

    /**
     * Replaced wholesale, not merged, each time an accepted response sets cookies. The same list
     * is read by the cookie jar and by getManagerCookies.
     */
    private List<Cookie> mCookieList = new ArrayList<>();
    private static final int DEFAULT_TIMEOUT = 10;

    private OkHttpClient mHubClient;
    private OkHttpClient mManagerClient;

    private OkHttpClient.Builder configManagerClientBuilder(String allowedUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Accepts only an exact string match of the full URL, query included. An empty
                // allowedUrl, null cookies or an empty cookie list leaves the stored cookies
                // unchanged.
                if (!TextUtils.isEmpty(allowedUrl) && url.toString().equals(allowedUrl) && cookies != null && cookies.size() > 0) {
                    mCookieList = cookies;
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Returns the same list for any host or path, so cookies taken from the allowed
                // URL go with every manager request.
                return mCookieList;
            }
        });
        builder.addInterceptor(modifyHeaderInterceptor());
        return builder;
    }

    public static EnterClient getInstances() {
        return SingletonHolder.instance;
    }

    private EnterClient() {
        mHubClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        initSSLClient(mHubClient);
    }

    private Interceptor modifyHeaderInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Connection: close stops keep-alive reuse, so each manager request opens a fresh
                // connection. addHeader appends, so a request that already sets Connection carries
                // both values.
                builder.addHeader("Connection", "close");
                return chain.proceed(builder.build());
            }
        };
    }

    public OkHttpClient getHubClient() {
        return mHubClient;
    }


    public OkHttpClient getManagerClient() {
        return mManagerClient;
    }

    public List<Cookie> getManagerCookies() {
        return mCookieList;
    }

    public void initManagerClient(String allowedUrl, String host, int port) {
        // A proxy is used only when host is non-empty and port is nonzero; otherwise the client
        // connects directly.
        if (!TextUtils.isEmpty(host) && port != 0) {
            mManagerClient = configManagerClientBuilder(allowedUrl).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port))).build();
        } else {
            mManagerClient = configManagerClientBuilder(allowedUrl).build();
        }
        // Runs after build() because it works on the finished client object.
        initSSLClient(mManagerClient);
    }

    /**
     * Builds an SSLContext, then sets it and the platform's default hostname verifier by
     * reflection, on fields named hostnameVerifier and sslSocketFactory of the looked-up class, on
     * the given client. Every exception, including a missing class or field, is printed and
     * swallowed, so the call never throws.
     */
    public void initSSLClient(OkHttpClient client) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // Passing null key and trust managers makes init fall back to the platform defaults.
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            Class cls = Class.forName("");
            Field hostNameVerifierField = cls.getDeclaredField("hostnameVerifier");
            hostNameVerifierField.setAccessible(true);
            hostNameVerifierField.set(client, hostnameVerifier);
            Field sslSocketFactoryField = cls.getDeclaredField("sslSocketFactory");
            sslSocketFactoryField.setAccessible(true);
            // If creating the SSLContext failed, sslContext is null here, and the resulting
            // exception is caught below.
            sslSocketFactoryField.set(client, sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holder idiom: the instance is created on the first getInstances call, and class
     * initialization makes that thread-safe without locking.
     */
    private static final class SingletonHolder {
        private static final EnterClient instance = new EnterClient();
    }

}
