/*
 * Shows one warning as a detail page: name, level text for severe warnings, time, text, altitude
 * range, type icon and a clickable logo for the issuing center. newInstance packs the seven values
 * into the arguments Bundle, onCreate unpacks them and turns the type and level integers back into
 * Warning enums, and onCreateView fills the views from those fields, so the arguments must be set
 * before onCreate runs. getAltitudeOutputText turns the two altitude bounds into a localized
 * phrase in the unit chosen in Settings.
 */
package de.evveza.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.Warning;
import de.evveza.parser.WarningsForArea;

public class WarningDetailDescriptionPage extends Fragment {

	public static WarningDetailDescriptionPage newInstance(String time,
			String text, long altMax, long altMin, int type, int level, String center) {
		WarningDetailDescriptionPage newInstance = new WarningDetailDescriptionPage();

		// Capacity matches the seven entries put below.
		Bundle bdl = new Bundle(7);
		bdl.putString("warningdetaildescriptionpage.time", time);
		bdl.putString("warningdetaildescriptionpage.text", text);
		bdl.putInt("warningdetaildescriptionpage.type", type);
		bdl.putInt("warningdetaildescriptionpage.level", level);
		bdl.putLong("warningdetaildescriptionpage.altmax", altMax);
		// This key must match the one read back in onCreate, or altMin silently becomes 0.
		bdl.putLong("warningdetaildescriptionpage.altmix", altMin);
		bdl.putString("warningdetaildescriptionpage.center", center);

		newInstance.setArguments(bdl);

		return newInstance;
	}
	private String description_time;
	private String description_text;
	private Warning.WarnType warnType;
	private long altMax;
	private long altMin;
	private Warning.WarnLevel level;
	private String center;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bdl = getArguments();
		// Without arguments every field keeps its default of null or 0.
		if (bdl != null) {
			description_time = bdl.getString("warningdetaildescriptionpage.time");
			description_text = bdl.getString("warningdetaildescriptionpage.text");
			altMax = bdl.getLong("warningdetaildescriptionpage.altmax");
			altMin = bdl.getLong("warningdetaildescriptionpage.altmix");
			// The stored integers are converted back to enums here, once, so onCreateView works
			// only with enums.
			warnType = Warning.getWarnTypeFromInteger(bdl.getInt("warningdetaildescriptionpage.type"));
			level = Warning.getWarnLevel(bdl.getInt("warningdetaildescriptionpage.level"));
			center = bdl.getString("warningdetaildescriptionpage.center");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View descriptionPage = inflater.inflate(R.layout.pager_item_warnings, container, false);
		if (descriptionPage == null) {
			return descriptionPage;
		}
		TextView tv = (TextView) descriptionPage.findViewById(R.id.warningDetailName);
		if (tv != null) {
			tv.setText(getString(Warning.getNameIdForWarnType(warnType)));
		}

		if (level == Warning.WarnLevel.WARN_LEVEL_3) {
			// show warning text only for severe warnings
			tv = (TextView) descriptionPage.findViewById(R.id.warningDetailLevel);
			if (tv != null) {
				tv.setText(getString(Warning.getNameIdForWarnLevel(level)));
				tv.setVisibility(View.VISIBLE);
			}
		}

		tv = (TextView) descriptionPage.findViewById(R.id.warningDetailTime);
		if (tv != null) {
			// A null time or text leaves whatever the layout defines in place.
			if (description_time != null) {
				tv.setText(description_time);
			}
		}

		tv = (TextView) descriptionPage.findViewById(R.id.warningDetailText);
		if (tv != null) {
			if (description_text != null) {
				tv.setText(description_text);
			}
		}

		tv = (TextView) descriptionPage.findViewById(R.id.warningDetailAltitude);
		if (tv != null) {
			// An empty result, which happens only when both bounds are 0, hides the altitude line
			// entirely.
			String altString = getAltitudeOutputText(altMin, altMax);
			if (altString.isEmpty()) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(getAltitudeOutputText(altMin, altMax));
			}
		}

