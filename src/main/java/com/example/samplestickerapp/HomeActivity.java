/*
 * Home screen: the shared simple layout with its title set to the home title string.
 */
package com.example.samplestickerapp;

import android.os.Bundle;
import android.widget.TextView;

import com.wastickerapps.stickerstore.R;

public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.title_home);
    }
}
