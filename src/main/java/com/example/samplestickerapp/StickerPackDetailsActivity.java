/*
 * Shows the details screen for one sticker pack and lets the user add it to WhatsApp, buy premium,
 * or save a single sticker into the sticker maker. onCreate reads the pack identifier from the
 * intent, preferring "shared_sticker_pack" over "sticker_pack". If the pack isn't downloaded and
 * preview images came with the intent, it first waits on the shared StickerPackDownloadManager;
 * otherwise it goes straight to loadPackDetails. loadPackDetails fills the views, binds the
 * buttons and calls updateButtonVisibility, which decides which add, premium or already-added
 * views show. Adding goes through launchWhatsAppImport, and the result comes back in
 * onActivityResult, which refreshes the buttons.
 */
package com.example.samplestickerapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.helpers.StickerPackUtils;
import com.example.samplestickerapp.helpers.WindowInsetsHelper;
import com.example.samplestickerapp.models.StickerPackDetail;
import com.example.samplestickerapp.stickermaker.photoeditor.SaveStickerPackDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wastickerapps.stickerstore.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import keyboard.KeyboardSetup;
import source.StickerSource;
import tips.ScreenTips;
import tips.TipsListener;
import tips.TipsManager;

/**
 * The view fields are all assigned in onCreate before any other method uses them. stickerPack
 * stays null until loadPackDetails fetches it, which is why several methods check it first.
 */
public class StickerPackDetailsActivity extends BaseActivity {

    /**
     * Do not change below values of below 3 lines as this is also used by WhatsApp
     */
    private static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    private static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    private static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
    /**
     * Read only by isPremiumPack, so the premium button depends on this intent flag rather than on
     * the loaded pack's own premium flag.
     */
    private static final String EXTRA_IS_PREMIUM = "pack_is_premium";
    private static final String EXTRA_SHARE_URL = "pack_share_url";
    /**
     * Whether this list is present decides in onCreate whether the pack is downloaded first or
     * loaded at once.
     */
    private static final String EXTRA_PREVIEW_IMAGES = "pack_preview_images";
    private static final String EXTRA_DOWNLOAD_URL = "pack_download_url";

    /**
     * Intent boolean that maybeShowAddPackPrompt requires before it opens the add flow on its own.
     */
    private static final String ADD_PACK_PARAM = "show_add_pack_prompt";


    private static final String OPENED_FROM_STORE = "opened_from_store";

    private static final String EXTRA_SHOW_UP_BUTTON = "show_up_button";

    /**
     * Most strings from here down are analytics event names passed to AnalyticsLogger.
     * ENABLE_STICKERS_COUNT, SHOW_PACK_ADDED_ANIM, SHOW_ADD_PROMPT_ON_SAVE and
     * SHOW_STICKIFY_KEYBOARD are instead boolean keys read from FirebaseRemoteConfig.
     */
    private static final String OPEN_WHATSAPP = "open_whatsapp_direct";
    private static final String SHOW_INSTALL = "whatsapp_update_shown";
    private static final String ENABLE_STICKERS_COUNT = "show_sticker_count_dialog";
    private static final String STICKER_LIMIT_DIALOG_SHOWN = "sticker_limit_dialog_shown";
    private static final String STICKER_LIMIT_REACHED = "sticker_limit_reached";
    private static final String PACK_OPEN = "pack_open";
    private static final String PACK_SHARE_CLICKED = "pack_share_clicked";
    private static final String ADD_BUTTON_CLICKED = "add_to_whatsapp_clicked";
    private static final String PACK_PAGE_SETUP_KEYBOARD_CLICK = "pack_detail_setup_keyboard";

    private static final String GET_PREMIUM_STICKER = "get_premium_clicked_sticker";

    private static final String SHOW_PACK_ADDED_ANIM = "show_added_animation";

    private static final String SHOW_ADD_PROMPT_ON_SAVE = "show_add_prompt_on_save";

    private static final String STICKER_LIMIT_BUY_CLICKED = "sticker_limit_buy_clicked";
    private static final String STICKER_LIMIT_CLOSE_CLICKED = "sticker_limit_close_clicked";

    private static final String STICKER_APPS_ADDED = "sticker_app_added";
    private static final String STICKER_APPS_ADDED_PREMIUM = "p_sticker_app_added";

    private static final String GET_PREMIUM_PURCHASE_STICKER = "purchase_sticker";
    /**
     * When this remote flag is on, updateButtonVisibility only toggles the keyboard-mode views and
     * skips the normal add and premium buttons.
     */
    private static final String SHOW_STICKIFY_KEYBOARD = "enable_stickify_keyboard";

