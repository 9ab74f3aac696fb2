/*
 * Checks the pages that show web content. Drawer entries must open a WebViewFragment loading the
 * URL that AlertsProUrlBuilder gives, and WebViewActivity must load the URL, the inline content or
 * the cached file passed in its intent. The drawer test reuses SettingsTest.start and
 * SettingsTest.drawer, so it begins from cleared app state. page() builds the activity directly
 * with a fixed title and idles so the load runs.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.WeatherImage;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.WebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The web pages of the drawer and the page activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WebViewFragmentTest {

	@Test
	public void drawerPagesOpenTheirUrls() throws InterruptedException {
		MainActivity activity = SettingsTest.start();
		// Each pair holds a drawer title and the URL that entry must load.
		String[][] pages = {
				{activity.getString(R.string.alerts_pro_help_news_hint), AlertsProUrlBuilder.newsHelpPage(false)},
				{activity.getString(R.string.data_storage_policy), AlertsProUrlBuilder.privatePolicy()},
				{activity.getString(R.string.terms_of_service), AlertsProUrlBuilder.termsConditions()},
				{activity.getString(R.string.imprint), AlertsProUrlBuilder.imPrint()}};
		for (String[] page : pages) {
			SettingsTest.drawer(activity, page[0]);
			// The message names the title and the shown fragment, so a wrong screen is
			// identifiable.
			assertTrue(page[0] + " " + SettingsTest.shown(activity), SettingsTest.shown(activity) instanceof WebViewFragment);
			WebView web = (WebView) SettingsTest.shown(activity).getView().findViewById(R.id.wv);
			assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
		}
		// the imprint shows the version below the page
		TextView version = (TextView) activity.findViewById(R.id.additional_text);
		// Checked after the loop, so the visible extra text belongs to the imprint, the last page
		// opened, and must equal the full version string.
		assertEquals(View.VISIBLE, version.getVisibility());
		assertEquals(MainActivity.getAppVersionFullInfoString(activity), version.getText().toString());
	}

	@Test
	public void pageActivityLoadsItsUrlUnderItsTitle() {
		Intent intent = new Intent().putExtra("WebViewActivity.URL", AlertsProUrlBuilder.promotionPage())
				.putExtra("WebViewActivity.TITLE", "Conditions");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		SettingsTest.idle();
		WebView web = (WebView) activity.findViewById(R.id.wv);
		assertEquals(AlertsProUrlBuilder.promotionPage(), shadowOf(web).getLastLoadedUrl());
		// The title extra becomes the action bar's subtitle.
		assertEquals("Conditions", activity.getSupportActionBar().getSubtitle());
	}

	/**
	 * Always sets the title extra; callers add the URL or the content.
	 */
	private static WebView page(Intent intent) {
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("WebViewActivity.TITLE", "Page")).setup().get();
		SettingsTest.idle();
		return (WebView) activity.findViewById(R.id.wv);
	}

	@Test
	public void inlineContentIsShownWhole() {
		// Both '%' and '#' are characters a data URL interprets, so the page must arrive through
		// loadDataWithBaseURL unchanged.
		String content = "<p style=\"color:#c00000\">100% dry</p>";
		WebView web = page(new Intent().putExtra("WebViewActivity.CONTENT", content));
		// given as it is, not as a data URL that would end at the '#'
		assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
		assertEquals(content, shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aDownloadedPageIsShownFromTheCache() throws Exception {
		AppState.reset();
		WebView web = page(new Intent().putExtra("WebViewActivity.URL", AlertsProUrlBuilder.promotionPage()));
		// Writes a page into the cache directory and hands it to the feed proxy's update as a
		// WeatherImage; after idling, the web view must show the file's text.
		File file = new File(web.getContext().getCacheDir(), "news.html");
		Files.writeString(file.toPath(), "<p>cached</p>");
		FeedProxy.getInstance(new AlertsProUrlBuilder(web.getContext())).update(null, new WeatherImage(file.getAbsolutePath(), "", ""));
		SettingsTest.idle();
		assertEquals("<p>cached</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aStoreLinkWithoutAStoreAppLeavesThePage() {
		WebView web = page(new Intent().putExtra("WebViewActivity.URL", AlertsProUrlBuilder.promotionPage()));
		// With activity checking on, starting an intent that no installed app resolves throws; the
		// client's call must still return normally and report the URL as handled.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.mg.meteoearth"));
	}
}