		// The type icon is shown on large displays or when not in landscape; on a small landscape
		// screen the whole icon container is hidden.
		if ( (MainActivity.isLargeDisplay)
			|| (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ) {
			ImageView iv = (ImageView) descriptionPage.findViewById(R.id.warningDetailIcon);
			if (iv != null) {
				// The background is chosen by severity level and the foreground by warning type.
				iv.setBackgroundResource(Warning.getWarnIconBackgroundId(level));
				int resourceId = Warning.getIconIdForWarnType(warnType);
				// An id of 0 means Warning has no icon for this type, so it is logged and the
				// generic no_icon drawable is used instead.
				if (resourceId == 0) {
					Log.e("WarningDetailDescriptionPage", "getIconIdForWarnType missing warnType " + warnType);
					resourceId = R.drawable.no_icon;
				}
				try {
					iv.setImageResource(resourceId);
				} catch (java.lang.OutOfMemoryError e) {
					Log.e("WarningDetailDescriptionPage", e + " in onCreateView(...): can not set warnIcon");
				}
			}
		} else {
			View v = descriptionPage.findViewById(R.id.warningDetailIconContainer);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}

		ImageView iv = (ImageView) descriptionPage.findViewById(R.id.warningDetailIconCenter);
		// The center logo is set only while attached to an activity and when a center name was
		// passed in.
		if ( (iv != null) && (getActivity() != null) && (center != null) ) {
			int resourceId = WarningsForArea.AreaWarningSet.getCenterIconId(center);
			// An id of 0 means no logo is known for this center, and the view keeps its layout
			// default.
			if (resourceId != 0) {
				iv.setImageResource(resourceId);
				// open link if icon is clicked on
				final String url = WarningsForArea.AreaWarningSet.getCenterUrl(center);
				// An empty URL leaves the logo without a click handler.
				if (!url.equals("")) {
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
							// getActivity is read again at click time, not captured when the view
							// was built.
							getActivity().startActivity(intent);
						}
					});
				}
			}
		}

		return descriptionPage;
	}

	/**
	 * Picks one of five phrasings from the raw metre bounds, treating 9000 or more as the top and
	 * 0 or less as the ground; for example 0/0 gives "", 0/9000 the whole range, 1500/9000 "from
	 * 1500 upwards", 0/3000 "up to 3000" and 500/2000 "between 500 and 2000".
	 */
	private String getAltitudeOutputText(long min, final long max) {
		String output = "";
		int outputType;
		if ((min == 0) && (max == 0)) {
			// no height information
			outputType = 0;
		} else if ((min <= 0) && (max >= 9000)) {
			// whole altitude range
			outputType = 1;
		} else if (max >= 9000) {
			// from min upwards
			outputType = 2;
		} else if (min <= 0) {
			// from ground up to max
			outputType = 3;
		} else {
			// between (min) and (max) m
			outputType = 4;
		}
		// The case is chosen from the unconverted values above; conversion to the user's unit
		// happens only for the displayed numbers, with the unit text appended directly to each
		// number.
		Settings settings = Settings.getInstance();
		String altUnit = Converter.altitudeUnit(settings.getAltitudeUnit());
		long altitudeMax = Converter.getAltitude(max, settings.getAltitudeUnit());
		long altitudeMin = Converter.getAltitude(min, settings.getAltitudeUnit());

		switch (outputType) {
		case 0: // no height information
			output = "";
			break;
		case 1: // whole altitude range
			output = getString(R.string.warningDetailAltitude1);
			break;
		case 2: // from (min) m upwards
			// Each format string is expected to contain as many placeholders as values passed
			// here: one for cases 2 and 3, two for case 4.
			output = String.format(getString(R.string.warningDetailAltitude2), altitudeMin + altUnit);
			break;
		case 3: // from ground up to (altmax) m
			output = String.format(getString(R.string.warningDetailAltitude3), altitudeMax + altUnit);
			break;
		case 4: // between (min) and (max) m
			output = String.format(getString(R.string.warningDetailAltitude4), altitudeMin + altUnit, altitudeMax + altUnit);
			break;
		}
		return output;
	}
}
