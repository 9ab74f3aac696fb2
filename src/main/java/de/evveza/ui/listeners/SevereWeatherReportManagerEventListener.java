package de.evveza.ui.listeners;

import de.evveza.SevereWeatherReport;

/**
 * Told about the download of the severe weather report header. Calls may arrive off the UI thread.
 */
public interface SevereWeatherReportManagerEventListener {
	void downloadingSevereWeatherReportStarted();

	void downloadingSevereWeatherReportFinished(SevereWeatherReport swr);

	void downloadingSevereWeatherReportFailed(int errorCode);
}
