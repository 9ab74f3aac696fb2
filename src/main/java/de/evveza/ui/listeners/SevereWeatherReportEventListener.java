package de.evveza.ui.listeners;

/**
 * Told when a severe weather report has new content, such as its downloaded image.
 */
public interface SevereWeatherReportEventListener {
	void severeWeatherReportUpdated();
}
