package org.osmdroid.tileprovider;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

/**
 * This class is returned by getDrawable2 method of any tileSource who want to use
 * own tile decode/blend process.
 *
 */
public class BinaryDrawable extends BitmapDrawable {

    private final byte[] mData;

    public BinaryDrawable(final byte[] pData) {
        // No Resources are passed; the tile bytes are kept in mData as given.
        super((Resources) null);
        mData = pData;
    }
}
