/*
 * One shared instance keeps the newest good report, the start time of the last download and a busy
 * flag, all guarded by the instance lock, while listeners sit in their own list guarded by that
 * list's lock. Adding a listener and reading the report both call refreshIfNeeded, which may start
 * one background thread that fetches, parses, stores and then notifies a snapshot of the
 * listeners.
 */
package de.evveza;

import de.evveza.ui.listeners.SevereWeatherReportManagerEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the header of the severe weather report from the server and tells its listeners.
 * The header is the JSON object {"title":..,"subTitle":..,"dtg":"yyyy-MM-dd HH:mm:ss","imageURL":..}.
 * A download starts with the first listener and again whenever the last report is older than the
 * minimum warning update interval.
 */
public class SevereWeatherReportManager {

	/**
	 * Passed to downloadingSevereWeatherReportFailed: 1 for an I/O or HTTP status failure, 2 for a
	 * header that is not the expected JSON.
	 */
	public static final int ERROR_DOWNLOAD = 1;
	public static final int ERROR_FORMAT = 2;

	private static SevereWeatherReportManager sInstance;

	private final List<SevereWeatherReportManagerEventListener> mListeners = new ArrayList<>();
	private SevereWeatherReport mLastReport;
	/**
	 * Milliseconds when the last download started, not finished; 0 means never, which forces the
	 * first download.
	 */
	private long mLastDownload;
	private boolean mDownloading;

	public static synchronized SevereWeatherReportManager getInstance() {
		if (sInstance == null) {
			sInstance = new SevereWeatherReportManager();
		}
		return sInstance;
	}

	public void addSevereWeatherReportListener(SevereWeatherReportManagerEventListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		refreshIfNeeded();
	}

	public void removeSevereWeatherReportListener(SevereWeatherReportManagerEventListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public SevereWeatherReport getLastSevereWeatherReport() {
		refreshIfNeeded();
		// Returns at once without waiting for the refresh, so the result may be null before the
		// first success or the older report while a download runs.
		return mLastReport;
	}

	/**
	 * Starts a download unless one is running or the last one is younger than the update interval.
	 */
	public synchronized void refreshIfNeeded() {
		long age = System.currentTimeMillis() - mLastDownload;
		// The interval is in minutes: with 15 the limit is 900000 ms, so a report started 16
		// minutes ago is fetched again. Stamping the start here makes a failed download wait out
		// the interval too.
		if (!mDownloading && (mLastDownload == 0 || age > AlertsProApplication.getMinWarningUpdateInterval() * 60000L)) {
			mDownloading = true;
			mLastDownload = System.currentTimeMillis();
			new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, "SevereWeatherReportManager").start();
		}
	}

	private void download() {
		// Listeners are called on the download thread, from a copy, so they may add or remove
		// themselves during the callback.
		for (SevereWeatherReportManagerEventListener l : listeners()) {
			l.downloadingSevereWeatherReportStarted();
		}
		SevereWeatherReport report = null;
		int error = 0;
		try {
			// A missing title or dtg makes getString throw JSONException, giving ERROR_FORMAT;
			// subTitle and imageURL fall back to null.
			JSONObject header = new JSONObject(read(AlertsProUrlBuilder.severeWeatherReportHeader()));
			report = new SevereWeatherReport(header.getString("title"), header.optString("subTitle", null),
					header.getString("dtg"), header.optString("imageURL", null));
		} catch (IOException e) {
			Log.e("SevereWeatherReportManager", e + " in download()");
			error = ERROR_DOWNLOAD;
		} catch (JSONException e) {
			Log.e("SevereWeatherReportManager", e + " in download()");
			error = ERROR_FORMAT;
		}
		// A failed download keeps the previous report; clearing mDownloading under the same lock
		// as refreshIfNeeded lets the next call start again.
		synchronized (this) {
			if (report != null) {
				mLastReport = report;
			}
			mDownloading = false;
		}
		for (SevereWeatherReportManagerEventListener l : listeners()) {
			if (report != null) {
				l.downloadingSevereWeatherReportFinished(report);
			} else {
				l.downloadingSevereWeatherReportFailed(error);
			}
		}
	}

	private List<SevereWeatherReportManagerEventListener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<>(mListeners);
		}
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			// Any status but 200 becomes an IOException, which download reports as ERROR_DOWNLOAD.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The body is decoded only once all bytes are in, so a multi-byte UTF-8 character
			// split across two buffers stays whole.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs after a bad status or read failure as well.
			connection.disconnect();
		}
	}
}
