/*
 * Exercises the home-screen widget. placeWidget() creates a widget through the shadow manager,
 * drains the services its first update started and picks a favourite in the configuration
 * activity. runWidgetJob() takes the next started WidgetService intent, runs that service until it
 * stops itself and returns the widget ids in its job extras. Because runWidgetJob consumes the
 * started-service queue and skips unrelated entries, tests must drain or run jobs in the order
 * they were started.
 */
package de.evveza.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.alertspro.PushDelivery;
import com.mg.framework.talnelio.model.Location;

import de.evveza.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: configured for a favourite, drawn from the stand-in server, refreshed
 * after a push for its place.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The application context, shared by the widget manager, the configuration lookup and the
	 * resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	/**
	 * Places a widget and chooses the favourite in its configuration screen.
	 */
	private int placeWidget(String favourite) {
		// Creating the widget runs the provider's update, whose started services are drained
		// below.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		// the update of a widget with no place yet draws nothing
		drainStartedServices();
		Activity configure = Robolectric.buildActivity(WidgetConfigurationActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		ListView list = (ListView) configure.findViewById(R.id.widget_favourites);
		// Clicks every row equal to the name; the activity must then finish with OK and return the
		// widget id, as the widget host expects.
		for (int i = 0; i < list.getCount(); i++) {
			if (favourite.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	/**
	 * The next widget job that was started; it is run and waited for.
	 */
	private int[] runWidgetJob() throws Exception {
		Intent job;
		// Discards started services that are not WidgetService; an empty queue fails with "no
		// widget job".
		do {
			job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertTrue("no widget job", job != null);
		} while (!WidgetService.class.getName().equals(job.getComponent().getClassName()));
		// Runs the job with flags 0 and start id 1.
		ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, job).create().startCommand(0, 1);
		// Waits up to 20 seconds of real time for the service to stop itself, idling the main
		// looper every 20 ms so posted work runs.
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The ids are read from the int array in the job's extras bundle.
		return job.getBundleExtra("com.firebase.jobdispatcher.extras").getIntArray("com.mg.alertspro.extra.widget.ids");
	}

	private String text(int id, int view) {
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}

	private void drainStartedServices() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	@Test
	public void configuredWidgetShowsTheHighestWarningOfItsPlace() throws Exception {
		Location berlin = PushDelivery.favourite("Berlin");
		int id = placeWidget("Berlin");
		// The configuration stored the favourite's location id for this widget.
		assertEquals(berlin.getId(), WidgetConfigurationActivity.getLocationIdForWidgetInstance(context, id));
		// the choice draws the widget
		assertArrayEquals(new int[]{id}, runWidgetJob());

		View widget = widgets.getViewFor(id);
		assertEquals("Berlin", text(id, R.id.widget_location));
		// storm (level 3) outranks the thunderstorm (level 2)
		assertEquals(ContextCompat.getColor(context, R.color.warning_level_3), ((ColorDrawable) widget.findViewById(R.id.widget_level).getBackground()).getColor());
		assertEquals(R.drawable.warn_storm, shadowOf(((ImageView) widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
		// The time text begins with the "ends at" string.
		assertTrue(text(id, R.id.widget_time).startsWith(context.getString(R.string.endsAt)));
	}

	@Test
	public void pushForItsPlaceRefreshesTheWidget() throws Exception {
		PushDelivery.pushesOn("Berlin");
		// Both widgets are configured, but draining discards their jobs unrun, so the Berlin
		// widget still shows an empty place name.
		int london = placeWidget("London");
		int berlin = placeWidget("Berlin");
		drainStartedServices();
		assertEquals("", text(berlin, R.id.widget_location));

		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		// Advances the looper clock by 120 seconds, so delayed work started by the push gets to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		// The job refreshes only the Berlin widget; London's stays empty and no further service is
		// queued.
		assertArrayEquals(new int[]{berlin}, runWidgetJob());
		assertEquals("Berlin", text(berlin, R.id.widget_location));
		assertEquals("", text(london, R.id.widget_location));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
