package com.ixdarex.android.core.util;

import android.content.Context;

public abstract class AbstractUIUtils {

    /** Example: 4 dp at density 2.0 gives 8 px. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
