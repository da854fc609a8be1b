/*
 * Static helpers for sticker packs: adding a pack to WhatsApp and interpreting the result, sharing
 * packs, building backup zips, scanning restore zips, and showing the free-add limit dialog.
 * addPackToWhatsApp, or its fragment variant, starts the enable intent with request code 200. The
 * caller's result callback must pass that result to handleAddPackResult, which logs it, forwards
 * rejected packs to PackUploader, counts successful adds in StickerCountPrefs, and may show the
 * limit dialog. Backup and restore both work under files/backup_restore_files, sharing its
 * temp_files folder.
 */
package com.example.samplestickerapp.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.example.samplestickerapp.AnalyticsLogger;
import com.example.samplestickerapp.PremiumFeaturesActivity;
import com.example.samplestickerapp.StickerStoreApp;
import com.example.samplestickerapp.StickerCountPrefs;
import com.example.samplestickerapp.ApiRequest;
import com.example.samplestickerapp.StickerPack;
import com.example.samplestickerapp.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wastickerapps.stickerstore.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import reporting.IssueReporter;
import zip.ZipUtils;

public abstract class StickerPackUtils {

    /**
     * The two fixed values handleAddPackResult returns, besides a validation error text or null.
     */
    public static String packAddedResult = "pack_added_successfully";
    public static String activityNullResult = "activity_null";

    /**
     * Does nothing for a destroyed or finishing activity. If no app handles the enable action, it
     * logs an update event, shows a toast and opens WhatsApp's store page instead.
     */
    public static void addPackToWhatsApp(Activity activity, StickerPack stickerPack) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        Intent intent = createEnableIntent(stickerPack);
        try {
            // Request code 200 is the one handleAddPackResult checks. The "added" event logged
            // next only means the intent started, not that WhatsApp accepted the pack.
            activity.startActivityForResult(intent, 200);
            AnalyticsLogger.logPackEvent(activity, stickerPack.isPersonal() ? "p_sticker_app_added" : "sticker_app_added", stickerPack.identifier);
        } catch (ActivityNotFoundException e) {
            AnalyticsLogger.logPackEvent(activity, "whatsapp_update_shown", stickerPack.identifier);
            Toast.makeText(activity, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
            openWhatsAppStorePage(activity);
        }
    }

