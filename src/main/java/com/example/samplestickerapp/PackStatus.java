/*
 * Tells whether a pack id is added to consumer or business WhatsApp by querying each app's
 * whitelist-check content provider with this app's provider authority and the pack id. An app that
 * is missing or disabled counts as not added, and no query is made. isAdded is true when either
 * app answers yes.
 */
package com.example.samplestickerapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/** Whether a pack is in WhatsApp or WhatsApp Business, as their whitelist providers answer. */
public class PackStatus {

    public static final String CONSUMER_WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String BUSINESS_WHATSAPP_PACKAGE = "com.whatsapp.w4b";

    private final Context context;
    private final String identifier;

    public PackStatus(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Flags of 0 request no extra info; only the enabled state is read.
     */
    public static boolean isInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAdded() {
        return isAddedToWhatsApp() || isAddedToWhatsAppBusiness();
    }

    public boolean isAddedToWhatsApp() {
        return isWhitelisted(CONSUMER_WHATSAPP_PACKAGE);
    }

    public boolean isAddedToWhatsAppBusiness() {
        return isWhitelisted(BUSINESS_WHATSAPP_PACKAGE);
    }

    private boolean isWhitelisted(String whatsAppPackage) {
        if (!isInstalled(whatsAppPackage, context.getPackageManager())) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme("content")
                .authority(whatsAppPackage + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier).build();
        // Try-with-resources closes the cursor. A null cursor, an empty one or a result other than
        // 1 all count as not added, and a missing result column throws.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
