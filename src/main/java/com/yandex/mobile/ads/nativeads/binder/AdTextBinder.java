/*
 * Shows a text asset in a TextView. The constructor empties the view through prepareView, bind
 * writes the asset's text, and isBound tells whether the view already shows that text.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.widget.TextView;

import com.yandex.mobile.ads.nativeads.AssetType;
import com.yandex.mobile.ads.nativeads.model.TextAsset;

import java.lang.ref.WeakReference;

public class AdTextBinder extends ViewBinder<TextView, TextAsset> {

    public AdTextBinder(TextView textView) {
        super(textView);
    }

    @Override
    public WeakReference<TextView> prepareView(TextView textView) {
        textView.setText("");
        return super.prepareView(textView);
    }

    @Override
    public void bind(TextView textView, TextAsset textAsset) {
        AssetType.Kind type = textAsset.getType();
        // Assets of any other kind leave the view as it is.
        if (AssetType.Kind.TEXT == type) {
            textView.setText(textAsset.getText());
        }
    }

    @Override
    public boolean isBound(TextView textView, TextAsset textAsset) {
        // Starts true, so an asset that is not of kind TEXT counts as bound. For a TEXT asset
        // "Buy" the result is true only when the view shows exactly "Buy".
        boolean isAlreadySet = true;
        AssetType.Kind assetType = textAsset.getType();
        if (AssetType.Kind.TEXT == assetType) {
            String text = textAsset.getText();
            CharSequence boundText = textView.getText();
            isAlreadySet = boundText.toString().equals(text);
        }
        return isAlreadySet;
    }
}
