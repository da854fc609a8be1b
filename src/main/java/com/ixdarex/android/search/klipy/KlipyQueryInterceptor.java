package com.ixdarex.android.search.klipy;

import sd.a0_2;
import sd.f0_2;
import sd.h0_2;
import sd.z_2;

public class KlipyQueryInterceptor implements a0_2 {

    private final String mApiKey;

    /**
     * The key is final, so using a different key needs a new interceptor.
     */
    public KlipyQueryInterceptor(String apiKey) {
        mApiKey = apiKey;
    }

    @Override
    public h0_2 intercept(a0_2.a_2 chain) {
        f0_2 original = chain.request();
        z_2 url = original.m().j()
                .b("key", mApiKey)
                .c();
        return chain.a(original.j().s(url).a());
    }
}
