package com.example.samplestickerapp.stickermaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.example.samplestickerapp.BaseActivity;
import com.example.samplestickerapp.StickerPackRequest;
import com.wastickerapps.stickerstore.R;

/** The sticker maker's screen; this build only starts it with its request. */
public class StickerMakerActivity extends BaseActivity {

    public static void launch(Activity activity, StickerPackRequest request) {
        launch(activity, request, null);
    }

    /** identifier: the personal pack the sticker goes into, or null for a new pack. */
    public static void launch(Activity activity, StickerPackRequest request, String identifier) {
        Intent intent = new Intent(activity, StickerMakerActivity.class);
        intent.putExtra("sticker_request_options", request);
        intent.putExtra("sticker_pack_id", identifier);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.title_sticker_maker);
    }
}
