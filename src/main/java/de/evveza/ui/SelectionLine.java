/*
 * A row of toggle buttons, one for off and up to five for the levels slight to exceptional, that
 * picks the lowest warn level to react to. Clicking a level checks it and every higher level, and
 * unchecks the lower levels and off. Clicking off unchecks all levels. The choice is kept as the
 * integer lowestSelection and turned back into a WarnLevel by getLowestSelection. Level buttons
 * beyond the count the warn type allows are hidden. Click listeners are attached only when the
 * four-argument constructor supplied a preset level.
 */
package de.evveza.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.mg.alertspro.R;

import de.evveza.Warning;

/**
 * class for the level selection. Handles logic for the toggle buttons.
 * write local variable and getter, during onClick.
 * 
 *
 */
public class SelectionLine extends LinearLayout {

	private View rootView;
	private Warning.WarnType warnType;
	private Warning.WarnLevel preWarnLevel;
	/**
	 * 1 means off, and 2 to 6 mean slight to exceptional. It stays 0 until a preset or a click
	 * sets it.
	 */
	private int lowestSelection = 0;

	public SelectionLine(Context context) {
		super(context);
		init(context);
	}

	public SelectionLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SelectionLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SelectionLine(Context context, Warning.WarnLevel preWarnLevel, Warning.WarnType type) {
		// init needs these fields, so it runs once they are set.
		super(context);
		this.preWarnLevel = preWarnLevel;
		this.warnType = type;
		init(context);
	}

	private void init(Context context) {
		// Inflating with this as root attaches the layout to this view, so every findViewById
		// below searches the inflated buttons.
		rootView = inflate(context, R.layout.selectionline, this);

		if (rootView != null) {
			// Index i holds the button for lowestSelection i + 1. The 0 at index 0 is a
			// placeholder so the indices line up; the off button is handled separately.
			final int[] resourceIds = new int[] { 0, R.id.level_slight, R.id.level_moderate, R.id.level_severe, R.id.level_extreme,
					R.id.level_exceptional };

			// set the listeners
			android.view.View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// reset the values, this implements a checkbox logic for
					// the values only
					for (int id : resourceIds) {
						// First every level is checked and off is unchecked, which also undoes the
						// toggle a ToggleButton applies to itself on click. The switch then
						// unchecks only the levels below the clicked one.
						if (id > 0) {
							((ToggleButton) rootView.findViewById(id)).setChecked(true);
						}
					}
					((ToggleButton) rootView.findViewById(R.id.level_off)).setChecked(false);

					// For example, clicking severe unchecks slight and moderate, leaves severe,
					// extreme and exceptional checked, and stores 4.
					switch (v.getId()) {
					case R.id.level_exceptional:
						((ToggleButton) rootView.findViewById(R.id.level_slight)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_moderate)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_severe)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_extreme)).setChecked(false);
						lowestSelection = 6;
						break;
					case R.id.level_extreme:
						((ToggleButton) rootView.findViewById(R.id.level_slight)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_moderate)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_severe)).setChecked(false);
						lowestSelection = 5;
						break;
					case R.id.level_severe:
						((ToggleButton) rootView.findViewById(R.id.level_slight)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_moderate)).setChecked(false);
						lowestSelection = 4;
						break;
					case R.id.level_moderate:
						((ToggleButton) rootView.findViewById(R.id.level_slight)).setChecked(false);
						lowestSelection = 3;
						break;
					case R.id.level_slight:
						lowestSelection = 2;
						break;
					// Off reverses the reset: all levels are unchecked and off is checked again.
					case R.id.level_off:
						((ToggleButton) rootView.findViewById(R.id.level_slight)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_moderate)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_severe)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_extreme)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_exceptional)).setChecked(false);
						((ToggleButton) rootView.findViewById(R.id.level_off)).setChecked(true);
						lowestSelection = 1;
						break;
					default:

						break;
					}
				}
			};

			// Level buttons whose index is above this count are hidden through their parent. For
			// example, a count of 3 hides extreme and exceptional.
			final int showSelectableCount = Warning.getSelectablePushLevelForWarnType(warnType);

			for (int i = 1; i < resourceIds.length; i++) {
				if (i > showSelectableCount) {
					final View toggle = rootView.findViewById(resourceIds[i]);
					if (toggle != null) {
						final ViewGroup group = (ViewGroup) toggle.getParent();
						if (group != null) {
							group.setVisibility(View.GONE);
						}
					}
				}
			}
			// check values
			if (preWarnLevel != null) {

				// convert the preset warn level to the local value
				lowestSelection = Warning.getWarnLevelAsInteger(preWarnLevel);
				// Listeners are attached only here, so without a preset level a click toggles a
				// button but never updates lowestSelection.
				ToggleButton buttonOff = ((ToggleButton) rootView.findViewById(R.id.level_off));
				buttonOff.setOnClickListener(click);
				for (int i = 1; i < resourceIds.length; i++) {
					ToggleButton button = ((ToggleButton) rootView.findViewById(resourceIds[i]));
					// With the preset severe (4), buttons at indices 3 to 5 are checked and those
					// at 1 and 2 are unchecked. Off is rewritten on every pass and ends false
					// after the last index unless the preset is off.
					if (lowestSelection == 1) {
						button.setChecked(false);
						buttonOff.setChecked(true);
					} else if (i >= lowestSelection - 1) {
						button.setChecked(true);
						buttonOff.setChecked(false);
					} else {
						button.setChecked(false);
						buttonOff.setChecked(false);
					}
					button.setOnClickListener(click);
				}
			}
		}
	}

	/**
	 * returns the selected level.
	 * 
	 * @return the warnLevel of the lowest selected level
	 */
	public Warning.WarnLevel getLowestSelection() {
		// Maps the stored integer back through Warning. Before any preset or click this passes 0.
		return Warning.getWarnLevel(lowestSelection);
	}

}
