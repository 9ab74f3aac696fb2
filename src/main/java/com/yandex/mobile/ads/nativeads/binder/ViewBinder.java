/*
 * Base for binders that hold one view weakly and put a value of type T into it, while subclasses
 * supply bind and isBound.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ViewBinder<V extends View, T> {

    private final WeakReference<V> viewRef;

    public ViewBinder(V view) {
        // prepareView runs inside this constructor, before a subclass's own fields are set, so
        // overrides must not use them. A null view makes getView return null.
        viewRef = view != null ? prepareView(view) : null;
    }

    protected WeakReference<V> prepareView(V view) {
        WeakReference<V> reference = new WeakReference<V>(view);
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        view.setOnTouchListener(null);
        view.setSelected(false);
        return reference;
    }

    public abstract void bind(V view, T t);

    public abstract boolean isBound(V view, T t);

    public V getView() {
        return viewRef != null ? viewRef.get() : null;
    }
}
