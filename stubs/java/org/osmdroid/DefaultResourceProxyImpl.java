// Stand-in for the modified osmdroid's org.osmdroid.DefaultResourceProxyImpl: the app's resources;
// it ships no bitmaps of its own.
package org.osmdroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class DefaultResourceProxyImpl implements ResourceProxy {

	private final Resources mResources;

	public DefaultResourceProxyImpl(final Context pContext) {
		mResources = pContext.getResources();
	}

	@Override
	public Bitmap getBitmap(final bitmap pResId) {
		return null;
	}

	@Override
	public Resources getResources() {
		return mResources;
	}
}
