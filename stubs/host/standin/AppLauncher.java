// The start command's runner (not app code): starts the stand-ins, points the app's settings at
// them, launches an activity under Robolectric, runs the main looper, prints the texts on screen and
// writes a screenshot. Run through start.sh; README lists its settings.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.samplestickerapp.FileUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static String setting(String name) {
        return System.getProperty("launch." + name, "").trim();
    }

    @BeforeClass
    public static void startServer() {
        StandIns.server();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandIns.server();
        ArrayList<Object> config = new ArrayList<>();
        for (String pair : split(setting("config"), ";")) {
            String[] kv = pair.split("=", 2);
            config.add(kv[0]);
            config.add(kv[1]);
        }
        StandIns.configure(config.toArray());
        for (String pack : split(setting("packs"), ",")) {
            String[] ids = pack.split("=", 2);
            installPack(app, server, ids[0], ids.length > 1 ? ids[1] : ids[0]);
        }
        writeRecentStickers(setting("waStickers").isEmpty() ? 0 : Integer.parseInt(setting("waStickers")));
        for (String permission : split(setting("grant"), ",")) {
            shadowOf(app).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ee0c0de5ee0c0de"); // a device has one
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us"); // and a SIM country
        String[] whatsApp = split(setting("whatsapp"), ",");
        if (setting("whatsapp").equals("none")) {
            // No WhatsApp: intents no app handles fail, as on a phone; a store app opens market pages.
            whatsApp = new String[0];
            shadowOf(app).checkActivities(true);
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("market");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        } else if (whatsApp.length > 0) {
            WhatsAppStandIn.install(app, whatsApp);
            WhatsAppStandIn.forcedError = setting("whatsappError").isEmpty() ? null : setting("whatsappError");
        }

        Intent intent = activityIntent(app, server);
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        runLooper(activity, whatsApp.length > 0);
        for (String click : split(setting("click"), ",")) {
            System.out.println("== click " + click);
            if (click.equals("back")) {
                activity.onBackPressed();
            } else if (click.startsWith("menu:")) {
                shadowOf(activity).clickMenuItem(id(app, click.substring(5)));
            } else {
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = dialog != null && dialog.isShowing() ? find(app, dialog.getWindow().getDecorView(), click) : null;
                view = view != null ? view : find(app, activity.getWindow().getDecorView(), click);
                if (view == null) {
                    throw new IllegalArgumentException("No visible view " + click);
                }
                while (!view.hasOnClickListeners() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (!view.hasOnClickListeners() && view.getParent() instanceof AdapterView) {
                    // A list item (as in a dialog's setItems): a tap selects it through the list.
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
            }
            runLooper(activity, whatsApp.length > 0);
        }
        report(app, server, activity);
    }

    private static String[] split(String value, String separator) {
        return value.isEmpty() ? new String[0] : value.split(separator);
    }

    /** The first visible view with the id name, or with the text "text:...". */
    private static View find(Application app, View view, String click) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (click.startsWith("text:") ? view instanceof TextView && ((TextView) view).getText().toString().equals(click.substring(5))
                : view.getId() == id(app, click)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(app, ((ViewGroup) view).getChildAt(i), click);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int id(Application app, String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** activity: a class name (short names are looked up in the app's packages); none: the launcher. */
    private static Intent activityIntent(Application app, StandInServer server) {
        String name = setting("activity");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!name.isEmpty()) {
            for (String prefix : new String[]{"", "com.example.samplestickerapp.", "com.example.samplestickerapp.stickermaker.",
                    "com.example.samplestickerapp.stickermaker.picker.", "com.example.samplestickerapp.stickermaker.picker.gifsearch."}) {
                try {
                    intent = new Intent(app, Class.forName(prefix + name));
                    break;
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
        }
        // extras: key=value;...; true/false are booleans, [a,b] string lists; {server} is the stand-in's url
        for (String pair : split(setting("extras"), ";")) {
            String[] kv = pair.split("=", 2);
            String value = kv[1].replace("{server}", server.baseUrl());
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(value));
            } else if (value.startsWith("[") && value.endsWith("]")) {
                intent.putStringArrayListExtra(kv[0], new ArrayList<>(Arrays.asList(split(value.substring(1, value.length() - 1), ","))));
            } else {
                intent.putExtra(kv[0], value);
            }
        }
        return intent;
    }

    /** Puts a pack of the stand-in server into files/stickerpacks/<id>; an id starting p_ makes it personal. */
    private static void installPack(Application app, StandInServer server, String id, String serverPack) throws Exception {
        File zip = new File(app.getCacheDir(), serverPack + ".zip");
        try (InputStream in = new URL(server.baseUrl() + "/packs/" + serverPack + ".zip").openStream()) {
            Files.copy(in, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File dir = new File(app.getFilesDir(), "stickerpacks/" + id);
        FileUtils.extractZip(zip, dir);
        File contents = new File(dir, "contents.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_8));
        json.put("identifier", id);
        if (!id.equals(serverPack)) {
            json.put("published", false);
        }
        Files.write(contents.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** WhatsApp's received stickers folder, with count .webp files one minute apart, newest last. */
    private static void writeRecentStickers(int count) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Stickers");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.HSVToColor(new float[]{i * 47 % 360, 0.7f, 0.9f}));
            File file = new File(dir, "STK-" + i + ".webp");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
            }
            file.setLastModified(now - (count - i) * 60_000L);
        }
    }

    /** Runs the main looper for launch.wait ms (default 3000), the clock moving with real time. */
    private static void runLooper(Activity activity, boolean answerWhatsApp) throws InterruptedException {
        long waitMs = setting("wait").isEmpty() ? 3000 : Long.parseLong(setting("wait"));
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; ) {
            // idleFor moves Robolectric's paused main-looper clock ahead by 50 ms and runs
            // whatever falls due in that span. Posted and delayed work therefore runs only inside
            // this loop, not by itself as it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (answerWhatsApp) {
                WhatsAppStandIn.answer(activity);
            }
            Thread.sleep(50);
        }
    }

    private static void report(Application app, StandInServer server, Activity activity) throws Exception {
        System.out.println("== screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(app, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(app, dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        if (clipboard.hasPrimaryClip()) {
            System.out.println("== clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("== analytics " + log.msg);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== started " + next + " " + next.getExtras());
        }
        for (StandInServer.Recorded request : server.requests()) {
            System.out.println("== server " + request);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File png = new File(setting("screenshot").isEmpty() ? "target/screenshot.png" : setting("screenshot"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    private static void printTexts(Application app, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + name + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(app, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