    private static final String GET_LINK = "copy_pack_link_clicked";

    private static final String REPORT_PACK = "report_pack_clicked";

    /**
     * The grid is built with one column and switched to four on the first global layout pass.
     */
    private static final int gridOneSticker = 1;
    private static final int gridFourStickers = 4;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private StickerPackDetailAdapter adapter;
    /**
     * Starts at 0, so the first setGridSpanCount(4) differs from it and is applied even though the
     * layout manager was built with one column.
     */
    private int gridSpanCount;
    private View addToWhatsAppButton;
    private View installWhatsAppButton;
    private View addToWhatsAppTextButton;
    private View alreadyAddedText;
    private View premiumButton;
    private View addedToWhatsAppKeyboardView;
    private StickerPack stickerPack;
    /**
     * May be null when the intent carries no share URL; it is only formatted into the share text.
     */
    private String shareUrl;
    private boolean showUpButton;

    private View divider;

    private TextView packNameView;

    private TextView downloadPercentageView;
    /**
     * Kept as a field so onDestroy can remove the same instance it registered.
     */
    private StickerPackDownloadManager.DownloadListener downloadListener;

    private TextView authorView;

    private ImageView trayImageView;

    private TextView packSizeView;

    private TextView openWhatsAppText;
    private View openWhatsAppButton;
    private View openWhatsAppKeyboardButton;

    private LinearLayout keyboardReadyLayout;

    private LoadingDialogFragment loadingDialog;

    /**
     * Set to true in loadPackDetails for non-premium packs. onPrepareOptionsMenu reads it to
     * reveal the report and copy-link items.
     */
    private boolean reportMenuEnabled = false;

    /**
     * Cached in onCreate and passed to AddToWhatsAppSheet.addDirectly when auto-add is on.
     */
    private PackageManager packageManager;

    private LinearLayout alreadyAddedAnimLayout;
    private View dividerLine;

    /**
     * Logs the click and starts keyboard setup with the flag set to true.
     */
    private void onSetupKeyboardClick(View view) {
        AnalyticsLogger.logEvent(this, PACK_PAGE_SETUP_KEYBOARD_CLICK);
        KeyboardSetup.start(this, true);
    }


    /**
     * Entry point from the store list. It uses the "sticker_pack" key, never the shared key, so
     * onCreate takes the store path. It passes the preview images, which makes the download path
     * possible. The up button is always shown. The open is logged after the activity is started.
     */
    public static void openStickerPackDetails(StickerPackDetail detail, Activity activity) {
        Intent intent = new Intent(activity, StickerPackDetailsActivity.class);
        intent.putExtra(OPENED_FROM_STORE, true);
        intent.putExtra(EXTRA_SHOW_UP_BUTTON, true);
        intent.putExtra("sticker_pack", detail.identifier);
        intent.putExtra(EXTRA_SHARE_URL, detail.shareUrl);
        intent.putExtra(EXTRA_PREVIEW_IMAGES, detail.previewImages);
        intent.putExtra(EXTRA_DOWNLOAD_URL, detail.downloadUrl);
        intent.putExtra(EXTRA_STICKER_PACK_NAME, detail.name);
        intent.putExtra(EXTRA_IS_PREMIUM, detail.isPremium());
        activity.startActivity(intent);
        AnalyticsLogger.logEventWithValue(activity, PACK_OPEN, detail.identifier);
    }

    /**
     * Passes the publisher details to the info screen as plain extras; the tray icon is sent as a
     * URI string.
     */
    private void openPackInfo(@NonNull String website, @NonNull String email, @NonNull String privacyPolicy, @NonNull String trayIcon) {
        Intent intent = new Intent(this, StickerPackInfoActivity.class);
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        intent.putExtra("sticker_pack_website", website);
        intent.putExtra("sticker_pack_email", email);
        intent.putExtra("sticker_pack_privacy_policy", privacyPolicy);
        intent.putExtra("sticker_pack_tray_icon", trayIcon);
        startActivity(intent);
    }

