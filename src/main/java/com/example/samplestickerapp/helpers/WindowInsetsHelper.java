/*
 * Installs an insets listener on the root view that turns the system bar sizes into padding: the
 * sides go on the root, the top on the toolbar and the bottom on the bottom view.
 */
package com.example.samplestickerapp.helpers;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Pads the toolbar below the status bar and the bottom view above the navigation bar. */
public class WindowInsetsHelper {

    public static void applyInsets(Activity activity, int rootId, int toolbarId, int bottomId) {
        // The views are looked up once, here, so the layout must already be set. An id that is not
        // found leaves null, and the listener then fails.
        View toolbar = activity.findViewById(toolbarId);
        View bottom = activity.findViewById(bottomId);
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(rootId), (root, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Padding is set, not added, so repeated inset passes do not pile up. The toolbar and
            // the bottom view keep their other paddings, and the insets are returned unconsumed.
            root.setPadding(bars.left, 0, bars.right, 0);
            toolbar.setPadding(toolbar.getPaddingLeft(), bars.top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), bars.bottom);
            return windowInsets;
        });
    }
}
