/*
 * Keeps Drawables in an in-memory map keyed by URL string; add stores or replaces one, and
 * fetchDrawable returns it or null.
 */
package com.talnelio.ui;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableManager {
    private final HashMap<String, Drawable> mDrawables = new HashMap<String, Drawable>();

    public Drawable fetchDrawable(final String urlString) {
        return mDrawables.get(urlString);
    }
    
    public void add(Drawable d, String strUrl){
    	mDrawables.put(strUrl, d);
    }       
}
