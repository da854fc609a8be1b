/*
 * Reports sticker packs to a backend and uploads their zipped files. syncInvalidPack, for packs
 * WhatsApp rejected, posts metadata to /maker/sync_invalid. syncPack posts to /maker/sync, and
 * syncExistingPacks calls it for each pack not yet uploaded, once per install. Both responses go
 * through parseUploadUrl, and a "success" reply with a url leads to uploadPackFile, which zips the
 * pack folder if needed and PUTs it on a background thread. Per-pack status strings in the
 * "UploadPref" preferences decide whether an invalid pack is sent again.
 */
package com.example.samplestickerapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.example.samplestickerapp.AnalyticsLogger;
import com.example.samplestickerapp.StickerStoreApp;
import com.example.samplestickerapp.ApiRequest;
import com.example.samplestickerapp.StickerPack;
import com.example.samplestickerapp.PackStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import fcm.FcmTokenProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import zip.ZipUtils;

public class PackUploader {

    private Context context;
    /**
     * Holds a status string per pack identifier, a packId_uploaded boolean per pack, and the
     * has_attempted_all_pack_upload flag.
     */
    private SharedPreferences prefs;
    private static PackUploader instance;
    private String androidId;

    /**
     * Creates the single shared instance on first use; the context passed on later calls is
     * ignored.
     */
    public static PackUploader getInstance(Context context) {
        if (instance == null) {
            instance = new PackUploader(context);
        }
        return instance;
    }

