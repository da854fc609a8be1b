/*
 * Builds StickerPack objects from a pack folder's contents.json with org.json. Required keys use
 * get methods that throw when a key is missing, and optional keys fall back to defaults. Each
 * sticker also gets its file size from disk. getStickers scans the packs folder, loads each
 * personal pack through fetchStickerPack and skips those that fail.
 */
package com.example.samplestickerapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads packs from files/stickerpacks/&lt;id&gt;/contents.json. */
public class StickerPackLoader {

    public enum PackType {
        PERSONAL
    }

    /**
     * Throws IOException when the pack's contents.json can't be read, IllegalStateException when
     * it is not a valid pack description.
     */
    public static StickerPack fetchStickerPack(Context context, String identifier) throws IOException {
        File packDir = new File(context.getFilesDir(), "stickerpacks/" + identifier);
        // Reads the whole file as UTF-8; a missing file throws an IOException that reaches the
        // caller.
        String json = new String(Files.readAllBytes(new File(packDir, "contents.json").toPath()), StandardCharsets.UTF_8);
        try {
            JSONObject object = new JSONObject(json);
            StickerPack pack = new StickerPack();
            // identifier, name, publisher, tray_image_file and stickers are required. A missing
            // one throws JSONException, which becomes IllegalStateException below.
            pack.identifier = object.getString("identifier");
            pack.name = object.getString("name");
            pack.publisher = object.getString("publisher");
            pack.trayImageFile = object.getString("tray_image_file");
            // optString gives an empty string for a missing key, and optBoolean gives false.
            pack.publisherEmail = object.optString("publisher_email");
            pack.publisherWebsite = object.optString("publisher_website");
            pack.privacyPolicyWebsite = object.optString("privacy_policy_website");
            pack.licenseAgreementWebsite = object.optString("license_agreement_website");
            // image_data_version defaults to 1 when the key is absent.
            pack.imageDataVersion = object.optString("image_data_version", "1");
            pack.avoidCache = object.optBoolean("avoid_cache");
            pack.animatedStickerPack = object.optBoolean("animated_sticker_pack");
            pack.premium = object.optBoolean("is_premium");
            pack.published = object.optBoolean("published");
            JSONArray stickerArray = object.getJSONArray("stickers");
            List<Sticker> stickers = new ArrayList<>();
            for (int i = 0; i < stickerArray.length(); i++) {
                JSONObject stickerObject = stickerArray.getJSONObject(i);
                List<String> emojis = new ArrayList<>();
                // emojis may be absent, which gives an empty list rather than null.
                JSONArray emojiArray = stickerObject.optJSONArray("emojis");
                for (int j = 0; emojiArray != null && j < emojiArray.length(); j++) {
                    emojis.add(emojiArray.getString(j));
                }
                Sticker sticker = new Sticker(stickerObject.getString("image_file"), emojis);
                // File.length returns 0 when the image is missing, so a missing image doesn't fail
                // the load.
                sticker.size = new File(packDir, sticker.imageFileName).length();
                stickers.add(sticker);
            }
            pack.setStickers(stickers);
            return pack;
        } catch (JSONException e) {
            // Wrapping keeps the JSON error as the cause while callers catch a single unchecked
            // type for bad content.
            throw new IllegalStateException("Invalid contents.json of pack " + identifier, e);
        }
    }

    /** The packs on disk of the given kind; those that can't be read are left out. */
    public static ArrayList<StickerPack> getStickers(Context context, PackType type) {
        ArrayList<StickerPack> packs = new ArrayList<>();
        File[] packDirs = new File(context.getFilesDir(), "stickerpacks").listFiles();
        // listFiles returns null when the stickerpacks folder doesn't exist, so the result is an
        // empty list.
        if (packDirs == null) {
            return packs;
        }
        for (File packDir : packDirs) {
            // Only folders that have the p_ prefix and a contents.json are loaded;
            // StickerPack.isPersonal tests the same prefix.
            if (packDir.getName().startsWith("p_") && new File(packDir, "contents.json").exists()) {
                try {
                    packs.add(fetchStickerPack(context, packDir.getName()));
                } catch (IOException | IllegalStateException e) {
                    // A pack that fails to load is printed and left out, so one bad folder doesn't
                    // stop the rest from loading.
                    e.printStackTrace();
                }
            }
        }
        return packs;
    }
}