    /**
     * Tries the Play Store app link first. If no activity can handle it, it opens the same app
     * page in a browser with the same flags.
     */
    private void openWhatsAppStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            );
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            );
            startActivity(webIntent);
        }
    }

    /**
     * The auto-add preference chooses the path: when set, the pack is added at once with no sheet;
     * otherwise the bottom sheet is shown and its display logged. isAnimatedPackRequested may
     * re-fetch stickerPack as a side effect.
     */
    private void addPackToWhatsAppIfAllowed() {
        PackStatus packStatus = new PackStatus(this, stickerPack.identifier);
        AnalyticsLogger.logEvent(this, OPEN_WHATSAPP);
        if (StickerCountPrefs.getInstance(this).isAutoAddEnabled()) {
            AddToWhatsAppSheet.addDirectly(packageManager, this, packStatus, isAnimatedPackRequested());
        } else {
            AddToWhatsAppSheet addToWhatsAppSheet = new AddToWhatsAppSheet(
                    packStatus, isAnimatedPackRequested(), false);
            addToWhatsAppSheet.show(getSupportFragmentManager(), addToWhatsAppSheet.getTag());
            AnalyticsLogger.logEvent(this, "bottomsheet_shown");
        }
    }

    /**
     * Ends the screen when no pack was loaded. Otherwise it picks one state. With keyboard mode
     * on, only the two keyboard views change. Otherwise there are three cases: already added
     * (added views shown), premium pack for a non-premium user (premium button only), or the plain
     * add button.
     */
    private void updateButtonVisibility() {
        if (stickerPack == null) {
            finish();
            return;
        }
        PackStatus packStatus = new PackStatus(this, stickerPack.identifier);
        // keyboard features
        if (stickerPack != null && FirebaseRemoteConfig.getInstance().getBoolean(SHOW_STICKIFY_KEYBOARD)) {
            updateKeyboardButtons(packStatus);
        } else {
            keyboardReadyLayout.setVisibility(View.GONE);
            // In non-keyboard mode both keyboard layouts are hidden before one of the normal
            // button states is picked.
            findViewById(R.id.keyboard_optional_layout).setVisibility(View.GONE);
            // show normal buttons
            if (packStatus.isAdded()) {
                addToWhatsAppButton.setVisibility(View.GONE);
                premiumButton.setVisibility(View.GONE);
                installWhatsAppButton.setVisibility(View.GONE);
                // Remote config picks between the animated added layout with its divider line and
                // the plain already-added text.
                if (FirebaseRemoteConfig.getInstance().getBoolean(SHOW_PACK_ADDED_ANIM)) {
                    this.alreadyAddedAnimLayout.setVisibility(View.VISIBLE);
                    dividerLine.setVisibility(View.VISIBLE);
                    alreadyAddedText.setVisibility(View.GONE);
                } else {
                    this.alreadyAddedAnimLayout.setVisibility(View.GONE);
                    dividerLine.setVisibility(View.GONE);
                    alreadyAddedText.setVisibility(View.VISIBLE);
                }
            } else if (!StickerCountPrefs.getInstance(this).isPremium() && isPremiumPack()) {
                addToWhatsAppButton.setVisibility(View.GONE);
                premiumButton.setVisibility(View.VISIBLE);
                installWhatsAppButton.setVisibility(View.GONE);
                alreadyAddedText.setVisibility(View.GONE);
            } else {
                this.alreadyAddedAnimLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
                addToWhatsAppButton.setVisibility(View.VISIBLE);
                premiumButton.setVisibility(View.GONE);
                installWhatsAppButton.setVisibility(View.GONE);
                alreadyAddedText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the added marker and the text add button change here; the normal add, premium and
     * install buttons keep their state.
     */
    private void updateKeyboardButtons(PackStatus packStatus) {
        if (packStatus.isAdded()) {
            addedToWhatsAppKeyboardView.setVisibility(View.VISIBLE);
            addToWhatsAppTextButton.setVisibility(View.GONE);
        } else {
            addToWhatsAppTextButton.setVisibility(View.VISIBLE);
            addedToWhatsAppKeyboardView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the span is unchanged, so repeated layout passes cost nothing. A real
     * change rebinds every cell through notifyDataSetChanged so the items size to the new column
     * count.
     */
    private void setGridSpanCount(int spanCount) {
        if (gridSpanCount != spanCount) {
            layoutManager.setSpanCount(spanCount);
            gridSpanCount = spanCount;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on every layout pass of the RecyclerView and is never removed. After the first pass it
     * sets four columns, and later passes hit the no-op branch.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setGridSpanCount(gridFourStickers);
        }
    };

    /**
     * Shows the top divider only once the list has scrolled away from the top. It is re-checked
     * both on state changes and on every scroll step.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateDividerVisibility(recyclerView);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDividerVisibility(recyclerView);
        }

        private void updateDividerVisibility(@NonNull RecyclerView recyclerView) {
            // An offset of 0 means the list is at the top, giving INVISIBLE, which keeps the
            // divider's space; any positive offset shows it.
            boolean scrolled = recyclerView.computeVerticalScrollOffset() > 0;
            if (StickerPackDetailsActivity.this.divider != null) {
                StickerPackDetailsActivity.this.divider.setVisibility(scrolled ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    /**
     * Opens the WhatsApp add flow by itself only when all of these hold: the pack is unpublished,
     * it is in neither WhatsApp nor WhatsApp Business, the intent asked for the prompt, and remote
     * config allows it.
     */
    private void maybeShowAddPackPrompt() {
        if (stickerPack == null) {
            return;
        }
        PackStatus packStatus = new PackStatus(this, stickerPack.identifier);
        if (!stickerPack.isPublished() && !packStatus.isAddedToWhatsAppBusiness() && !packStatus.isAddedToWhatsApp()
                && getIntent().getBooleanExtra(ADD_PACK_PARAM, false)
                && FirebaseRemoteConfig.getInstance().getBoolean(SHOW_ADD_PROMPT_ON_SAVE)) {
            launchWhatsAppImport(stickerPack.name);
        }
    }

    /**
     * Used when no activity handles the WhatsApp enable intent; it swaps every add-related control
     * for the install button.
     */
    private void showInstallWhatsAppButton() {
        Log.d("showInstall", "showInstallWhatsAppButton");
        addToWhatsAppButton.setVisibility(View.GONE);
        installWhatsAppButton.setVisibility(View.VISIBLE);
        premiumButton.setVisibility(View.GONE);
        alreadyAddedText.setVisibility(View.GONE);
    }

    /**
     * True if either the "home" or the "edit" tips are finished; loadPackDetails checks for the
     * auto prompt only when this is false.
     */
    private boolean hasCompletedTips() {
        return TipsManager.getInstance(this).isCompleted("home") || TipsManager.getInstance(this).isCompleted("edit");
    }

    /**
     * Counts down the free adds left. For example, a limit of 5 with 3 added gives 2 and a plural
     * title built from 2; with 5 added it gives 0 and the limit-reached text. The close button is
     * made visible 4000 ms after the dialog is shown.
     */
    private void showDownloadLimitDialog() {
        AnalyticsLogger.logEvent(getApplicationContext(), STICKER_LIMIT_DIALOG_SHOWN);
        // The remote value is a long and is narrowed to int before the subtraction.
        int packLimit = (int) FirebaseRemoteConfig.getInstance().getLong("free_pack_add_limit_count");
        int countDown = packLimit - StickerCountPrefs.getInstance(this).getAddedCount();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
        View view = getLayoutInflater().inflate(R.layout.download_limit_dialog, null);

        dialogBuilder.setView(view);
        AlertDialog dialog = dialogBuilder.create();
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogMessage = view.findViewById(R.id.dialog_message);
        if (countDown <= 0) {
            dialogTitle.setText(R.string.limit_reached_dialog_title);
            dialogMessage.setText(R.string.limit_reached_dialog_message);
            AnalyticsLogger.logEvent(getApplicationContext(), STICKER_LIMIT_REACHED);
        } else {
            // The plural form is chosen by countDown, and the same number is formatted into the
            // title.
            String title = getResources().getQuantityString(R.plurals.count_down_dialog_title, countDown, countDown);
            dialogTitle.setText(title);
            dialogMessage.setText(R.string.count_down_dialog_message);
        }
        dialog.show();
        Button getPremiumButton = view.findViewById(R.id.get_premium_button);
        ImageView closeButton = view.findViewById(R.id.closeButton);
        // The listeners are attached after show(); this still works because the views belong to
        // the inflated layout that the dialog already holds.
        getPremiumButton.setOnClickListener(v -> onBuyPremiumClick(dialog, v));
        closeButton.setOnClickListener(v -> onCloseLimitDialogClick(dialog, v));
        // new Handler() binds to the calling thread's looper, here the UI thread, so the
        // visibility change runs there after 4000 ms.
        new Handler().postDelayed(() -> closeButton.setVisibility(View.VISIBLE), 4000);
    }

    /**
     * Dismisses the dialog before opening the premium screen and tags the purchase source as the
     * limit dialog.
     */
    private void onBuyPremiumClick(AlertDialog dialog, View view) {
        AnalyticsLogger.logEvent(getApplicationContext(), STICKER_LIMIT_BUY_CLICKED);
        Intent premiumIntent = new Intent(this, PremiumFeaturesActivity.class);
        premiumIntent.putExtra("purchased_from", "sticker_limit_dialog");
        dialog.dismiss();
        startActivity(premiumIntent);
    }

    private void onCloseLimitDialogClick(AlertDialog dialog, View view) {
        AnalyticsLogger.logEvent(getApplicationContext(), STICKER_LIMIT_CLOSE_CLICKED);
        dialog.dismiss();
    }

    /**
     * Sends WhatsApp's enable-sticker-pack intent with the key names fixed by the comment above
     * them. The add event is logged right after the launch, so it counts launches, not confirmed
     * adds. If no app handles the intent, the install button is shown, the attempt is logged and a
     * toast is raised.
     */
    private void launchWhatsAppImport(String name) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier);
        // Names the content provider authority that WhatsApp queries for this pack's data.
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.wastickerapps.stickerstore.stickercontentprovider");
        intent.putExtra(EXTRA_STICKER_PACK_NAME, name);
        try {
            // Request code 200 is what StickerPackUtils.handleAddPackResult receives in
            // onActivityResult.
            startActivityForResult(intent, 200);
            String addedEvent;
            if (stickerPack.isPremium()) {
                addedEvent = STICKER_APPS_ADDED_PREMIUM;
            } else {
                addedEvent = STICKER_APPS_ADDED;
            }
            AnalyticsLogger.logEventWithValue(this, addedEvent, stickerPack.identifier);
        } catch (ActivityNotFoundException e) {
            showInstallWhatsAppButton();
            AnalyticsLogger.logEventWithValue(this, SHOW_INSTALL, stickerPack.identifier);
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds filesDir/stickerpacks/<id>/<imageName>, for example id "p1" and image "s1" give
     * ".../stickerpacks/p1/s1". mkdirs creates any missing directories along that path, and its
     * boolean result is ignored.
     */
    private String getStickerPackDirectory(String packIdentifier, String imageName) {
        File packDirectory = new File(getFilesDir() + "/stickerpacks/" + packIdentifier + "/" + imageName);
        packDirectory.mkdirs();
        return packDirectory.toString();
    }

    /**
     * Runs either straight from onCreate or when the download finishes. It swaps the progress
     * layout for the buttons before fetching, so the buttons appear even if fetching fails. An
     * IOException or IllegalStateException skips the rest of the binding and is sent to
     * Crashlytics, but the prompt check after the try still runs.
     */
    private void loadPackDetails() {
        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        try {
            if (getIntent().getStringExtra("shared_sticker_pack") != null) {
                stickerPack = StickerPackLoader.fetchStickerPack(this, getIntent().getStringExtra("shared_sticker_pack"));
            } else {
                stickerPack = StickerPackLoader.fetchStickerPack(this, getIntent().getStringExtra("sticker_pack"));
            }
            // Called before the views are filled because it ends the activity when the fetch gave
            // no pack.
            updateButtonVisibility();
            packNameView.setText(stickerPack.name);
            authorView.setText(stickerPack.publisher);
            trayImageView.setImageURI(StickerPackFiles.getTrayIconUri(stickerPack.identifier, stickerPack.trayImageFile));
            packSizeView.setText(Formatter.formatShortFileSize(this, stickerPack.getTotalSize()));
            addToWhatsAppButton.setOnClickListener(this::onAddPackClick);
            addToWhatsAppTextButton.setOnClickListener(this::onAddTextClick);
            installWhatsAppButton.setOnClickListener(this::onInstallWhatsAppClick);
            premiumButton.setOnClickListener(this::onPremiumClick);
            adapter.setStickerPack(stickerPack);
            adapter.notifyDataSetChanged();
            if (stickerPack != null) {
                // Premium packs never get the report and copy-link items. invalidateOptionsMenu
                // makes onPrepareOptionsMenu run again with the new flag.
                reportMenuEnabled = !stickerPack.isPremium();
                invalidateOptionsMenu();
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The automatic add prompt is tried only for users who have completed neither tip set.
        if (!hasCompletedTips()) {
            maybeShowAddPackPrompt();
        }
    }

    /**
     * For shared packs it re-fetches and overwrites the stickerPack field; on IOException the
     * previous value is kept. It returns true if the intent flags the pack as animated or the
     * loaded pack is animated.
     */
    private boolean isAnimatedPackRequested() {
        try {
            if (getIntent().getStringExtra("shared_sticker_pack") != null) {
                stickerPack = StickerPackLoader.fetchStickerPack(this, getIntent().getStringExtra("shared_sticker_pack"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getIntent().getBooleanExtra("whatsapp_animated_sticker", false) ||
                (stickerPack != null && stickerPack.animatedStickerPack);
    }

    private boolean isPremiumPack() {
        return getIntent().getBooleanExtra(EXTRA_IS_PREMIUM, false);
    }

    /**
     * Applies the free-add limit only when remote config enables it, the pack isn't premium and
     * the user isn't premium. For example, with a limit of 3 and 3 packs already added, the dialog
     * opens instead of WhatsApp. Through this path countDown is always 0 or less, so the dialog
     * shows the limit-reached text.
     */
    private void onAddPackClick(View view) {
        AnalyticsLogger.logEvent(this, ADD_BUTTON_CLICKED);
        if (FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_STICKERS_COUNT) && !stickerPack.isPremium()
                && !StickerCountPrefs.getInstance(this).isPremium() &&
                StickerCountPrefs.getInstance(this).getAddedCount() >= FirebaseRemoteConfig.getInstance().getLong("free_pack_add_limit_count")) {
            showDownloadLimitDialog();
        } else
            launchWhatsAppImport(stickerPack.name);
    }

    /**
     * The text button in keyboard mode goes straight to WhatsApp without the free-add limit check.
     */
    private void onAddTextClick(View view) {
        AnalyticsLogger.logEvent(this, ADD_BUTTON_CLICKED);
        launchWhatsAppImport(stickerPack.name);
    }

    private void onInstallWhatsAppClick(View view) {
        openWhatsAppStore();
    }

    /**
     * The pack name comes from the intent extra, so it is null when the intent didn't carry one;
     * the same value is logged and passed as the item variant.
     */
    private void onPremiumClick(View view) {
        Intent intent = new Intent(this, PremiumFeaturesActivity.class);
        String stickerName = getIntent().getStringExtra(EXTRA_STICKER_PACK_NAME);
        AnalyticsLogger.logEventWithValue(this, GET_PREMIUM_STICKER, stickerName);
        intent.putExtra("item_variant", stickerName);
        intent.putExtra("purchased_from", GET_PREMIUM_PURCHASE_STICKER);
        startActivity(intent);
    }

    /**
     * The parameter shadows the field. Here the premium gate uses the pack's own isPremium, unlike
     * isPremiumPack. Otherwise it builds the path to the tapped sticker's file, wraps it in a
     * request marked as coming from a public pack, and opens the save dialog. Through
     * SaveDialogCallback, the dialog starts the sticker maker for a new pack or an existing one.
     */
    private void onStickerClick(StickerPack stickerPack, int position) {

        if (!StickerCountPrefs.getInstance(this).isPremium() && stickerPack.isPremium()) {
            StickerPackUtils.openPremiumFeatures(this, stickerPack.name);
        } else {
            String fileName = getStickerPackDirectory(stickerPack.identifier, stickerPack.getStickers().get(position)
                    .getImageFileName());
            boolean published = stickerPack.isPublished();
            StickerPackRequest request = new StickerPackRequest.Builder()
                    .setPublished(published)
                    .setSource(StickerSource.STICKER_FROM_PUBLIC_PACK)
                    .build();
            // The request carries the local sticker path as a URI, so the sticker maker works on
            // the file already on disk.
            request.setUri(Uri.parse(fileName));
            new SaveStickerPackDialog(new SaveDialogCallback(this, request),
                    stickerPack.animatedStickerPack, stickerPack.publisher, request)
                    .show(getSupportFragmentManager(), "save_pack_fragment");
        }
    }

    /**
     * Shared by the open-WhatsApp text, button and keyboard button set up at the end of onCreate.
     */
    private void onAddButtonClick(View view) {
        addPackToWhatsAppIfAllowed();
    }

    /**
     * Interpretation of the add result is left to StickerPackUtils. Here a null result and
     * activityNullResult are ignored, a confirmed add refreshes the buttons, and a message
     * containing the animated-not-supported text opens an error dialog. Any other result is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = StickerPackUtils.handleAddPackResult(this, requestCode,
                resultCode, data, stickerPack);

        if (result != null && !result.equals(StickerPackUtils.activityNullResult)) {
            if (result.equals(StickerPackUtils.packAddedResult)) {
                updateButtonVisibility();
            } else if (result.contains(getResources().getString(R.string.animated_not_supported_error))) {
                ErrorDialogFragment.newInstance(R.string.animated_not_supported_title,
                        getResources().getString(R.string.animated_not_supported_message))
                        .show(getSupportFragmentManager(), "validation error");
            }
        }
    }

    /**
     * A screen opened from a shared link starts HomeActivity with CLEAR_TOP so back lands on home;
     * super then finishes this screen as usual.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getStringExtra("shared_sticker_pack") != null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * The order matters: the views are found, the grid and adapter are set up, and then the
     * download listener is created, all before either path can call loadPackDetails, which uses
     * every one of them. The click listeners for the open-WhatsApp views are bound last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_pack_details_legacy);
        ScreenTips.show(this, "detail");
        showUpButton = getIntent().getBooleanExtra(EXTRA_SHOW_UP_BUTTON, false);
        shareUrl = getIntent().getStringExtra(EXTRA_SHARE_URL);
        String packIdentifier;
        // The shared identifier takes precedence here, and the same rule is used in
        // loadPackDetails, isAnimatedPackRequested and onBackPressed.
        if (getIntent().getStringExtra("shared_sticker_pack") != null) {
            packIdentifier = getIntent().getStringExtra("shared_sticker_pack");
        } else {
            packIdentifier = getIntent().getStringExtra("sticker_pack");
        }
        String packDownloadUrl = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
        ArrayList<String> previewImages = getIntent().getStringArrayListExtra(EXTRA_PREVIEW_IMAGES);

        // only 4 previews will be shown
        if (previewImages != null && previewImages.size() > 4) {
            // Clears the tail of the list in place; for example, 6 previews lose indices 4 and 5,
            // leaving 4 for the adapter.
            previewImages.subList(4, previewImages.size()).clear();
        }

        addToWhatsAppButton = findViewById(R.id.add_to_whatsapp_button);
        installWhatsAppButton = findViewById(R.id.install_whatsapp_button);
        alreadyAddedText = findViewById(R.id.already_added_text);

        premiumButton = findViewById(R.id.premium_button);

        layoutManager = new GridLayoutManager(this, gridOneSticker);
        recyclerView = findViewById(R.id.sticker_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        recyclerView.addOnScrollListener(scrollListener);
        divider = findViewById(R.id.divider);
        packNameView = findViewById(R.id.pack_name);

        downloadPercentageView = findViewById(R.id.download_percentage);

        authorView = findViewById(R.id.author);
        trayImageView = findViewById(R.id.tray_image);
        packSizeView = findViewById(R.id.pack_size);

        openWhatsAppText = findViewById(R.id.open_whatsapp);
        openWhatsAppButton = findViewById(R.id.open_whatsapp_button);
        openWhatsAppKeyboardButton = findViewById(R.id.open_whatsapp_button_keyboard);

        keyboardReadyLayout = findViewById(R.id.keyboard_ready_to_use_layout);
        addedToWhatsAppKeyboardView = findViewById(R.id.added_to_whatsapp_keyboard);
        addToWhatsAppTextButton = findViewById(R.id.add_to_whatsapp_textbutton);

        alreadyAddedAnimLayout = findViewById(R.id.already_added_anim);
        dividerLine = findViewById(R.id.dividerLine);

        packageManager = getPackageManager();

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView actionBarTitle = findViewById(R.id.actionBarTitle);

        // Store entries, which set the up button, get the multiple-pack title; other entries get
        // the single-pack title.
        actionBarTitle.setText(showUpButton ? R.string.title_activity_sticker_pack_details_multiple_pack : R.string.title_activity_sticker_pack_details_single_pack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
        }
        WindowInsetsHelper.applyInsets(this, R.id.root_view, R.id.toolbar, R.id.button_layout_root);
        Button setupKeyboardButton = findViewById(R.id.setup_keyboard_button);
        // Uses the same key as EXTRA_STICKER_PACK_NAME, so the name can show before the pack
        // finishes loading.
        String packNameExtra = getIntent().getStringExtra("sticker_pack_name");
        if (packNameExtra != null) {
            packNameView.setText(packNameExtra);
        }

        // The adapter is created with the stickerPack field, which is still null at this point;
        // loadPackDetails supplies the pack later through setStickerPack.
        if (adapter == null) {
            adapter = new StickerPackDetailAdapter(
                    this,
                    getLayoutInflater(),
                    R.drawable.sticker_error,
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size),
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding),
                    stickerPack,
                    this::onStickerClick
            );
            adapter.setPreviewImages(previewImages);
            recyclerView.setAdapter(adapter);
        }
        // Not cancelable by the user; onPause dismisses it if it is showing.
        loadingDialog = new LoadingDialogFragment();
        loadingDialog.setCancelable(false);
        TipsListener webListener = new TipsListener() {
        };
        TipsManager.getInstance(this).setListener(webListener);

        // Progress, completion and failure are filtered by this pack's identifier, because the
        // manager is shared by all downloads.
        downloadListener = new StickerPackDownloadManager.DownloadListener() {
            @Override
            public void onDownloadProgress(String identifier, float progress) {
                if (identifier.equals(packIdentifier)) {
                    // Progress is scaled and truncated, so 0.456 shows as "45%".
                    downloadPercentageView.setText((int) (progress * 100) + "%");
                }
            }

            @Override
            public void onDownloadComplete(String identifier) {
                if (identifier.equals(packIdentifier)) {
                    // Completion of this pack triggers the normal load, the same call the
                    // already-downloaded path makes directly.
                    loadPackDetails();
                }
            }

            @Override
            public void onDownloadFailed(String identifier, String error) {
                if (identifier.equals(packIdentifier)) {
                    // A failed download closes the screen instead of showing a partial pack.
                    StickerPackDetailsActivity.this.finish();
                }
            }
        };
        // Downloads only when the pack is missing and preview images were passed; a missing pack
        // without previews is loaded directly. The listener is registered before any start, and a
        // download already running is only listened to, not started twice.
        if (!StickerPackDownloadManager.getInstance(getApplicationContext()).isPackDownloaded(packIdentifier) &&
                previewImages != null) {
            StickerPackDownloadManager.getInstance(getApplicationContext()).addListener(downloadListener);
            if (!StickerPackDownloadManager.getInstance(getApplicationContext()).isDownloading(packIdentifier)) {
                StickerPackDownloadManager.getInstance(getApplicationContext()).startDownload(packIdentifier, packDownloadUrl);
            }
        } else {
            loadPackDetails();
        }

        View.OnClickListener openWhatsAppListener = this::onAddButtonClick;
        openWhatsAppText.setOnClickListener(openWhatsAppListener);
        openWhatsAppButton.setOnClickListener(openWhatsAppListener);
        openWhatsAppKeyboardButton.setOnClickListener(openWhatsAppListener);
        setupKeyboardButton.setOnClickListener(this::onSetupKeyboardClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (downloadListener != null) {
            // Unregisters from the shared manager so later download callbacks don't reach this
            // finished activity.
            StickerPackDownloadManager.getInstance(getApplicationContext()).removeListener(downloadListener);
        }
        super.onDestroy();
    }

    /**
     * Only the info item returns true directly; share, report and copy link run their action and
     * then fall through to super. Report needs no loaded pack, while the other items are ignored
     * while stickerPack is null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_info && this.stickerPack != null) {
            openPackInfo(this.stickerPack.publisherWebsite, this.stickerPack.publisherEmail, this.stickerPack.privacyPolicyWebsite,
                    StickerPackFiles.getTrayIconUri(this.stickerPack.identifier, this.stickerPack.trayImageFile).toString());
            return true;
        }
        if (menuItem.getItemId() == R.id.action_share && this.stickerPack != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // shareUrl is formatted into the share text as is, even when it is null.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.downloaded_pack_share_text, shareUrl));
            share.setType("text/plain");
            startActivity(share);
            AnalyticsLogger.logEventWithValue(this, PACK_SHARE_CLICKED, this.stickerPack.identifier);
        }
        if (menuItem.getItemId() == R.id.action_report) {
            AnalyticsLogger.logEvent(this, REPORT_PACK);
            ReportHelper.openReportDialog(this);
        }
        if (menuItem.getItemId() == R.id.action_copy_link && this.stickerPack != null) {
            AnalyticsLogger.logEvent(this, GET_LINK);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The copied link is the remote base URL followed by the pack identifier, for example
            // base + "p1".
            ClipData clip = ClipData.newPlainText("Pack URL", FirebaseRemoteConfig.getInstance().getString("pack_base_url") + stickerPack.identifier);
            clipboard.setPrimaryClip(clip);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog.isAdded()) {
            // Uses the state-loss variant because onPause may run after state is saved, when a
            // normal dismiss could throw.
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only ever reveals the items, never hides them; returning true keeps the menu shown.
        if (reportMenuEnabled) {
            menu.findItem(R.id.action_report).setVisible(true);
            menu.findItem(R.id.action_copy_link).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pack status is read fresh each time, so returning from WhatsApp or another screen shows
        // the current added or premium state.
        updateButtonVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
