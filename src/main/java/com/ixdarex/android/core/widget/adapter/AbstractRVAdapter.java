/*
 * Holds its owning view only through a WeakReference, so the adapter does not keep that view
 * alive. The Context is reached through that view, and hasContext checks both links before a
 * subclass uses it.
 */
package com.ixdarex.android.core.widget.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdarex.android.core.util.AbstractWeakReferenceUtils;
import com.ixdarex.android.core.view.IBaseView;
import com.ixdarex.android.core.weakref.IWeakRefObject;

import java.lang.ref.WeakReference;

public abstract class AbstractRVAdapter<CTX extends IBaseView, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements IWeakRefObject<CTX> {

    /**
     * This reference is fixed at construction, and every accessor reads it, so all of them see the
     * same referent or none once it is collected.
     */
    private final WeakReference<CTX> mWeakRef;

    public AbstractRVAdapter(WeakReference<CTX> weakRef) {
        mWeakRef = weakRef;
    }

    public AbstractRVAdapter(CTX ctx) {
        // Wraps the view in a fresh WeakReference; the other constructor lets several objects
        // share one reference.
        this(new WeakReference<>(ctx));
    }

    protected Context getContext() {
        // Dereferences getRef() directly, so it throws if the view has been collected; call
        // hasContext() first.
        return getRef().getContext();
    }

    @Override
    public WeakReference<CTX> getWeakRef() {
        return mWeakRef;
    }

    /**
     * Null safe method to check whether Adapter has a reference to the calling view.
     *
     * @return true if is alive reference, false otherwise
     */
    protected boolean hasContext() {
        // The order matters: hasRef() runs first so getContext() only runs while the referent is
        // still alive.
        return hasRef() && getContext() != null;
    }

    @Override
    public boolean hasRef() {
        return AbstractWeakReferenceUtils.isAlive(mWeakRef);
    }

    @Override
    public CTX getRef() {
        return mWeakRef.get();
    }

}
