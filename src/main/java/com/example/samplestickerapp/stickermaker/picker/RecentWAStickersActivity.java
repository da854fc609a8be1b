/*
 * Lists WhatsApp sticker .webp files from external storage in a three-column grid, newest first,
 * and marks which ones are new since a stored last-seen time. Each onResume checks read-storage
 * permission on API 23 and up, then either shows a placeholder that leads to app settings or loads
 * stickers through getRecentStickers and hands them to the adapter. The last-seen time is kept in
 * StickerPreferences as "yyyy-MM-dd HH:mm:ss" text: getRecentStickers sets it if unset, onPause
 * advances it when the screen finishes, and isNewSticker compares against it. applyAdapter uses
 * countNewStickers to decide whether to wrap the grid adapter with new and old section headers.
 */
package com.example.samplestickerapp.stickermaker.picker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.samplestickerapp.Sticker;
import com.example.samplestickerapp.StickerPreferences;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wastickerapps.stickerstore.R;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecentWAStickersActivity extends AppCompatActivity {


    public RecyclerView recyclerView;

    public RelativeLayout loadingAnimation;
    private View placeHolder;
    /**
     * Starts empty so the adapter built in onCreate has a list; loadRecentStickers replaces it
     * with a new list and passes that to the adapter.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();
    public TextView saveStickersButton;
    public ImageView cancelSelectionButton;
    public ImageView backButton;
    public TextView selectedCountText;
    public View stickersView;
    public ProgressBar progressBar;
    private RecentStickersAdapter adapter;

    /**
     * Records the dismissal so onCreate stops showing the tip snackbar on later visits.
     */
    private void onSnackbarDismissClicked(Snackbar snackbar, View view) {
        StickerPreferences.getInstance(this).setStickerTabTipDismissed();
        snackbar.dismiss();
    }

    /**
     * Storage permission is granted from the system settings screen, so the dialog's only button
     * goes there.
     */
    private void onPermissionDialogPositive(DialogInterface dialog, int id) {
        openAppSettings();
    }

    // Returns the files of the folder, newest first, or null if the folder does not exist or
    // cannot be listed.
    private static List<File> listStickerFiles(String path) throws IOException {
        File folder = new File(path);
        // listFiles gives null when the path is not a listable directory, which makes this method
        // return null and lets the caller try another folder.
        File[] listed = folder.listFiles();
        if (folder.exists() && listed != null) {
            // The list is backed by the array, so it cannot grow but can be sorted in place.
            List<File> files = Arrays.asList(listed);
            // Each file's time is read once before sorting, so a file changing during the sort
            // cannot make comparisons disagree.
            final Map<File, Long> lastModifiedMap = new HashMap<>();
            for (File file: files) {
                lastModifiedMap.put(file, file.lastModified());
            }
            // Comparing file2 to file1 gives descending order; times 100, 300, 200 sort to 300,
            // 200, 100.
            Collections.sort(files, (file1, file2) -> lastModifiedMap.get(file2).compareTo(lastModifiedMap.get(file1)));
            return files;
        }
        return null;
    }

    /**
     * With an empty list no adapter is set here, so the view keeps whatever it had; otherwise a
     * sectioned adapter is used only when some stickers are new and the remote config flag is on.
     */
    public static void applyAdapter(Context c, ArrayList<Sticker> list, RecyclerView recyclerView, RecentStickersAdapter adapter) {
        if (!list.isEmpty()) {
            int newCount = countNewStickers(c, list);
            if (newCount != 0 && FirebaseRemoteConfig.getInstance().getBoolean("enable_sticker_sections")) {
                List<StickerSectionAdapter.SectionHeader> sections = new ArrayList<>();
                sections.add(new StickerSectionAdapter.SectionHeader(0, c.getString(R.string.new_stickers)));
                // The old section starts right after the new stickers: with 5 stickers of which 2
                // are new, headers sit at positions 0 and 2.
                sections.add(new StickerSectionAdapter.SectionHeader(newCount, c.getString(R.string.old_stickers)));
                StickerSectionAdapter.SectionHeader[] dummy = new StickerSectionAdapter.SectionHeader[sections.size()];
                StickerSectionAdapter mSectionedAdapter = new StickerSectionAdapter(c, R.layout.recent_sticker_section, R.id.section_text, recyclerView, adapter, newCount);
                mSectionedAdapter.setSections(sections.toArray(dummy));
                recyclerView.setAdapter(mSectionedAdapter);
            }
            else {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", this.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    private void showPermissionDialog(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, this::onPermissionDialogPositive);
        builder.show();
    }

    private void showPermissionPlaceHolder(){
        placeHolder.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermissionDialog(getString(R.string.gallery_permission_dialog_title), getString(R.string.gallery_permission_dialog_message));
            }
        });
    }

    /**
     * Reads and parses the stored time on every call, so countNewStickers does that once per
     * sticker; with no stored time nothing counts as new.
     */
    public static boolean isNewSticker(int i, Context c, ArrayList<Sticker> list) {
        String date = StickerPreferences.getInstance(c).getLastSeenStickerDate();
        if (date != null) {
            ParsePosition position = new ParsePosition(0);
            java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date lastSeenDate = format.parse(date, position);
            // The stored date has whole seconds, so the modified date is compared at that precision.
            return list.get(i).getModifiedDate().getTime() / 1000 > lastSeenDate.getTime() / 1000;
        }
        return false;
    }

    /**
     * Below API 23 read access needs no runtime grant, so stickers load directly.
     */
    private void loadRecentStickers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStickerList();
                // Passing false for unlocked uses the larger size cap in getRecentStickers and
                // lets it set the last-seen time if none is stored.
                stickers = getRecentStickers(false, this, false);
                adapter.updateStickers(stickers, recyclerView, adapter);
            }
            else {
                showPermissionPlaceHolder();
            }
        }
        else {
            showStickerList();
            stickers = getRecentStickers(false, this, false);
            adapter.updateStickers(stickers, recyclerView, adapter);
        }
    }

    /**
     * Walks the whole list rather than stopping at the first old sticker, so it does not rely on
     * the list's order.
     */
    public static int countNewStickers(Context c, ArrayList<Sticker> list) {
        int newCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (isNewSticker(i, c, list)) {
                newCount++;
            }
        }
        return newCount;
    }

    public static ArrayList<Sticker> getRecentStickers(boolean unlocked, Context c, boolean showAllStickers) {
        ArrayList<Sticker> stickers = new ArrayList<>();
        try {
            List<File> files = listStickerFiles(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Stickers/");
            // A null here means the first folder is missing or unlistable, not that it is empty.
            if (files == null) {
                // Falls back to the second location only when the first folder does not exist or
                // cannot be listed. An existing but empty first folder is still used.
                files = listStickerFiles(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Stickers/");
            }
            if (files != null) {
                for (File file: files) {
                    if (file.getName().endsWith(".webp")) {
                        // The cap is checked before each add: unlocked allows 10 stickers;
                        // otherwise the cap is the count of all listed files minus one, so a
                        // folder of 8 files yields at most 7 stickers and a folder of 1 file
                        // yields none.
                        if (stickers.size() < ((unlocked) ? 10 :  files.size() - 1 )) {
                            stickers.add(new Sticker(Uri.fromFile(file), new Date(file.lastModified())));
                        }
                    }
                }
                // Store the newest file's date if none has been stored yet
                if (!unlocked && !files.isEmpty()) {
                    String date = StickerPreferences.getInstance(c).getLastSeenStickerDate();
                    // This is the newest listed file, whether or not it ends in .webp.
                    Date firstFileModified = new Date(files.get(0).lastModified());
                    if (date == null) {
                        // Written in the same pattern that isNewSticker parses, so the two stay
                        // compatible.
                        StickerPreferences.getInstance(c).setLastSeenStickerDate((DateFormat.format("yyyy-MM-dd HH:mm:ss", firstFileModified)).toString());
                    }
                }
            }
        } catch (IOException e) {
            // The error is logged and reported to Crashlytics, and the stickers gathered so far
            // are still returned.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return stickers;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showStickerList(){
        placeHolder.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Only binds views and builds the adapter and grid; loading waits for onResume so it also runs
     * after returning from settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_wa_stickers);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        View rootView = findViewById(android.R.id.content);
        recyclerView = findViewById(R.id.rv_recent_stickers);
        placeHolder = findViewById(R.id.place_holder_rv);
        saveStickersButton = findViewById(R.id.save_stickers_button);
        cancelSelectionButton = findViewById(R.id.cancel_selection_button);
        backButton = findViewById(R.id.back_button);
        selectedCountText = findViewById(R.id.item_selected_count);
        stickersView = findViewById(R.id.stickersView);
        loadingAnimation = findViewById(R.id.loading_animation);
        progressBar = findViewById(R.id.stickerProgressBar);

        // The adapter receives the current empty list and this activity; real data arrives through
        // updateStickers.
        adapter = new RecentStickersAdapter(stickers, this,false, this, false, 0, false, true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        backButton.setOnClickListener(this::onBackClicked);

        if (!StickerPreferences.getInstance(this).isStickerTabTipDismissed()) {
            // Indefinite length keeps the tip on screen until its dismiss action is tapped.
            Snackbar snackbar = Snackbar.make(rootView, R.string.sticker_tab_text, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(getResources().getColor(R.color.gradientStart));
            snackbar.setAction(R.string.dismiss, v -> onSnackbarDismissClicked(snackbar, v));
            snackbar.getView().setBackgroundResource(R.color.tool_bg);
            TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.BLACK);
            snackbarText.setTextSize(13);
            snackbar.show();
        }
    }

    /**
     * The last-seen time advances only when the activity is finishing, not when it is merely
     * paused or recreated for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!stickers.isEmpty() && isFinishing()) {
            // The first sticker is the newest, so every sticker shown now counts as old on the
            // next visit.
            StickerPreferences.getInstance(this).setLastSeenStickerDate((DateFormat.format("yyyy-MM-dd HH:mm:ss", stickers.get(0).getModifiedDate())).toString());
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Reloads on every resume, so granting permission in settings and coming back shows the
     * stickers without restarting the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadRecentStickers();
        adapter.notifyDataSetChanged();
    }
}
