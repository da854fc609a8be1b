/*
 * Fills the info screen from string extras of the starting intent: the website, email and privacy
 * policy as text, and the tray image from the tray icon extra parsed as a uri.
 */
package com.example.samplestickerapp;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.wastickerapps.stickerstore.R;

/** Shows the publisher's website, email, privacy policy and the tray image it is sent. */
public class StickerPackInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uri.parse throws if the tray icon extra is absent, because it doesn't accept null.
        setContentView(R.layout.activity_sticker_pack_info);
        ((TextView) findViewById(R.id.view_webpage)).setText(getIntent().getStringExtra("sticker_pack_website"));
        ((TextView) findViewById(R.id.send_email)).setText(getIntent().getStringExtra("sticker_pack_email"));
        ((TextView) findViewById(R.id.privacy_policy)).setText(getIntent().getStringExtra("sticker_pack_privacy_policy"));
        ((ImageView) findViewById(R.id.tray_icon)).setImageURI(Uri.parse(getIntent().getStringExtra("sticker_pack_tray_icon")));
    }
}
