/*
 * Routes content URIs through a UriMatcher. Metadata and stickers queries load the pack's
 * contents.json through StickerPackLoader and return the result as a fresh MatrixCursor, and
 * openFile opens a file in the pack folder read-only. Nothing is cached, so each query reads the
 * pack again. The provider is read-only: insert, update and delete throw.
 */
package com.example.samplestickerapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves the packs in files/stickerpacks to WhatsApp, which reads a pack through it when the add
 * intent names this authority: metadata/&lt;id&gt;, stickers/&lt;id&gt; and
 * stickers_asset/&lt;id&gt;/&lt;file&gt;.
 */
public class StickerContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.wastickerapps.stickerstore.stickercontentprovider";
    public static final String STICKERS_ASSET = "stickers_asset";

    /**
     * The matcher returns one of these codes for each URI pattern; an unmatched URI gives NO_MATCH
     * (-1) and falls to the default branch.
     */
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 1;
    private static final int STICKERS_CODE = 2;
    private static final int STICKERS_ASSET_CODE = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each * matches exactly one path segment. metadata/<id> therefore carries the id as its
        // last segment, and an asset URI has exactly two segments after its prefix.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            switch (MATCHER.match(uri)) {
                case METADATA_CODE_FOR_SINGLE_PACK:
                    // The last path segment is the pack id: metadata/p_abc loads the folder p_abc.
                    return packCursor(StickerPackLoader.fetchStickerPack(getContext(), uri.getLastPathSegment()));
                case STICKERS_CODE:
                    return stickersCursor(StickerPackLoader.fetchStickerPack(getContext(), uri.getLastPathSegment()));
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (IOException e) {
            // A missing or unreadable contents.json yields a null cursor. An invalid one raises
            // IllegalStateException, which is not caught here.
            return null;
        }
    }

    private Cursor packCursor(StickerPack pack) {
        // One row, with the column names in the same order as the values below. The booleans are
        // written as 1 or 0 because a cursor has no boolean type.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "sticker_pack_publisher_email",
                "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version",
                "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite,
                pack.licenseAgreementWebsite, pack.imageDataVersion, pack.avoidCache ? 1 : 0,
                pack.animatedStickerPack ? 1 : 0});
        return cursor;
    }

    private Cursor stickersCursor(StickerPack pack) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (Sticker sticker : pack.getStickers()) {
            List<String> emojis = sticker.emojis;
            // Emojis are joined with commas, so a sticker with two emojis gives one string such as
            // a,b, and an empty list gives an empty string.
            cursor.addRow(new Object[]{sticker.imageFileName, String.join(",", emojis)});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The match is checked before the segments are read, so get(1) and get(2) are the pack id
        // and the file name of an asset URI.
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        File file = new File(getContext().getFilesDir(), "stickerpacks/" + segments.get(1) + "/" + segments.get(2));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
