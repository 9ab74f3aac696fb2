package de.evveza.ui.listeners;

import android.view.View;

/**
 * Told when one of the images in a row of the favourites and search list is tapped. The view is
 * the image; its parent is the row.
 */
public interface OnImageClickListener {
	void onSettingsClick();

	void onFavoriteClick(View v, int group, int position);

	void onDeleteClick(View v, int group, int position);
}
