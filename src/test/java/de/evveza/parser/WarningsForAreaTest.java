/*
 * Calls the static fetchers of WarningsForArea and checks the WarningSet they parse. Warnings are
 * fetched by area id plus a language code, by a URL that AlertsProUrlBuilder builds for a point,
 * and from an endpoint whose reply is not a warning list. An AreaWarningSet must also survive a
 * round trip through getJSONObject and the string constructor, field by field. An area with no
 * warnings yields an empty set, while a reply of the wrong kind yields null.
 */
package de.evveza.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.Warning;
import de.evveza.model.WarningSet;
import de.evveza.parser.WarningsForArea.AreaWarningSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Against the stand-in server (stubs/server), whose warnings.txt gives Berlin's area a storm and
 * a thunderstorm, New York's a thunderstorm and an air quality alert, and Bremen's none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarningsForAreaTest {

	@Test
	public void areaWarningsComeFromTheServerAndSurviveTheirJsonForm() throws Exception {
		// The first argument is the area id, as AlertsProLocation reports it, and the second is
		// the language of the texts.
		WarningSet set = WarningsForArea.getWarnings("UWZDE10115", "en");

		assertNotNull(set);
		assertNotNull(set.getLastUpdate());
		assertEquals(2, set.getWarnings().size());
		AreaWarningSet storm = set.getWarnings().get(0);
		assertEquals(Warning.WarnType.STORM, storm.getType());
		assertEquals(Warning.WarnLevel.WARN_LEVEL_3, storm.getWarnLevel());
		// Start and end are compared in seconds, so the milliseconds are divided by 1000. The
		// storm has to be active at the moment the test runs.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(storm.getDtgStart() <= now && now < storm.getDtgEnd());
		assertEquals("Storm gusts of up to 90 km/h from the west.", storm.getLongDescription());
		// A non-zero id means an icon resource was found for the storm's center.
		assertNotEquals(0, AreaWarningSet.getCenterIconId(storm.getCenter()));

		// The copy is parsed from the string form of the JSON, so each field compared below must
		// be written by getJSONObject and read back by the constructor.
		AreaWarningSet copy = new AreaWarningSet(storm.getJSONObject().toString());
		assertEquals(storm.getType(), copy.getType());
		assertEquals(storm.getWarnLevel(), copy.getWarnLevel());
		assertEquals(storm.getDtgStart(), copy.getDtgStart());
		assertEquals(storm.getDtgEnd(), copy.getDtgEnd());
		assertEquals(storm.getLongDescription(), copy.getLongDescription());
		assertEquals(storm.getAltMin(), copy.getAltMin());
		assertEquals(storm.getAltMax(), copy.getAltMax());
		assertEquals(storm.getCenter(), copy.getCenter());
	}

	@Test
	public void aQuietAreaGivesAnEmptySet() {
		WarningSet set = WarningsForArea.getWarnings("UWZDE28195", "en");

		assertNotNull(set);
		assertTrue(set.getWarnings().isEmpty());
	}

	@Test
	public void warningsAtAPointAreThoseOfItsArea() {
		// The point 40.72, -74.0 is passed as floats, and the URL asks for that point's nearest
		// alert.
		String url = new AlertsProUrlBuilder(RuntimeEnvironment.getApplication()).nearestAlert(40.72f, -74.0f);
		WarningSet set = WarningsForArea.getWarningsFromUrl(url);

		assertNotNull(set);
		assertEquals(2, set.getWarnings().size());
		assertEquals(Warning.WarnType.THUNDERSTORM, set.getWarnings().get(0).getType());
		assertEquals(Warning.WarnLevel.WARN_LEVEL_4, set.getWarnings().get(0).getWarnLevel());
	}

	@Test
	public void aReplyThatIsNoWarningListGivesNull() {
		// The reply of this poll service is not a warning list, so parsing yields null. A quiet
		// area, by contrast, yields an empty set.
		assertNull(WarningsForArea.getWarningsFromUrl(AlertsProUrlBuilder.alertsPollService("getWarnTextHeader")));
	}
}