    public static void addPackToWhatsAppFromFragment(Fragment fragment, StickerPack stickerPack) {
        // Checks only isRemoving. requireActivity in the fallback throws if the fragment is not
        // attached to an activity.
        if (fragment.isRemoving()) {
            return;
        }

        Intent intent = createEnableIntent(stickerPack);
        try {
            // Starting from the fragment delivers the result to the fragment's own result callback
            // rather than the activity's.
            fragment.startActivityForResult(intent, 200);
            AnalyticsLogger.logPackEvent(fragment.getContext(), stickerPack.isPersonal() ? "p_sticker_app_added" : "sticker_app_added", stickerPack.identifier);
        } catch (ActivityNotFoundException e) {
            AnalyticsLogger.logPackEvent(fragment.getContext(), "whatsapp_update_shown", stickerPack.identifier);
            Toast.makeText(fragment.getContext(), R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
            openWhatsAppStorePage(fragment.requireActivity());
        }
    }

    /**
     * Zips filesPath into backup_restore_files under a timestamped name. On failure it shows a
     * toast and records the error, but still returns the File, which may be missing or incomplete.
     */
    public static File createBackupFile(Activity activity, File filesPath) {
        String backupZipFileName = createBackupFileName();
        File backupZipDir = new File(activity.getFilesDir() + "/backup_restore_files");
        File backupZipFile = new File(backupZipDir.getPath() + "/" + backupZipFileName);
        // Check if the zip file already exists and delete it if it does
        if (backupZipFile.exists()) {
            // A name clash is possible because the timestamp only has minute resolution, so two
            // backups within the same minute share a file name.
            backupZipFile.delete();
        }
        try {
            // Creates the target folder before zipping, because the zip output's parent directory
            // must exist.
            backupZipDir.mkdirs();
            ZipUtils zipUtils = new ZipUtils();
            zipUtils.zipFolder(filesPath.toString(), backupZipFile.getPath(), "");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.share_pack_failed_message), Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return backupZipFile;
    }

    /**
     * Rebuilds the pack's .stickify zip inside the pack folder itself. Any old file is deleted
     * first, so the result reflects the current folder contents. On failure it toasts and still
     * returns the File.
     */
    private static File createStickerPackFile(Activity activity, StickerPack stickerPack) {

        File stickifyZipFile = new File(activity.getFilesDir() + "/stickerpacks/" + stickerPack.identifier + "/" + stickerPack.name + ".stickify");
        // Check if the zip file already exists and delete it if it does
        if (stickifyZipFile.exists()) {
            stickifyZipFile.delete();
        }
        try {
            ZipUtils zipUtils = new ZipUtils();
            zipUtils.zipFolder(activity.getFilesDir() + "/stickerpacks/" + stickerPack.identifier + "/", stickifyZipFile.getPath(), "");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.share_pack_failed_message), Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return stickifyZipFile;
    }

    private static Intent createEnableIntent(StickerPack stickerPack) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        // Must match the authority of the app's sticker content provider, from which WhatsApp
        // reads the pack by the id and name below.
        intent.putExtra("sticker_pack_authority", "com.wastickerapps.stickerstore.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPack.name);
        return intent;
    }

    public static String createBackupFileName() {
        // The pattern has minute resolution and a 12-hour clock with an AM/PM marker in the
        // default locale, so the name contains spaces and a colon.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd h:mm a").format(new Date());
        return "stickify-store-backup-" + timeStamp + ".zip";
    }


    /**
     * Copies into backup_restore_files/temp_files/stickerpacks each folder in files/stickerpacks
     * whose name starts with "p_" and that holds a contents.json. The staging folder is not
     * cleared first, so folders copied by an earlier call stay there.
     */
    public static File stageBackupPacks(Context context) {
        File backupFilesDir = new File(context.getFilesDir(), "backup_restore_files/temp_files/stickerpacks");
        backupFilesDir.mkdirs(); // Ensure temp folder exists
        File packsDir = new File(context.getFilesDir(), "stickerpacks");

        if (packsDir.isDirectory() && packsDir.exists()) {
            File[] packDirs = packsDir.listFiles();
            for (File file : packDirs) {
                if (file.getName().startsWith("p_")) { // Only packs with the "p_" prefix are copied
                    if (file.isDirectory() && isValidPackDir(file)) {
                        FileUtils.copyFolder(file, new File(backupFilesDir, file.getName()));
                    }

                }
            }
        }
        return backupFilesDir;
    }

    /**
     * Same timestamp pattern and minute resolution as createBackupFileName, with a restore prefix.
     */
    public static String createRestoreFileName() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd h:mm a").format(new Date());
        return "stickify-store-restore-" + timeStamp + ".zip";
    }


