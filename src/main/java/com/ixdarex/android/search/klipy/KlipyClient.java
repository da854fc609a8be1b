package com.ixdarex.android.search.klipy;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class KlipyClient {

    private static KlipyClient sInstance;

    private final KlipyApi mApi;

    /**
     * Private so the only instance comes from init(). The key is bound once and cannot change
     * afterwards.
     */
    private KlipyClient(final String apiKey) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new KlipyQueryInterceptor(apiKey))
                .build();
        mApi = new Retrofit.Builder()
                .baseUrl(KlipyConstants.BASE_URL)
                .client(client)
                // Callbacks on the main thread, as Retrofit's Android platform does (also off Dalvik).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(KlipyApi.class);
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
        mApi.registerShare(id, query).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // No-op: fire-and-forget share registration.
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // No-op: fire-and-forget share registration.
            }
        });
    }
}
