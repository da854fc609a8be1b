package com.example.samplestickerapp.stickermaker;

import android.os.Bundle;
import android.widget.TextView;

import com.example.samplestickerapp.BaseActivity;
import com.wastickerapps.stickerstore.R;

/** The GIF crop screen; this build only starts it with the downloaded GIF's request. */
public class GifCropActivity extends BaseActivity {

    public static final String EXTRA_FROM_GIF_SEARCH = "from_gif_search";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.title_gif_crop);
    }
}
