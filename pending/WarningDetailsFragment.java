// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/WarningDetailsFragment.java, which stays excluded
// from the build until [4 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WarningDetailsFragment extends Fragment {

	public static WarningDetailsFragment newInstance(final String warningFragmentEntryJson) {
		return newInstance(warningFragmentEntryJson, false);
	}

	public static WarningDetailsFragment newInstance(final String warningFragmentEntryJson, boolean isRunningFullscreenOnLargeDisplay) {
		WarningDetailsFragment f = new WarningDetailsFragment();
		Bundle args = new Bundle();
		args.putString("alertspro.warningdetailsfragment.warningentry", warningFragmentEntryJson);
		args.putBoolean("alertspro.warningdetailsfragment.fullscreen", isRunningFullscreenOnLargeDisplay);
		f.setArguments(args);
		return f;
	}

	public static DateFormat getShortDateInstanceWithoutYears(final Locale locale) {
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// Removes the year field together with the non-letter characters next to it. For example,
		// "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
		sdf.applyPattern(sdf.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
		return sdf;
	}
}