    PackUploader(Context context) {
        // Keeps the application context so the long-lived instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("UploadPref", Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // for pack uploads
    private String getUploadStatus(String packId) {
        // A pack with no stored status reads as not tried, which isUploadRetryable treats as
        // retryable.
        return prefs.getString(packId, "invalid_pack_upload_not_tried");
    }

    /**
     * Returns the url only when "result" equals "success". Any other result gives null, and so
     * does a JSON error, including a missing result or url field. Callers treat null as a failed
     * sync.
     */
    private String parseUploadUrl(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            Object result = jsonResponse.get("result");
            String url = null;
            if (result.equals("success")) {
                url = jsonResponse.getString("url");
            }
            return url;
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Prefers the consumer app over the business app and returns a display name with its
     * versionName. The version stays "UNKNOWN" if the package lookup fails. If neither app is
     * installed, it returns "Third Party WhatsApp".
     */
    public static Pair getWhatsAppVersionInfo(Context context) {
        Pair appNameWithVersion = null;
        if (PackStatus.isInstalled(PackStatus.CONSUMER_WHATSAPP_PACKAGE, context.getPackageManager())) {
            String version = "UNKNOWN";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PackStatus.CONSUMER_WHATSAPP_PACKAGE, 0);
                version = packageInfo.versionName;
                appNameWithVersion = new Pair("Consumer WhatsApp", version);
            } catch (PackageManager.NameNotFoundException e) {
                appNameWithVersion = new Pair("Consumer WhatsApp", version);
                e.printStackTrace();
            }
        } else if (PackStatus.isInstalled(PackStatus.BUSINESS_WHATSAPP_PACKAGE, context.getPackageManager())) {
            String version = "UNKNOWN";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PackStatus.BUSINESS_WHATSAPP_PACKAGE, 0);
                version = packageInfo.versionName;
                appNameWithVersion = new Pair("Business WhatsApp", version);
            } catch (PackageManager.NameNotFoundException e) {
                appNameWithVersion = new Pair("Business WhatsApp", version);
                e.printStackTrace();
            }
        } else {
            appNameWithVersion = new Pair("Third Party WhatsApp", "UNKNOWN");
        }
        return appNameWithVersion;
    }

    /**
     * Only the not-tried and failed statuses allow a resend, so a pack marked success, or carrying
     * any other stored value, is never sent again.
     */
    private boolean isUploadRetryable(String uploadStatus) {
        return uploadStatus.equals("invalid_pack_upload_not_tried") || uploadStatus.equals("invalid_pack_upload_failed");
    }

    /**
     * Handles the /maker/sync_invalid reply. A url continues to the file upload; otherwise the
     * status becomes failed, so the next syncInvalidPack call for this pack retries.
     */
    private void onUploadResponse(StickerPack stickerPack, String response) {
        Log.d("Response", response);
        String url = parseUploadUrl(response);
        if (!TextUtils.isEmpty(url)) {
            uploadPackFile(url, stickerPack.name, stickerPack.identifier);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("UploadPackMetaFail"));
            saveUploadStatus(stickerPack.identifier, "invalid_pack_upload_failed");
        }
    }

    private void onUploadError(StickerPack stickerPack, VolleyError error) {
        Log.d("SubmitPost.Response", error.toString());
        saveUploadStatus(stickerPack.identifier, "invalid_pack_upload_failed");
    }

    /**
     * The status is not changed when the request is queued, only when a response or upload
     * finishes. Two calls for the same pack before then therefore both send a request.
     */
    public void syncInvalidPack(StickerPack stickerPack, String validationError) {
        if (isUploadRetryable(getUploadStatus(stickerPack.identifier))) {
            AnalyticsLogger.logEvent(context, "upload_pack_and_meta_attempt");

            String apiUrl = FirebaseRemoteConfig.getInstance().getString("api_base_url");
            Pair whatsappInfo = getWhatsAppVersionInfo(context);

            ApiRequest request = new ApiRequest(context, Method.POST, apiUrl + "/maker/sync_invalid", response -> onUploadResponse(stickerPack, response), error -> onUploadError(stickerPack, error)) {
                @Override
                protected Map getParams() {
                    // Form fields for the post: pack metadata, the WhatsApp validation error text,
                    // device and install identifiers, and app and WhatsApp versions.
                    Map map = new HashMap<>();
                    map.put("pack_name", stickerPack.name);
                    map.put("pack_id", stickerPack.identifier);
                    map.put("pack_size", String.valueOf(stickerPack.getStickers().size()));
                    map.put("pack_is_animated", String.valueOf(stickerPack.isAnimated()));
                    map.put("pack_image_data_version", String.valueOf(stickerPack.getImageDataVersion()));
                    map.put("pack_validation_error", validationError);
                    map.put("fcm_id", FcmTokenProvider.getToken(context));
                    map.put("android_id", androidId);
                    // Falls back to 0 and "UNKNOWN" when the first-install version was never
                    // stored in the default preferences.
                    map.put("first_app_version_code", String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("first_app_version_code", 0)));
                    map.put("first_app_version", String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("first_app_version_name", "UNKNOWN")));
                    map.put("current_app_version_code", "268");
                    map.put("current_app_version", "6.1.0");
                    map.put("device_model", Build.MODEL);
                    map.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                    map.put("whatsapp_package", whatsappInfo.first);
                    map.put("whatsapp_version", whatsappInfo.second);
                    return map;
                }
            };

            // Uses a 20-second timeout with zero retries and no backoff, so one timeout goes
            // straight to onUploadError and marks the pack failed.
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
                    0,
                    0.0F));
            StickerStoreApp.getInstance().addToRequestQueue(request, "upload_pack_tag");
        }
    }

    /**
     * Handles the /maker/sync reply. Unlike onUploadResponse, it stores no failed status when no
     * url comes back.
     */
    private void onMetaResponse(String packName, String packId, String response) {
        Log.d("Response", response);
        String url = parseUploadUrl(response);
        if (!TextUtils.isEmpty(url)) {
            uploadPackFile(url, packName, packId);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("UploadPackMetaFail"));
        }
    }

    private void saveUploadStatus(String packId, String message) {
        // The key is the bare pack identifier. apply() writes asynchronously, so the value is
        // readable at once from prefs but may reach disk later.
        prefs.edit().putString(packId, message).apply();
    }

    /**
     * Posts metadata without checking any stored status; a request error is only logged.
     */
    public void syncPack(String packName, String packId, int stickerListSize) {
        AnalyticsLogger.logEvent(context, "upload_pack_and_meta_attempt");

        String apiUrl = FirebaseRemoteConfig.getInstance().getString("api_base_url");
        ApiRequest request = new ApiRequest(context, Method.POST, apiUrl + "/maker/sync", response -> onMetaResponse(packName, packId, response),
                error -> Log.d("SubmitPost.Response", error.toString())) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put("pack_name", packName);
                map.put("pack_id", packId);
                map.put("pack_size", String.valueOf(stickerListSize));
                map.put("fcm_id", FcmTokenProvider.getToken(context));
                map.put("android_id", androidId);
                return map;
            }
        };
        StickerStoreApp.getInstance().addToRequestQueue(request, "upload_pack_tag");
    }

    private void uploadPackFile(String url, String packName, String packId) {
        // Runs on the AsyncTask thread pool because zipping and a blocking OkHttp call must stay
        // off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The .stickify file sits inside the pack's own folder, which is also the folder
                // zipped when the file is missing.
                File stickifyZipFile = new File(context.getFilesDir() + "/stickerpacks/" + packId + "/" + packName + ".stickify");
                try {
                    // An existing .stickify file is reused as it is, not rebuilt from the current
                    // pack contents.
                    if (!stickifyZipFile.exists()) {
                        ZipUtils zipUtils = new ZipUtils();
                        zipUtils.zipFolder(stickifyZipFile.getParent(), stickifyZipFile.getPath(), "");
                    }

                    RequestBody requestBody = StreamBodyFactory.create(null,
                            new FileInputStream(stickifyZipFile));
                    Request request = new Request.Builder()
                            .url(url)
                            .put(requestBody)
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    try {
                        // Only a 2xx reply sets both flags: packId_uploaded, which
                        // syncExistingPacks checks, and the success status, which stops
                        // syncInvalidPack retries.
                        if (FirebasePerfOkHttpClient.execute(client.newCall(request)).isSuccessful()) {
                            prefs.edit().putBoolean(packId + "_uploaded", true).apply();
                            saveUploadStatus(packId, "invalid_pack_upload_success");
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(new Throwable("UploadPackFail"));
                            saveUploadStatus(packId, "invalid_pack_upload_failed");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        saveUploadStatus(packId, "invalid_pack_upload_failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    saveUploadStatus(packId, "invalid_pack_upload_failed");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs at most once per install. The attempt flag is saved before the list and remote-config
     * checks, so a null or empty list, or sync_existing_packs being off at that moment, still uses
     * up the single attempt.
     */
    public void syncExistingPacks(ArrayList stickerPacks) {
        if (!prefs.getBoolean("has_attempted_all_pack_upload", false)) {
            prefs.edit().putBoolean("has_attempted_all_pack_upload", true).apply();
            if (stickerPacks != null
                    && stickerPacks.size() > 0
                    && FirebaseRemoteConfig.getInstance().getBoolean("sync_existing_packs")) {
                for (Object packObj : stickerPacks) {
                    // Each element must be a StickerPack or the cast throws. Null entries are
                    // skipped, and packs already flagged as uploaded are not sent again.
                    StickerPack pack = (StickerPack) packObj;
                    if (pack != null && !prefs.getBoolean(pack.identifier + "_uploaded", false)) {
                        syncPack(pack.name, pack.identifier, pack.getStickers().size());
                    }
                }
            }
        }
    }
}
