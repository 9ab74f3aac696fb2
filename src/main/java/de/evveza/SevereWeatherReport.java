/*
 * Holds one severe weather report's title, subtitle, time and image link, and loads the image as a
 * Bitmap in a background AsyncTask. updateIfNeeded and getImageBitmap start a download while no
 * bitmap is cached. When a download yields a bitmap, it is cached and the registered listener is
 * notified. If the bitmap is already cached, updateIfNeeded notifies the listener at once.
 */
package de.evveza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.evveza.ui.listeners.SevereWeatherReportEventListener;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SevereWeatherReport {

	private String mTitle;
	private String mSubTitle;
	private String mDtg;
	private Date mDate;
	private String mImageLink;
	private Bitmap mImageLinkBitmap;
	private SevereWeatherReportEventListener mListener;
	
	public SevereWeatherReport(String title, String subtitle, String imagelink) {
		this.mTitle = title;
		this.mSubTitle = subtitle;
		this.mDtg = null;
		// Without a time string, the report is dated at creation.
		this.mDate = new Date();
		this.mImageLink = imagelink;
	}

	public SevereWeatherReport(String title, String subtitle, String dtg, String imagelink) {
		this.mTitle = title;
		this.mSubTitle = subtitle;
		this.mDtg = dtg;
		this.mImageLink = imagelink;
		
		// If the time string cannot be parsed, the error is logged and the report is dated now.
		SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			this.mDate = format.parse(this.mDtg);
		} catch (ParseException e) {
			Log.e("SevereWeatherReport", e.getMessage());
			this.mDate = new Date();
		}
	}

	public void updateIfNeeded() {
		AsyncTask<Void, Void, Bitmap> asynctask = null;
		// Each call while no bitmap is cached starts a new download task.
		if (this.mImageLinkBitmap == null) {
			asynctask = new DownloadImageTask().execute();
		}
		
		// The listener is called here only when a bitmap was already cached; otherwise
		// onPostExecute calls it after a successful download.
		if (asynctask == null) {
			if (this.mListener != null) {
				this.mListener.severeWeatherReportUpdated();
			}
		}
	}
	
	public String getTitle() {
		return this.mTitle;
	}	
	
	public String getSubtitle() {
		return this.mSubTitle;
	}
	
	/**
	 * Returns null and starts a download when nothing is cached, so a caller has to wait for the
	 * listener and ask again.
	 */
	public Bitmap getImageBitmap() {
		Bitmap returnValue = null;
		if (this.mImageLinkBitmap != null) {
			returnValue = this.mImageLinkBitmap;
		} else {
			new DownloadImageTask().execute();
		}
		return returnValue;
	}
	
	/**
	 * Get URL to the severe weather report content.
	 */
	public String getContentURL() {
		return AlertsProUrlBuilder.severeWeatherReportBody();
	}
	
	/**
	 * Set the listener for severe weather notifications.
	 * @param listener The listener to be added.
	 */
	public void setSevereWeatherReportListener(SevereWeatherReportEventListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Fetches the image URL off the UI thread. An OutOfMemoryError or any exception yields null,
	 * and a null result leaves the cache empty and the listener uncalled.
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap returnValue = null;
			if (mImageLink == null) {
				returnValue = null;
			} else {
				try {
					InputStream in = new java.net.URL(mImageLink).openStream();
					returnValue = BitmapFactory.decodeStream(in);
					in.close();
				} catch (OutOfMemoryError e) {
					Log.e("SevereWeatherReport", e + " in DownloadImageTask()");
					returnValue = null;
				} catch (Exception e) {
					Log.e("SevereWeatherReport", e + " in DownloadImageTask()");
					returnValue = null;
				}
				
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				mImageLinkBitmap = result;
				if (mListener != null) {
					mListener.severeWeatherReportUpdated();
		        }
			}			
		}
		
	}
}
