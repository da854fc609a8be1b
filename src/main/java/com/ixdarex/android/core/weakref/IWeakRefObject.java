package com.ixdarex.android.core.weakref;

import java.lang.ref.WeakReference;

/** An object that holds its view only through a weak reference. */
public interface IWeakRefObject<CTX> {
    WeakReference<CTX> getWeakRef();

    boolean hasRef();

    CTX getRef();
}
