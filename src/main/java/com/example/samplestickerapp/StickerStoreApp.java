/*
 * Records itself as a static instance, sets up the Klipy client with the API key from resources,
 * and stores the first installed version once. It also owns one Volley RequestQueue, created on
 * first use and shared by every addToRequestQueue call.
 */
package com.example.samplestickerapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixdarex.android.search.klipy.KlipyClient;
import com.wastickerapps.stickerstore.R;

public class StickerStoreApp extends Application {

    private static StickerStoreApp instance;

    private RequestQueue requestQueue;

    public static synchronized StickerStoreApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        KlipyClient.init(getString(R.string.klipy_api_key));
        storeFirstAppVersion();
    }

    // Kept once, on the first start after install; PackUploader reports it with each upload.
    private void storeFirstAppVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Once the code key exists, later starts return here, so the stored values stay those of
        // the first version installed. If the lookup fails, nothing is stored and the next start
        // tries again.
        if (prefs.contains("first_app_version_code")) {
            return;
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            prefs.edit().putInt("first_app_version_code", info.versionCode)
                    .putString("first_app_version_name", info.versionName).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two callers cannot each build a queue. The tag lets Volley's cancelAll(tag)
     * drop these requests later.
     */
    public synchronized <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        request.setTag(tag);
        requestQueue.add(request);
    }
}
