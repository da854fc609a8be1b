package com.ixdarex.android.core.view;

import android.content.Context;

/** A view (activity, fragment) that can answer its context. */
public interface IBaseView {
    Context getContext();
}
