/*
 * Writes a plain string into a TextView, which is emptied at construction, and reports it bound
 * when the shown text equals the string.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class TextBinder extends ViewBinder<TextView, String> {

    public TextBinder(TextView textView) {
        super(textView);
    }

    @Override
    public WeakReference<TextView> prepareView(TextView textView) {
        textView.setText("");
        return super.prepareView(textView);
    }

    @Override
    public void bind(TextView textView, String value) {
        textView.setText(value);
    }

    @Override
    public boolean isBound(TextView textView, String value) {
        // A null value never counts as bound, since equals(null) is false.
        return textView.getText().toString().equals(value);
    }
}
