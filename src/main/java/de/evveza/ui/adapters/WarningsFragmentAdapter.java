/*
 * Binds a list of per-place warning entries to list rows, each row showing the strongest current
 * warning or, when there is none, a weather symbol. getView first reuses an entry cached in
 * AlertsProApplication. When nothing is cached, or the cached entry is older than the minimum
 * update interval, it starts one background thread for that entry. The thread asks WarningsForArea
 * for the area's warnings and FeedProxy for a forecast, then applies the result on the UI thread
 * through updateViewHolder. The adapter also observes FeedProxy, so forecasts that arrive later
 * redraw the row they were requested with, as long as the row still shows that place. Rows flagged
 * as refreshed are animated, and those animations are cleared before every notifyDataSetChanged.
 */
package de.evveza.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.Warning;
import de.evveza.Warning.WarnLevel;
import de.evveza.Warning.WarnType;
import de.evveza.model.AlertsProAutoLocationProvider;
import de.evveza.model.AlertsProLocation;
import de.evveza.model.WarningSet;
import de.evveza.parser.WarningsForArea;
import de.evveza.parser.WarningsForArea.AreaWarningSet;
import de.evveza.tools.StoreTools;
import de.evveza.ui.fragments.WarningDetailsFragment;
import de.evveza.ui.fragments.WarningsFragment;
import de.evveza.ui.fragments.WarningsFragment.WarningFragmentEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class WarningsFragmentAdapter extends BaseAdapter implements Observer
{
  private static final String  TAG                      = "WarningsFragmentAdapter";
  /**
   * Entries may be replaced in place by their cached versions in getView. Positions double as item
   * ids.
   */
  private List<WarningFragmentEntry> valueList;
  private Activity             activity;
  private FeedProxy            feedProxy                = null;
  /**
   * Row views currently running the refresh animation. getView adds to this list, the timer
   * callback removes rows on the UI thread, and stopRunningAnimation empties it.
   */
  private List<View>           currentlyAnimatedRows    = new ArrayList<View>();

  /**
   * With a null activity no FeedProxy is set up. The update thread then gets no forecast, and this
   * observer is never registered.
   */
  public WarningsFragmentAdapter(Activity activity, List<WarningFragmentEntry> list)
  {
    this.activity = activity;
    this.valueList = list;
    if(null != activity) {
      feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(activity));
      feedProxy.setCacheDir(activity.getCacheDir().getAbsolutePath());
      feedProxy.setObserver(this);
    }
  }

  /**
   * Drops this adapter from the proxy's observers so it stops receiving forecasts. Call it when
   * the list is torn down.
   */
  public void unregister()
  {
    if(null != feedProxy) {
      feedProxy.removeObserver(this);
    }
  }

  @Override
  public int getCount()
  {
    return valueList.size();
  }

  @Override
  public Object getItem(int position)
  {
    return valueList.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are plain positions, so they change whenever the list order changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    // A new row is inflated when there is nothing to recycle or the recycled view carries another
    // tag type. If the activity is null or inflation fails, the given view is returned unchanged,
    // possibly null.
    if(null == convertView || !(convertView.getTag() instanceof ViewHolder)) {
      if(null != activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(null != inflater) {
          convertView = inflater.inflate(R.layout.warnslayoutholder, parent, false);
          if(null != convertView) {
            final ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
          }
        }
      }
    }

    if(null != convertView) {

      final ViewHolder holder = (ViewHolder)convertView.getTag();

      if(null != holder) {
        // Remembers which place this row is bound to now, so results that arrive later for a
        // recycled row can be recognised and skipped.
        holder.shown = valueList.get(position).getLocation();

        if(valueList.get(position) != null && valueList.get(position).getLocation() instanceof AlertsProLocation) {
          final String areaId = ((AlertsProLocation)valueList.get(position).getLocation()).getAreaId();
          // The selected ids are held in one string, so contains is a substring test on the area
          // id.
          if(null != WarningsFragment.getSelectedIds() && WarningsFragment.getSelectedIds().contains(areaId)) {
            if(null != activity) {
              // Dropping the cached entry makes setFromCache below null, which forces a fresh
              // fetch for this row while it is highlighted.
              AlertsProApplication.removeFromCache(valueList.get(position).getLocation());
              currentlyAnimatedRows.add(holder.wholeView);
              final Animation a = AnimationUtils.loadAnimation(activity, R.anim.had_been_refreshed_alpha);
              holder.wholeView.startAnimation(a);

              // After 5000 ms the animation is cleared on the UI thread, and the area id is
              // removed from the selected-id string by replacing it with an empty string.
              new Timer().schedule(new TimerTask() {
                @Override
                public void run()
                {
                  if(null != activity) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run()
                      {
                        holder.wholeView.clearAnimation();
                        currentlyAnimatedRows.remove(holder.wholeView);
                      }
                    });
                  }
                  // This runs on the timer's thread, not on the UI thread.
                  WarningsFragment.updateSelectedId(WarningsFragment.getSelectedIds().replace(areaId, ""));
                }

              }, 5000);
            }
          }
        }

        WarningFragmentEntry setFromCache = AlertsProApplication.cacheGet(valueList.get(position).getLocation());

        if(null != holder.location) {
          Location l = valueList.get(position).getLocation();
          if(null != l) {
            holder.location.setText(l.getName());
            if(l instanceof AutoLocation) {
              holder.location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mylocation, 0, 0, 0);
            }
            else if((!MainActivity.isLargeDisplay && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || MainActivity.isLargeDisplay) {
              holder.location.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
          }
        }

        // The cut-off time is now minus the interval. For example, with an interval of 15, an
        // entry last updated 20 minutes ago lies before the cut-off and is refetched; one updated
        // 10 minutes ago is not.
        final Calendar nextMinUpdateIndicator = Calendar.getInstance();
        nextMinUpdateIndicator.add(Calendar.MINUTE, -AlertsProApplication.getMinWarningUpdateInterval());

        // The cached entry replaces the list entry only while no fetch is running. Otherwise the
        // running thread, which writes into the old entry object, would update an entry no longer
        // in the list.
        if(setFromCache != null && valueList.get(position).getThread() == null) {
          updateViewHolder(setFromCache, holder);
          valueList.set(position, setFromCache);
        }

        // trigger a new update if there are no values in our cache yet or if the value is old.
        if(null == setFromCache || (null != setFromCache.getLastUpdateDate() && (nextMinUpdateIndicator.after(setFromCache.getLastUpdateDate())))) {
          // The entry's thread field serves as a busy flag. It is set before start and cleared in
          // the UI callback, so one entry never has two fetches at once. A cached entry with a
          // null update date is never refetched here.
          if(valueList.get(position).getThread() == null) {

            if(valueList.get(position).getThread() == null) {

              final WarningFragmentEntry fSet = valueList.get(position);

              // The runnable keeps the cached entry so it can fall back to it if the new fetch
              // returns no warnings.
              Thread updateThread = new Thread(getUpdateRunnable(setFromCache, fSet, holder, position));
              valueList.get(position).setUpdateThread(updateThread);

              if(null != holder.progress && !StoreTools.isRunningTest()) {
                holder.progress.setVisibility(View.VISIBLE);
              }

              // Registered here; the registration is cleared either by updateViewHolder or by the
              // callback's path for recycled rows.
              WarningsFragment.registerRefresh(valueList.get(position).getLocation());

              valueList.get(position).getThread().start();
            }
          }
        }
      }
    }

    return convertView;
  }

  @Override
  public void notifyDataSetChanged()
  {
    // Rows are about to be rebound, so animations on views that may now show other places are
    // stopped first.
    stopRunningAnimation();
    super.notifyDataSetChanged();
  }

  public void stopRunningAnimation()
  {
    for (View v : currentlyAnimatedRows) {
      v.clearAnimation();
    }
    currentlyAnimatedRows.clear();
  }

  /**
   * Builds the worker job: both network calls run on the worker thread, then everything that
   * touches views runs on the UI thread. fSet is written from both threads.
   */
  private Runnable getUpdateRunnable(final WarningFragmentEntry setFromCache, final WarningFragmentEntry fSet, final ViewHolder holder, final int pos)
  {
    return new Runnable() {
      public void run()
      {
        // Null means no area id or no result; fSet then keeps whatever warnings it already had.
        final WarningSet warnings = requestAllWarningsFromServer(fSet.getLocation());
        if(null != warnings) {
          fSet.setWarningSet(warnings);
        }

        // The holder is passed along with the request; update() only acts on forecasts whose data
        // is a ViewHolder.
        final Object data = null != feedProxy ? feedProxy.fetchWidgetFeed(fSet.getLocation(), holder) : null;

        activity.runOnUiThread(new Runnable() {
          @Override
          public void run()
          {
            // The row may have been recycled for another place during the fetch; then only the
            // entry and the cache take the result.
            final boolean shown = holder.shown == fSet.getLocation();
            if(data instanceof Forecast) {
              if(((Forecast)data).getLastObs() != null && holder.weatherIcon != null) {
                try {
                  // The symbol must parse as an integer. Otherwise the error is logged and the
                  // previous symbol stays.
                  int symbolId = Integer.parseInt(((Forecast)data).getLastObs().getSymbol().toString());
                  fSet.setSymbol(symbolId);
                  if(shown) {
                    updateWeatherIcon(symbolId, holder.weatherIcon);
                  }
                  forceFooter(fSet.getLastUpdateDate());
                }
                catch (NumberFormatException e) {
                  Log.e(TAG, e + " in getUpdateRunnable(...) : can not set symbol");
                }
              }
            }

            // For a recycled row the cache still takes the result and the refresh registration is
            // cleared. The thread field is reset so the entry can be fetched again.
            if(!shown) {
              if(null != fSet.getAllWarnings()) {
                AlertsProApplication.addToCache(fSet.getLocation(), fSet);
              }
              WarningsFragment.unRegisterRefresh(activity, fSet.getLocation());
              fSet.setUpdateThread(null);
              return;
            }

            // if warning data could be fetched...
            if(null != fSet.getAllWarnings()) {
              AlertsProApplication.addToCache(fSet.getLocation(), fSet);

              holder.set = fSet;
              // ...update UI
              updateViewHolder(fSet, holder);
              forceFooter(fSet.getLastUpdateDate());
            }
            // if our warning update failed or we got no results...
            else {
              // With no new warnings, a cached entry with warnings is drawn instead and the method
              // returns early, after resetting the thread field itself.
              if(null != setFromCache && null != setFromCache.getAllWarnings()) {
                updateViewHolder(setFromCache, holder);
                holder.set = setFromCache;
                fSet.setUpdateThread(null);
                forceFooter(setFromCache.getLastUpdateDate());
                return;
              }
              else {
                // Nothing usable exists. Drawing the empty entry shows the no-data state, and the
                // cache is emptied for this place so the next bind fetches again.
                Log.e(TAG, "emtpy cache...");
                updateViewHolder(fSet, holder);
                holder.set = null;
                AlertsProApplication.removeFromCache(fSet.getLocation());
              }
            }

            // Without this reset, getView would never start another fetch for this entry.
            fSet.setUpdateThread(null); // set to null so we are able to refresh
          }
        });
      }
    };
  }

  /**
   * Both side strips get the same colour; either strip may be missing from the layout.
   */
  private static void setColorIndicators(final ViewHolder holder, final int levelColor)
  {
    if(null != holder.warnColorIndicatorLeft) {
      holder.warnColorIndicatorLeft.setBackgroundColor(levelColor);
    }
    if(null != holder.warnColorIndicatorRight) {
      holder.warnColorIndicatorRight.setBackgroundColor(levelColor);
    }
  }

  /**
   * Recomputes the entry's summary from its warnings: level, time and type are reset, then the
   * warning with the highest level integer wins. Because the comparison is strict, ties keep the
   * first one. For example, levels 1, 3, 3 select the second warning. With a null activity no
   * warning is picked and the type stays "no warning".
   */
  private void updateViewHolder(final WarningFragmentEntry set, final ViewHolder holder)
  {
    final List<AreaWarningSet> allWarningsForArea = set.getAllWarnings();
    if(null != allWarningsForArea) {

      int j = 0;

      set.setWarnLevel(WarnLevel.WARN_LEVEL_INVALID);
      set.setTime("");
      set.setWarnType(WarnType.TYPE_NOWARNING);

      for (j = 0; j < allWarningsForArea.size(); j++) {

        final WarnLevel currentWarnLevel = allWarningsForArea.get(j).getWarnLevel();
        if(Warning.getWarnLevelAsInteger(currentWarnLevel) > Warning.getWarnLevelAsInteger(set.getWarnLevel()) && null != activity) {
          set.setWarnLevel(currentWarnLevel);
          set.setTime(getTimeString(allWarningsForArea.get(j).getDtgStart(), allWarningsForArea.get(j).getDtgEnd(), true, activity));
          set.setWarnType(allWarningsForArea.get(j).getType());
        }
      }

      if(null != holder.time) {
        // A warning shows its time span; without one, the time view shows the no-warning type
        // title instead.
        if(set.getWarnType() != WarnType.TYPE_NOWARNING) {
          holder.time.setText(set.gettime());
        }
        else {
          holder.time.setText(set.getWarnTypeTitle());
        }

        // remove the compound drawables of the time view
        if((!MainActivity.isLargeDisplay && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || MainActivity.isLargeDisplay) {
          if(null != holder.time) {
            holder.time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          }
        }
      }

      if(null != holder.warnType) {
        if(set.getWarnType() != WarnType.TYPE_NOWARNING) {
          holder.warnType.setText(set.getWarnTypeTitle());
          holder.warnType.setVisibility(View.VISIBLE);
          holder.weatherIcon.setVisibility(View.INVISIBLE);
        }
        else {
          holder.warnType.setVisibility(View.INVISIBLE);
          holder.weatherIcon.setVisibility(View.VISIBLE);
        }
      }

      if(null != holder.warnIcon) {
        if(set.getWarnType() != WarnType.TYPE_NOWARNING) {
          holder.warnIcon.setImageDrawable(set.getWarnTypeIcon());
          holder.warnIcon.setVisibility(View.VISIBLE);
          holder.weatherIcon.setVisibility(View.INVISIBLE);
        }
        else if(set.getSymbol() != -1) {
          updateWeatherIcon(set.getSymbol(), holder.weatherIcon);
          holder.weatherIcon.setVisibility(View.VISIBLE);
          holder.warnIcon.setVisibility(View.INVISIBLE);
          holder.emergencyReloadBreakCount = 0;
        }
        else if(null != activity) {
          holder.warnIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.nodata));
          holder.warnIcon.setVisibility(View.VISIBLE);
          holder.weatherIcon.setVisibility(View.INVISIBLE);
          holder.warnType.setText(R.string.noInternet);
          holder.warnType.setVisibility(View.VISIBLE);

          // drop the cached entry and retry a limited number of times
          AlertsProApplication.removeFromCache(set.getLocation());
          if(holder.emergencyReloadBreakCount < 5) {
            new DelayedReload().execute("");
            holder.emergencyReloadBreakCount++;
          }
        }
      }

      // The colour comes from the winning warning level chosen above.
      setColorIndicators(holder, set.getWarnColor());

      if(null != holder.countIndicator) {
        // A count badge appears only for two or more warnings; with one or none it is removed from
        // the layout.
        if(allWarningsForArea.size() > 1) {
          holder.countIndicator.setText(Integer.toString(allWarningsForArea.size()));
          holder.countIndicator.setVisibility(View.VISIBLE);
        }
        else {
          holder.countIndicator.setVisibility(View.GONE);
        }
      }
    }
    else {
      // A null warning list means nothing was fetched, so the row shows no data and the
      // invalid-level colour.
      if(null != holder.warnIcon && null != activity) {
        holder.warnIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.nodata));
      }

      setColorIndicators(holder, ContextCompat.getColor(activity, Warning.getWarnColorID(WarnLevel.WARN_LEVEL_INVALID)));

      if(null != holder.warnType) {
        holder.warnType.setText(R.string.noInternet);
      }
    }

    // hide the progress
    if(null != holder.progress) {
      holder.progress.setVisibility(View.GONE);
    }

    // Every redraw, including redraws from cached data in getView, ends the refresh registration
    // for the place.
    WarningsFragment.unRegisterRefresh(activity, set.getLocation());
  }

  /**
   * Resource or null errors while drawing the symbol are logged, and the image is left as it was.
   */
  private void updateWeatherIcon(int symbolId, final ImageView imageView)
  {
    try {
      if(null != imageView && null != activity) {
        AlertsProApplication.getSymbolProvider(activity.getApplicationContext()).setIcon(imageView, symbolId);
        imageView.setColorFilter(ContextCompat.getColor(activity, R.color.weatherOverrideColor));
      }
    }
    catch (NotFoundException e) {
      Log.e(TAG, "can not set weatherSymbol -> setWeather(Forecast, ImageView):", e);
    }
    catch (NullPointerException e) {
      Log.e(TAG, "setWeather(Forecast, ImageView): NullPointerException", e);
    }
  }

  /**
   * Only the two area-bearing location types give an id; any other location returns null without
   * contacting the server. The language is the default locale's language in lower case, for
   * example "de".
   */
  public static WarningSet requestAllWarningsFromServer(final Location location)
  {
    String areaID = "";

    if(location instanceof AlertsProLocation) {
      areaID = ((AlertsProLocation)location).getAreaId();
    }
    else if(location instanceof AlertsProAutoLocationProvider) {
      areaID = ((AlertsProAutoLocationProvider)location).getAreaId();
    }

    if(!areaID.equals("")) {
      return WarningsForArea.getWarnings(areaID, Locale.getDefault().getLanguage().toLowerCase());
    }
    return null;
  }

  /**
   * The timestamps are in seconds. The short form shows "begins at" plus the start before the
   * warning starts, and "ends at" plus the end once it has started. The long form shows start " -
   * " end. At exactly the start time the current time is not after the start, so the short form
   * still shows the beginning.
   */
  public static String getTimeString(long begins, long ends, boolean shortVersion, Context context)
  {
    DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
    Date startDate = getDate(begins);
    Date current = new Date(System.currentTimeMillis());

    String timeText = "";

    if(!current.after(startDate) || !shortVersion) {
      if(shortVersion) {
        timeText += context.getString(R.string.beginsAt) + " ";
      }

      // A start less than a day ahead, or already past, gives a relative day text plus the clock
      // time. Later starts show a short date without year.
      if(startDate.getTime() - current.getTime() < DateUtils.DAY_IN_MILLIS) {
        timeText += String.valueOf(DateUtils.getRelativeTimeSpanString(startDate.getTime(), current.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_WEEKDAY)) + " "
            + df.format(startDate.getTime());
      }
      else {
        timeText += WarningDetailsFragment.getShortDateInstanceWithoutYears(Locale.getDefault()).format(startDate.getTime()) + " " + df.format(startDate.getTime());
      }
    }

    if(current.after(startDate) || !shortVersion) {
      if(shortVersion) {
        timeText += context.getString(R.string.endsAt) + " ";
      }
      else {
        timeText += " - ";
      }
      final Date endDate = getDate(ends);
      final long div = endDate.getTime() - current.getTime();

      // End text depends on the time left. Under two days it is a relative day text, under six
      // days the weekday name, for example an end three days away shows the weekday and time.
      // Longer spans show a short date without year.
      if(div < (2 * DateUtils.DAY_IN_MILLIS)) {
        timeText += String.valueOf(DateUtils.getRelativeTimeSpanString(endDate.getTime(), current.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_WEEKDAY)) + " "
            + df.format(endDate.getTime());
      }
      else if(div < (6 * DateUtils.DAY_IN_MILLIS)) {
        // The weekday name uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        timeText += sdf.format(endDate) + " " + df.format(endDate.getTime());
      }
      else {

        timeText += WarningDetailsFragment.getShortDateInstanceWithoutYears(Locale.getDefault()).format(endDate.getTime()) + " " + df.format(endDate.getTime());
      }
    }
    return timeText;
  }

  /**
   * Converts seconds to a Date, for example 60 becomes 60,000 ms after the epoch.
   */
  public static Date getDate(final long timeStamp)
  {
    return new Date(timeStamp * 1000);
  }

  /**
   * Caches the row's child views. Any lookup may be null if the layout lacks that id, which is why
   * most uses check first.
   */
  private static class ViewHolder
  {
    public ViewHolder(View view)
    {
      super();
      wholeView = view;
      hightlightView=view.findViewById(R.id.highlight);
      location = (TextView)view.findViewById(R.id.entryRowLocation);
      time = (TextView)view.findViewById(R.id.entryRowTime);
      warnType = (TextView)view.findViewById(R.id.entryRowWarningType);
      countIndicator = (TextView)view.findViewById(R.id.entryRowCount);
      warnIcon = (ImageView)view.findViewById(R.id.entryRowWarningIcon);
      weatherIcon = (ImageView)view.findViewById(R.id.entryRowWeatherIcon);
      warnColorIndicatorLeft = view.findViewById(R.id.warnColorIndicatorLeft);
      warnColorIndicatorRight = view.findViewById(R.id.entryRowWarningLevelIconRight);
      progress = view.findViewById(R.id.entryRowWaitForResponseProgress);
    }

    public View wholeView;
    public View hightlightView;
    public TextView location;
    public TextView time;
    public TextView warnType;
    public TextView countIndicator;
    public ImageView warnIcon;
    public ImageView weatherIcon;
    public View warnColorIndicatorLeft;
    public View warnColorIndicatorRight;
    public View progress;
    /**
     * The entry last drawn into this row by the fetch path; update() redraws it when a forecast
     * arrives.
     */
    public WarningFragmentEntry set;
    /**
     * The place the row was last bound to.
     */
    public Location shown;
    /**
     * Counts no-data reloads triggered for this row, limited to five, and reset when a weather
     * symbol is shown.
     */
    public int emergencyReloadBreakCount = 0;
  }

  /**
   * Waits 200 ms off the UI thread, then triggers notifyDataSetChanged on the UI thread. Rebinding
   * then refetches, because the cache entry was dropped.
   */
  private class DelayedReload extends AsyncTask<String, Void, String>
  {
    @Override
    protected String doInBackground(String... arg0)
    {
      try {
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
        // The sleep is cut short, the interrupt status is cleared, and the reload still proceeds.
        Thread.interrupted();
      }

      return "Executed";
    }

    @Override
    protected void onPostExecute(String result)
    {
      WarningsFragmentAdapter.this.notifyDataSetChanged();
    }
  }

  /**
   * Feed results are redrawn on the UI thread for the holder they were requested with, while it
   * still shows their place.
   */
  @Override
  public void update(Observable observable, Object data)
  {
    if(data instanceof Forecast) {
      final Forecast fc = (Forecast)data;
      // Only forecasts that carry a last observation and were requested with a holder are handled.
      if(fc.getData() instanceof ViewHolder && null != fc && fc.getLastObs() != null) {
        final ViewHolder holder = (ViewHolder)fc.getData();
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run()
          {
            // a forecast for a place the row no longer shows is not drawn into it
            if(holder.shown != fc.getLocation()) {
              return;
            }
            try {
              final int symbolId = Integer.parseInt(fc.getLastObs().getSymbol().toString());
              updateWeatherIcon(symbolId, holder.weatherIcon);
              // Without a drawn entry only the icon is updated; otherwise the symbol is stored and
              // the whole row is redrawn with it.
              if(null != holder.set) {
                holder.set.setSymbol(symbolId);
                WarningsFragmentAdapter.this.updateViewHolder(holder.set, holder);
              }
            }
            catch (NumberFormatException e) {
              Log.e(TAG, e + " in update(...) : can not set symbol");
            }
          }
        });
      }
    }
  }

  /**
   * The footer shows the given update time, and only when the host is the main activity.
   */
  private void forceFooter(Calendar calendar)
  {
    if(activity instanceof MainActivity) {
      ((MainActivity)activity).showFooter(calendar);
    }
  }
}
