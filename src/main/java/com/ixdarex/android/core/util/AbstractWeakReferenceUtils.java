package com.ixdarex.android.core.util;

import java.lang.ref.WeakReference;

public abstract class AbstractWeakReferenceUtils {

    /** True while the reference exists and has not been cleared. */
    public static boolean isAlive(WeakReference<?> weakRef) {
        return weakRef != null && weakRef.get() != null;
    }
}
