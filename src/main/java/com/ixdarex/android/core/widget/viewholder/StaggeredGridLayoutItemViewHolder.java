/*
 * A RecyclerView cell for a staggered grid that reaches its owning IBaseView only through a
 * WeakReference, so a cell kept by the grid does not keep that view alive. getRef reads the
 * reference and getContext goes through it, so subclasses call hasContext before getContext.
 */
package com.ixdarex.android.core.widget.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdarex.android.core.util.AbstractWeakReferenceUtils;
import com.ixdarex.android.core.view.IBaseView;
import com.ixdarex.android.core.weakref.IWeakRefObject;

import java.lang.ref.WeakReference;

/** A grid cell that holds its view only weakly, like AbstractRVAdapter. */
public abstract class StaggeredGridLayoutItemViewHolder<CTX extends IBaseView> extends RecyclerView.ViewHolder
        implements IWeakRefObject<CTX> {

    private final WeakReference<CTX> mWeakRef;

    public StaggeredGridLayoutItemViewHolder(View itemView, CTX ctx) {
        super(itemView);
        mWeakRef = new WeakReference<>(ctx);
    }

    /** Throws NullPointerException once the reference has cleared; guard with hasContext(). */
    protected Context getContext() {
        return getRef().getContext();
    }

    /**
     * The && stops before getContext when hasRef is false, so a cleared reference never reaches
     * the dereference inside getContext.
     */
    protected boolean hasContext() {
        return hasRef() && getContext() != null;
    }

    @Override
    public WeakReference<CTX> getWeakRef() {
        return mWeakRef;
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
