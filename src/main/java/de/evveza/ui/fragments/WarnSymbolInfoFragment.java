/*
 * Shows a list of the warning types returned by Warning.getAllWarnTypes, each with its icon and
 * localized name. onCreateView inflates the layout and hands the type array to a private adapter,
 * whose getView asks Warning for the icon and name resource ids of the row's type. onResume sets
 * the action bar's up button and subtitle each time the fragment returns to the foreground.
 */
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.alertspro.R;

import de.evveza.Log;
import de.evveza.Warning;

public class WarnSymbolInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Opts this fragment in to options-menu callbacks from the host activity.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_warn_symbols, container, false);

		if (v != null) {
			Warning.WarnType[] allWarnTypes = Warning.getAllWarnTypes();
			ListView list = (ListView) v.findViewById(R.id.warningList);
			if (list != null) {
				// The adapter keeps the application context rather than the activity, so its rows
				// hold no reference to an activity that may later be destroyed.
				list.setAdapter(new WarnSymbolAdapter(getActivity().getApplicationContext(), allWarnTypes));
			}
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only an AppCompatActivity exposes getSupportActionBar; the instanceof test is also false
		// when the fragment is detached and getActivity() is null.
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setSubtitle(R.string.actionbar_item_warn_symbol);
			}
		}
	}

	/**
	 * Row count is the length of the type array, and each row is built only from its position;
	 * getItem and getItemId return null and 0 for every position.
	 */
	private static class WarnSymbolAdapter extends BaseAdapter {

		private Context context;
		private Warning.WarnType[] allWarnTypes;

		WarnSymbolAdapter(Context c, Warning.WarnType[] allWarnTypes) {
			this.context = c;
			this.allWarnTypes = allWarnTypes;
		}

		@Override
		public int getCount() {
			return allWarnTypes.length;
		}

		@Override public Object getItem(final int pos) {
			return null;
		}

		@Override public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			// Recycled rows are reused as they are and refilled below; only a missing convertView
			// costs an inflate.
			if (convertView == null) {
				vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.warningcard_symbol_list_item, parent, false);
			}
			try {
				ImageView iv = (ImageView) vi.findViewById(R.id.warnIcon);
				if (iv != null) {
					int id = Warning.getIconIdForWarnType(allWarnTypes[position]);
					iv.setImageDrawable(ContextCompat.getDrawable(context, id));
					// SRC_ATOP recolors only the drawable's opaque pixels, so the icon shape keeps
					// its transparency.
					iv.setColorFilter(ContextCompat.getColor(context, R.color.evveza_color_blue_d8e3f1), PorterDuff.Mode.SRC_ATOP);
				}

				TextView tv = (TextView) vi.findViewById(R.id.warningName);
				if (tv != null) {
					String txt = context.getResources().getString(Warning.getNameIdForWarnType(allWarnTypes[position]));
					tv.setText(txt);
				}

			} catch (Resources.NotFoundException e) {

				// If an icon or name resource is missing, the row falls back to a different,
				// freshly inflated layout that is returned without being filled.
				vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.warningcard_item, parent, false);
			} catch (java.lang.OutOfMemoryError e) {
				// If the drawable cannot be loaded for lack of memory, the row is returned as
				// filled so far.
				Log.e("WarnSymbolInfoFragment", "OutOfMemoryError", e);
			}
			return vi;
		}
	}
}
