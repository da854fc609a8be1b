package ui;

import android.view.View;
import android.view.ViewTreeObserver;

/** A pre-draw listener that hands its view to onViewPreDraw. */
public abstract class ViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private final View view;

    public ViewPreDrawListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        return onViewPreDraw(view);
    }

    public abstract boolean onViewPreDraw(View view);
}
