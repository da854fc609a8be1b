/*
 * OkHttp interceptor that rebuilds each outgoing request with the stored API key appended as a key
 * query parameter, then passes it on down the chain.
 */
package com.ixdarex.android.search.klipy;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class KlipyQueryInterceptor implements Interceptor {

    private final String mApiKey;

    public KlipyQueryInterceptor(String apiKey) {
        mApiKey = apiKey;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // addQueryParameter appends rather than replaces, so a request that already has key ends
        // up with two.
        HttpUrl url = original.url().newBuilder()
                .addQueryParameter("key", mApiKey)
                .build();
        return chain.proceed(original.newBuilder().url(url).build());
    }
}
