/*
 * A RelativeLayout that inflates the play menu and drives a MapView's frame playback from back,
 * play/pause and forward buttons and a seek bar, and reports each button press to registered
 * observers. It also observes the MapView. When the map reports a MapParameterDescriptor array,
 * the control slides into view, sizes the seek bar to the frame count, spreads time labels from
 * the first to the last frame time, and moves the thumb to the current frame. setCurrentFrameDate
 * then writes the frame's date and time and recolours the labels. The map view is needed by every
 * playback method, so only the constructor that takes a MapView can serve them.
 */
package org.osmdroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evveza.mapengine.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class MapPlayControl extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, Observer {

    /**
     * Nine label slots along the seek bar. Slot i shows the start time plus i steps, and the last
     * slot shows the end time.
     */
    private static final int[] SEEKBAR_LABEL_CONTAINER_IDS = new int[] { R.id.seek_bar_element_container_1,
            R.id.seek_bar_element_container_2, R.id.seek_bar_element_container_3, R.id.seek_bar_element_container_4,
            R.id.seek_bar_element_container_5, R.id.seek_bar_element_container_6, R.id.seek_bar_element_container_7,
            R.id.seek_bar_element_container_8, R.id.seek_bar_element_container_9 };
    private MapView mOsmv;
    private SeekBar seekBar;
    private ImageView playPauseButton;

    /**
     * Tells outside observers which button was pressed: 0 for play, 1 for forward, 2 for back.
     */
    private final MapPlayControlClickedObservable playControlClickedObservable = new MapPlayControlClickedObservable();

    /**
     * Both formats come from the device's user date and time settings in initView. They stay null
     * in edit mode.
     */
    protected java.text.DateFormat dateFormat;
    protected java.text.DateFormat timeFormat;

    /**
     * Rebuilt on each setSeekBarLabels call and read by setCurrentFrameDate to recolour labels.
     */
    private List<SeekbarLabelElement> seekbarLabelElements = new ArrayList<MapPlayControl.SeekbarLabelElement>();

    public MapPlayControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MapPlayControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public MapPlayControl(Context context, MapView mapView) {
        super(context);
        mOsmv = mapView;
        initView();
    }

    private void initView() {
        // In the layout editor nothing is inflated or wired, so every view field stays null.
        if (isInEditMode()) {
            return;
        }
        // Inflated from XML the control has no map view to observe.
        if (mOsmv != null)
            mOsmv.addObserver(this);

        dateFormat = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
        inflate(getContext(), R.layout.menu_play, this);

        seekBar = (SeekBar) findViewById(R.id.image_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        View v = findViewById(R.id.image_forward);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onForward(v);
                    // The map steps before observers are notified, so they see the new frame.
                    playControlClickedObservable.notifyObservers(1);
                }
            });
        }

        playPauseButton = (ImageView) findViewById(R.id.image_play);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlay(v);
                    playControlClickedObservable.notifyObservers(0);
                }
            });
        }

        v = findViewById(R.id.image_back);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack(v);
                    playControlClickedObservable.notifyObservers(2);
                }
            });
        }

    }

    /**
     * Replaces the internal click handlers, so after this call the buttons no longer step the map
     * or notify the clicked observable.
     */
    public void setListener(OnClickListener listener) {
        View v = findViewById(R.id.image_forward);
        if (v != null) {
            v.setOnClickListener(listener);
        }

        v = findViewById(R.id.image_back);
        if (v != null) {
            v.setOnClickListener(listener);
        }

        playPauseButton = (ImageView) findViewById(R.id.image_play);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(listener);
        }

    }

    /**
     * A null listener also disables the seek bar. Any listener replaces this class, so
     * onProgressChanged stops moving the map.
     */
    public void setSeekbarListener(SeekBar.OnSeekBarChangeListener listener) {

        seekBar = (SeekBar) findViewById(R.id.image_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
            if (listener == null) {
                seekBar.setEnabled(false);
            }
        }
    }

    public void onPlay(View view) {
        // playPause returns true when playback has stopped, so the button is given the inverse.
        boolean isStopped = mOsmv.playPause();
        updatePlayPauseButton(!isStopped);
    }


    public void setCurrentFrameDate(Date date) {
        TextView tv = (TextView) findViewById(R.id.day_date);
        if (tv != null)
            tv.setText(dateFormat.format(date));
        
        tv = (TextView) findViewById(R.id.day_name);
        if (tv != null)
            tv.setText(new SimpleDateFormat("EE", Locale.getDefault()).format(date));

        tv = (TextView) findViewById(R.id.label);
        if (tv != null) {
            tv.setText(timeFormat.format(date));
        }

        // Labels whose time is after the shown frame get one colour. Labels at or before it get
        // the other. Labels with no date are left as they are.
        if (seekbarLabelElements.size() > 0) {
            for (SeekbarLabelElement seekbarLabelElement : seekbarLabelElements) {

                Date elementDate = seekbarLabelElement.getDate();
                if (elementDate != null) {
                    int color = getContext().getResources().getColor(
                            elementDate.after(date) ? R.color.MapEngine_MenuBackground : R.color.MapEngine_TalneLioColor);
                    seekbarLabelElement.setColor(color);
                }
            }
        }
    }

    /**
     * Playing shows the pause icon and stopped shows the play icon, so the button offers the
     * opposite action.
     */
    public void updatePlayPauseButton(boolean isPlaying) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.icpause);
        }
        else {
            playPauseButton.setImageResource(R.drawable.ic_play);
        }

    }

    public void onForward(View view) {
        mOsmv.next();
        // A manual step always shows the play icon.
        updatePlayPauseButton(false);
    }

    public void onBack(View view) {
        mOsmv.previous();
        updatePlayPauseButton(false);
    }

    /**
     * The limit is the highest frame index, so update passes frameCount - 1.
     */
    public void limitScrollbar(int limit) {
        seekBar.setMax(limit);
    }

    public void updateScrollbar(int currentFrame) {
        seekBar.setProgress(currentFrame);
    }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        // Only drags by the user move the map. This keeps updateScrollbar's programmatic progress
        // changes from calling setAt again.
        if (fromUser) {
            mOsmv.setAt(progress);
            updatePlayPauseButton(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, so each
     * notification sets the flag before boxing the button code.
     */
    public class MapPlayControlClickedObservable extends Observable {
        public void notifyObservers(int which) {
            setChanged();
            super.notifyObservers(Integer.valueOf(which));
        }
    }

    public void unregisterPlayControlClickedObserver(Observer observer) {
        if (observer != null) {
            playControlClickedObservable.deleteObserver(observer);
        }
    }

    public void registerPlayControlClickedObserver(Observer observer) {
        if (observer != null) {
            playControlClickedObservable.addObserver(observer);
        }
    }

    /**
     * Runs only when the visibility changes. Showing slides in from the bottom and any other value
     * slides out. Visibility is set before the animation starts, and without the animation it is
     * still applied.
     */
    private void animateVisibility(int visibility) {
        final int currentVisibility = getVisibility();
        if (currentVisibility != visibility) {
            Animation an = AnimationUtils.loadAnimation(getContext(),
                    visibility == VISIBLE ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
            if (an != null) {
                setVisibility(visibility);
                startAnimation(an);
            }
            else
                setVisibility(visibility);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other notifications from the map view are ignored.
        if (data instanceof MapParameterDescriptor[]) {
            animateVisibility(VISIBLE);

            updatePlayPauseButton(mOsmv.isPlay());
            limitScrollbar(mOsmv.getFrameCount() - 1);
            Date startDate = mOsmv.firstDtg().getTime();
            Date endDate = mOsmv.lastDtg().getTime();
            setSeekBarLabels(startDate, endDate);
            // A current frame outside 0 to frameCount - 1 puts the thumb at 0.
            updateScrollbar(mOsmv.atFrame() >= 0 && mOsmv.atFrame() < mOsmv.getFrameCount() ? mOsmv.atFrame() : 0);
            // Example: with 10 frames and a progress count of 3, secondary progress is 9 - 3 = 6.
            seekBar.setSecondaryProgress(mOsmv.getFrameCount() - 1 - mOsmv.getProgressCount());
            invalidate();
        }
    }

    /**
     * Nothing changes unless both dates are set, and the old labels are kept in that case.
     */
    private void setSeekBarLabels(Date startDate, Date endDate) {

        if (startDate != null && endDate != null) {
            seekbarLabelElements.clear();

            long diffMinutes = diffInMinutes(startDate, endDate);
            // Nine slots give eight gaps. Example: 00:00 to 08:00 is 480 minutes, so the step is
            // 60 and labels fall at 00:00, 01:00 and on to 07:00. A span of 500 minutes truncates
            // to a 62-minute step, which leaves a 66-minute last gap.
            long stepInMinutes = diffMinutes / (SEEKBAR_LABEL_CONTAINER_IDS.length - 1);
            for (int i = 0; i < SEEKBAR_LABEL_CONTAINER_IDS.length - 1; i++) { // the last container is set to the end date below
                setSeekBarLabelElement(SEEKBAR_LABEL_CONTAINER_IDS[i], addMinutesToDate(i * stepInMinutes, startDate));
            }
            setSeekBarLabelElement(SEEKBAR_LABEL_CONTAINER_IDS[SEEKBAR_LABEL_CONTAINER_IDS.length - 1], endDate);
        }
    }

    private void setSeekBarLabelElement(int containerId, Date time) {
        // Slots missing from the layout are skipped, so the list can hold fewer than nine
        // elements.
        ViewGroup place = (ViewGroup) findViewById(containerId);
        if (place != null) {
            SeekbarLabelElement seekbarLabelElement = new SeekbarLabelElement(place, time, timeFormat);
            seekbarLabelElements.add(seekbarLabelElement);
        }
    }

    /**
     * Wraps one label slot. It keeps the slot's direct TextView children so they can be recoloured
     * together, along with the time the slot stands for.
     */
    private static class SeekbarLabelElement {
        List<TextView> textViews = new ArrayList<TextView>();
        Date date;

        public SeekbarLabelElement(ViewGroup viewGroup, Date date, java.text.DateFormat timeFormat) {
            // With a null group or date, the element has no TextViews and a null date, and
            // setCurrentFrameDate skips it.
            if (viewGroup != null && date != null) {
                this.date = date;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View nextChild = viewGroup.getChildAt(i);
                    if (nextChild instanceof TextView) {
                        textViews.add((TextView) nextChild);
                    }
                }
                // Text is written only when the slot has exactly two TextViews, and only into the
                // first. The other one is still recoloured.
                if (textViews.size() == 2) {
                    if (timeFormat != null) {                        
                        textViews.get(0).setText(timeFormat.format(date));
                    }
                }
            }
        }

        public void setColor(int color) {
            for (TextView textView : textViews) {
                textView.setTextColor(color);
            }
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * toMinutes truncates any leftover seconds. Missing dates give 0, and an end before the start
     * gives a negative result.
     */
    private static long diffInMinutes(Date startDate, Date endDate) {
        long res = 0;
        if (endDate != null && startDate != null) {
            long diff = endDate.getTime() - startDate.getTime();
            res = TimeUnit.MILLISECONDS.toMinutes(diff);
        }
        return res;
    }

    private static Date addMinutesToDate(long minutes, Date beforeTime) {
        Date date = null;
        if (beforeTime != null) {            
            final long curTimeInMs = beforeTime.getTime();
            // 60000 milliseconds per minute. Example: 90 minutes adds 5,400,000 ms.
            date = new Date(curTimeInMs + (minutes * 60000));
        }
        return date;
    }
}
