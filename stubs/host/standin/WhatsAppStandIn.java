// A stand-in for WhatsApp (com.whatsapp, com.whatsapp.w4b), a host program that is not rebuilt: its
// sticker whitelist provider and its import of an ENABLE_STICKER_PACK intent, which reads the pack
// through the app's sticker content provider and answers RESULT_OK or RESULT_CANCELED with a
// validation_error extra. Installed into Robolectric's package manager; not app code.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imitates WhatsApp's sticker import for Robolectric tests. install registers, per package, an
 * activity for the add-pack intent and a whitelist provider, and clears forcedError. answer then
 * skips started intents up to the first add-pack one, checks the pack through the app's content
 * provider unless forcedError is set, and delivers RESULT_OK or RESULT_CANCELED with
 * validation_error. On success it records authority/identifier in the shared imported map, which
 * the provider reads, so install must run first.
 */
public final class WhatsAppStandIn {

    public static final String ENABLE_STICKER_PACK = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    private static final String WHITELIST = ".provider.sticker_whitelist_check";

    /** Imported packs ("authority/identifier") per WhatsApp package. */
    private static final Map<String, Set<String>> imported = new ConcurrentHashMap<>();

    /** When set, the next imports fail with this validation_error (e.g. animated-not-supported). */
    public static volatile String forcedError;

    private WhatsAppStandIn() {
    }

    /** Installs the given WhatsApp packages (none imported yet): the import activity and the whitelist provider. */
    public static void install(Application app, String... packages) {
        forcedError = null;
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionName = "2.24.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName importer = new ComponentName(pkg, pkg + ".StickerImportActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(importer);
            IntentFilter filter = new IntentFilter(ENABLE_STICKER_PACK);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(importer, filter);
            ProviderInfo provider = new ProviderInfo();
            provider.authority = pkg + WHITELIST;
            provider.packageName = pkg;
            provider.name = WhitelistProvider.class.getName();
            Robolectric.buildContentProvider(WhitelistProvider.class).create(provider);
            imported.put(pkg, ConcurrentHashMap.newKeySet());
        }
    }

    /** The last add intent answered, with its request code. */
    public static ShadowActivity.IntentForResult lastRequest;

    /**
     * Takes the activity's started-for-result intents up to the next add intent, imports that pack
     * and delivers the result. Answers whether there was an add intent.
     */
    public static boolean answer(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !ENABLE_STICKER_PACK.equals(started.intent.getAction()));
        if (started == null) {
            return false;
        }
        lastRequest = started;
        Intent request = started.intent;
        String id = request.getStringExtra("sticker_pack_id");
        String authority = request.getStringExtra("sticker_pack_authority");
        String error = forcedError != null ? forcedError : importPack(activity.getContentResolver(), authority, id);
        if (error == null) {
            String pkg = request.getPackage() != null ? request.getPackage()
                    : imported.containsKey("com.whatsapp") ? "com.whatsapp" : "com.whatsapp.w4b";
            imported.get(pkg).add(authority + "/" + id);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        } else {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", error));
        }
        return true;
    }

    /** Reads and checks the pack as WhatsApp does; answers null, or the validation error. */
    private static String importPack(ContentResolver resolver, String authority, String id) {
        Uri base = new Uri.Builder().scheme("content").authority(authority).build();
        List<String> files = new ArrayList<>();
        try (Cursor meta = resolver.query(base.buildUpon().appendPath("metadata").appendPath(id).build(), null, null, null, null)) {
            if (meta == null || !meta.moveToFirst()) {
                return "Sticker pack " + id + " could not be found";
            }
            for (String column : new String[]{"sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon"}) {
                String value = meta.getString(meta.getColumnIndexOrThrow(column));
                if (value == null || value.isEmpty()) {
                    return "Sticker pack " + id + " has no " + column;
                }
            }
            files.add(meta.getString(meta.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(base.buildUpon().appendPath("stickers").appendPath(id).build(), null, null, null, null)) {
            int count = stickers == null ? 0 : stickers.getCount();
            if (count < 3 || count > 30) {
                return "Sticker pack " + id + " has " + count + " stickers, " + (count < 3 ? "at least 3" : "at most 30") + " are needed";
            }
            while (stickers.moveToNext()) {
                files.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        for (String file : files) {
            Uri uri = base.buildUpon().appendPath("stickers_asset").appendPath(id).appendPath(file).build();
            try (InputStream in = resolver.openInputStream(uri)) {
                // Each sticker and icon file passes here once its stream yields one byte, unlike
                // WhatsApp, which also checks the images themselves.
                if (in == null || in.read() < 0) {
                    return "Sticker file " + file + " of pack " + id + " is empty";
                }
            } catch (Exception e) {
                return "Sticker file " + file + " of pack " + id + " could not be read: " + e;
            }
        }
        return null;
    }

    /** WhatsApp's is_whitelisted provider: result 1 when the pack was imported into that package. */
    public static class WhitelistProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String pkg = uri.getAuthority().replace(WHITELIST, "");
            Set<String> packs = imported.get(pkg);
            boolean added = packs != null && packs.contains(uri.getQueryParameter("authority") + "/" + uri.getQueryParameter("identifier"));
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            cursor.addRow(new Object[]{added ? 1 : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