    /**
     * Interprets the enable intent's result. It returns activityNullResult if the activity is
     * gone, and packAddedResult for request code 200 with RESULT_OK. On a cancel that carries one,
     * it returns the validation error text. It returns null for other request codes, other result
     * codes, or a cancel with no data or no error.
     */
    public static String handleAddPackResult(Activity activity, int requestCode, int resultCode, Intent data, StickerPack stickerPack) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return activityNullResult;
        }

        String failureMessage = null;
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        // Pack and sticker ids are masked before the error is logged
                        String validationErrorPseudyId = validationError.replaceAll("p_[a-zA-Z0-9]{7}", "pack").replaceAll("p_[a-zA-Z0-9]{4}", "sticker");
                        AnalyticsLogger.logPackError(activity, stickerPack.isPersonal() ? "p_pack_add_error" : "pack_add_error", stickerPack.identifier, validationErrorPseudyId);

                        failureMessage = validationError;
                        // An error containing the localized animated-not-supported text skips the
                        // upload and the issue report, though it is still logged and returned.
                        if (!validationError.contains(activity.getResources().getString(R.string.animated_not_supported_error))) {
                            // syncInvalidPack itself skips packs whose stored upload status is
                            // success.
                            if (FirebaseRemoteConfig.getInstance().getBoolean("sync_invalid_packs")) {
                                PackUploader.getInstance(activity).syncInvalidPack(stickerPack, failureMessage);
                            }
                            if (validationError.contains("Permission Denial")) {
                                IssueReporter.report(activity, "permission_denial");
                            }
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Only packs that are not personal are reported to the backend log endpoint. The
                // GET has no listeners, so its outcome is ignored.
                if (!stickerPack.isPersonal()) {
                    String url = FirebaseRemoteConfig.getInstance().getString("api_base_url") + "/log?pack=" + stickerPack.identifier + "&event_name=pack_add";
                    ApiRequest logAddPackRequest = new ApiRequest(activity, Request.Method.GET, url, null, null);
                    StickerStoreApp.getInstance().addToRequestQueue(logAddPackRequest, "log_events");
                }
                AnalyticsLogger.logPackEvent(activity, stickerPack.isPersonal() ? "p_pack_add_success" : "pack_add_success", stickerPack.identifier);
                // The add is counted before the dialog check, so the remaining count shown in
                // showStickerLimitDialog already includes this pack.
                StickerCountPrefs.getInstance(activity).increment();
                // The shown flag is set before showing, so the dialog appears at most once. It
                // also needs remote config enabled and a pack that is not personal.
                if (FirebaseRemoteConfig.getInstance().getBoolean("show_sticker_count_dialog") && !stickerPack.isPersonal() && !StickerCountPrefs.getInstance(activity).isCountDialogShown()) {
                    StickerCountPrefs.getInstance(activity).setCountDialogShown();
                    showStickerLimitDialog(activity);
                }
                // The activity must be a FragmentActivity, or this cast throws.
                PackAddedActions.onPackAdded((FragmentActivity) activity);
                return packAddedResult;
            }
        }
        return failureMessage;
    }

    public static File getStickerPacksDir(Context context) {
        return new File(context.getFilesDir().toString() + "/stickerpacks/");
    }


    /**
     * Extracts restoreZipFile into backup_restore_files/temp_files and lists the names of folders
     * under its stickerpacks folder that hold contents.json. It then deletes temp_files, so only
     * names come back. That delete also removes anything stageBackupPacks left in the same temp
     * folder, so staging must be finished with before this runs.
     */
    public static ArrayList listPacksInBackup(Context context, File restoreZipFile) {
        ArrayList potentialRestorePacks = new ArrayList();
        File restoreFilesDir = new File(context.getFilesDir(), "backup_restore_files/temp_files/");
        FileUtils.extractZip(restoreZipFile, restoreFilesDir);
        // Scan through the extraction directory
        if (restoreFilesDir.isDirectory()) {
            File innerDir = new File(restoreFilesDir, "stickerpacks");
            if (innerDir.exists() && innerDir.isDirectory()) {
                File[] packDirs = innerDir.listFiles();
                for (File file : packDirs) {
                    if (file.isDirectory() && isValidPackDir(file)) {
                        potentialRestorePacks.add(file.getName());
                    }
                }
            }
        }
        FileUtils.deleteRecursive(restoreFilesDir);
        return potentialRestorePacks;
    }


    /**
     * A folder counts as a pack only if it contains contents.json; no other file is checked.
     */
    private static boolean isValidPackDir(File file) {
        return new File(file, "contents.json").exists();
    }

    /**
     * Tries the Play Store app link first, then falls back to the web page when no app handles
     * market links.
     */
    private static void openWhatsAppStorePage(Activity activity) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(marketIntent);
        }
    }

    /**
     * The variant is used both as the analytics value and as the item_variant extra for
     * PremiumFeaturesActivity.
     */
    public static void openPremiumFeatures(Activity activity, String variant) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, PremiumFeaturesActivity.class);
        AnalyticsLogger.logPackEvent(activity, "get_premium_clicked_sticker", variant);
        intent.putExtra("item_variant", variant);
        intent.putExtra("purchased_from", "purchase_sticker");
        activity.startActivity(intent);
    }

    /**
     * Shares the freshly rebuilt .stickify zip plus an instruction image. The image is decoded
     * from a drawable, compressed as JPEG at quality 70 and rewritten under files/stickerpacks on
     * every call. If no image file exists afterwards, only the zip is shared.
     */
    private static void sharePackWithImages(Activity activity, StickerPack stickerPack) {

        File stickifyZipFile = createStickerPackFile(activity, stickerPack);

        // Create the intent for sharing files
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Uses a wildcard type because the shared items are a zip and a JPEG of different types.
        shareIntent.setType("*/*");
        // Create Uri for the file to be shared
        Uri zipFileUri = FileProvider.getUriForFile(activity,
                activity.getString(R.string.file_provider_authority),
                stickifyZipFile);

        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_pack_instruction);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        File f = new File(activity.getFilesDir() + "/stickerpacks/", "share_pack_instruction.jpg");
        try {
            f.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        AnalyticsLogger.logEvent(activity, "personal_pack_share_clicked");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(zipFileUri);

        if (f.exists()) {
            Uri imageUri = FileProvider.getUriForFile(activity,
                    activity.getString(R.string.file_provider_authority),
                    f);
            uris.add(imageUri);
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Lets the receiving app read the content URIs without its own storage access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Start the activity
        try {
            activity.startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.install_whatsapp_to_continue, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Personal packs are shared as a zip file plus an image. All other packs are shared as a text
     * message naming the publisher.
     */
    public static void sharePack(Activity activity, StickerPack stickerPack) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        if (stickerPack.isPersonal()) {
            sharePackWithImages(activity, stickerPack);
        } else {
            sharePackAsText(activity, stickerPack);
        }
    }

    private static void sharePackAsText(Activity activity, StickerPack stickerPack) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.downloaded_pack_share_text, stickerPack.publisher));
        shareIntent.setType("text/plain");
        activity.startActivity(shareIntent);
        AnalyticsLogger.logPackEvent(activity, "pack_share_clicked", stickerPack.identifier);
    }

    /**
     * Shows the free-add limit dialog. count is free_pack_add_limit_count minus adds so far. For
     * example, a limit of 10 with 7 adds shows the plural title for 3, while 10 or more adds shows
     * the limit-reached texts instead.
     */
    public static void showStickerLimitDialog(Activity activity) {

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        AnalyticsLogger.logEvent(activity, "sticker_limit_dialog_shown");
        // The remote long is cast to int, so values beyond int range wrap around.
        int freeAddLimit = (int) FirebaseRemoteConfig.getInstance().getLong("free_pack_add_limit_count");
        int downloadCount = StickerCountPrefs.getInstance(activity).getAddedCount();
        int count = freeAddLimit - downloadCount;

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
        View dialogView = activity.getLayoutInflater().inflate(R.layout.download_limit_dialog, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);

        if (count <= 0) {
            dialogTitle.setText(R.string.limit_reached_dialog_title);
            dialogMessage.setText(R.string.limit_reached_dialog_message);
            AnalyticsLogger.logEvent(activity, "sticker_limit_reached");
        } else {
            // count both selects the plural form and fills in the number in the title.
            dialogTitle.setText(activity.getResources().getQuantityString(R.plurals.count_down_dialog_title, count, count));
            dialogMessage.setText(R.string.count_down_dialog_message);
        }
        // Show the dialog
        dialog.show();

        Button getPremiumButton = dialogView.findViewById(R.id.get_premium_button);
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);

        // The premium button dismisses the dialog before opening PremiumFeaturesActivity with
        // "sticker_limit_dialog" as its source.
        getPremiumButton.setOnClickListener(v -> {
            AnalyticsLogger.logEvent(activity, "sticker_limit_buy_clicked");

            Intent intent = new Intent(activity, PremiumFeaturesActivity.class);
            intent.putExtra("purchased_from", "sticker_limit_dialog");
            dialog.dismiss();
            activity.startActivity(intent);
        });

        // Set the "X" button to dismiss the dialog
        closeButton.setOnClickListener(v -> {
            AnalyticsLogger.logEvent(activity, "sticker_limit_close_clicked");
            dialog.dismiss();
        });

        // Show "X" button after 4 seconds
        new Handler().postDelayed(() -> {
            closeButton.setVisibility(View.VISIBLE);
        }, 4000); // 4 seconds delay
    }

}
