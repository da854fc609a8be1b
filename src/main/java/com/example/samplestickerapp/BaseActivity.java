/*
 * Shared AppCompat base of these screens; it adds no behavior.
 */
package com.example.samplestickerapp;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
