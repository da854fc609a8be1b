package com.ixdarex.android.search.klipy;

import pe.d_2;
import pe.f_2;
import pe.k0_2;
import pe.l0_2;

import qe.a_2;

import sd.d0_2;

public class KlipyClient {

    private static KlipyClient sInstance;

    private final KlipyApi mApi;

    /**
     * Private so the only instance comes from init(). The key is bound once and cannot change
     * afterwards.
     */
    private KlipyClient(final String apiKey) {
        d0_2 client = new d0_2.a_2()
                .a(new KlipyQueryInterceptor(apiKey))
                .b();
        mApi = new l0_2.b_2()
                .b(KlipyConstants.BASE_URL)
                .f(client)
                .a(a_2.f())
                .d()
                .b(KlipyApi.class);
    }

    /**
     * Throws until init() has run. Both methods lock the class, so a reader never sees a
     * half-built instance.
     */
    public static synchronized KlipyClient getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("KlipyClient.init(context, apiKey) must be called before getInstance()");
        }

        return sInstance;
    }

    /**
     * Only the first call takes effect. Later calls, even with a different apiKey, are silently
     * ignored.
     */
    public static synchronized void init(final String apiKey) {
        if (sInstance == null) {
            sInstance = new KlipyClient(apiKey);
        }
    }

    public KlipyApi getApi() {
        return mApi;
    }

    /**
     * Registers a GIF share with the Klipy backend.
     *
     * @param id    The Klipy media item ID that was shared.
     * @param query The search query that led to the share.
     */
    public void share(final String id, final String query) {
        // Both outcomes are dropped, so callers get no signal whether the share was recorded.
        mApi.registerShare(id, query).enqueue(new f_2<Void>() {
            @Override
            public void onResponse(d_2<Void> call, k0_2<Void> response) {
                // No-op: fire-and-forget share registration.
            }

            @Override
            public void onFailure(d_2<Void> call, Throwable t) {
                // No-op: fire-and-forget share registration.
            }
        });
    }
}
