package com.talnelio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

public class ImageDownloader extends Observable {
	// Member Fields --------------------------------------------------------------------------------------------------
	private static final String TAG = ImageDownloader.class.getName();
	private String mFilename = null;
	private Thread mThread = null;
	private WeakReference<ImageView> mViewReference = null;
	private String mUrl = null;
	private WeakReference<Activity> mActivity = null;
	private volatile boolean mCancelled = false;

	private ImageDownloader() {}

	// Public Static ImageDownloader Methods --------------------------------------------------------------------------------------------------
	/**
	 * Use to download a remote image from url and set it on {@code aView}. Images are cached on disk
	 * in the application cache directory, which is also checked for an existing image first.
	 * Observer.update(..) is called once image is available (downloaded or otherwise).
	 *
	 * @param activity Used to reach the cache directory and to update the view on the UI thread.
	 * @param downloadUrl The URL from which to download.
	 * @param observer If this is not null, it is notified with the {@link Bitmap}.
	 * @param aView The view the image is set on.
	 * @return the running download, or null if the image was taken from the cache or could not be loaded.
	 */
	public static ImageDownloader downloadImageAndSet(final Activity activity, final String downloadUrl, final Observer observer, ImageView aView) {
		ImageDownloader instance = new ImageDownloader();
		instance.mFilename = ImageDownloader.filenameFromUrl(downloadUrl);
		instance.mViewReference = new WeakReference<ImageView>(aView);
		instance.mUrl = downloadUrl;
		instance.mActivity = new WeakReference<Activity>(activity);

		// Determine whether we need to cancel existing downloads
		if (aView.getDrawable() instanceof DownloadedDrawable) {
			final DownloadedDrawable downloadedDrawable = (DownloadedDrawable) aView.getDrawable();
			if (downloadedDrawable.getBitmapDownloaderTask() != null) {
				if (downloadedDrawable.getBitmapDownloaderTask().mUrl.equals(downloadUrl)) {
					// The previously-spawned request matches what we're about to attempt.
					// No need to try again
					instance = downloadedDrawable.getBitmapDownloaderTask();
					return instance;
				}

				downloadedDrawable.getBitmapDownloaderTask().cancelDownload();
			}
		}

		String filename = ImageDownloader.filenameFromUrl(downloadUrl);
		File file = new File(activity.getApplicationContext().getCacheDir().getAbsolutePath(), filename);

		// A missing cache file lands in the FileNotFoundException branch and falls through to the
		// network download.
		try (FileInputStream cached = new FileInputStream(file)) {
			// First try to load from file system synchronously but safely
			Bitmap bitmap = BitmapFactory.decodeStream(cached);

			// if we got a bitmap then return that and don't try to download
			if (bitmap != null) {
				// On a cache hit the observer runs on the calling thread, before the view update
				// is posted. The method then returns null.
				if (observer != null) observer.update(instance, bitmap);
				instance.updateView(new BitmapDrawable(activity.getResources(), bitmap));
				return null;
			}

		} catch (FileNotFoundException e1) {
		} catch (IOException e1) {
		} catch (OutOfMemoryError e2) {
			// Running out of memory while decoding the cached file gives up without trying the
			// network.
			return null;
		}


		final ImageDownloader downloader = instance;
		// Runs on a new thread. The observer is called there even when the bitmap is null after a
		// failed download.
		Runnable runn = new Runnable () {
			public void run() {
				try {
					// otherwise we need to create a new bitmap
					Bitmap bitmap = ImageDownloader.downloadImage(downloadUrl);
					if (observer != null) observer.update(downloader, bitmap);

					// then update the imageView and save the bitmap
					if (bitmap != null) {
						downloader.updateView(new BitmapDrawable(activity.getResources(), bitmap));
						// Written only after a successful decode, so a failed download leaves no
						// cache file behind.
						ImageDownloader.saveBitmap(activity.getApplicationContext(), downloadUrl, bitmap);
					}
				} catch (OutOfMemoryError e) {
				}
			}
		};

		try {
			instance.mThread = new Thread(runn);
			// The placeholder is set before the thread starts, so the downloaded image, posted to
			// the UI thread later, is not overwritten by it. It also marks the view as owned by
			// this download for later calls.
			aView.setImageDrawable(new DownloadedDrawable(instance, null));
			instance.mThread.start();
		} catch (Exception e) {}

		return instance;
	}

	/**
	 * Does nothing once the view or the activity has been collected, or once the download was
	 * cancelled because the view was handed to another url. The view is fetched again on the UI
	 * thread because it may be gone by then.
	 */
	private void updateView(final Drawable drawable) {
		if (getView() != null) {
			final Activity activity = mActivity.get();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView v = getView();
						if (v != null && !mCancelled) {
							v.setImageDrawable(drawable);
						}
					}
				});
			}
		}
	}

	public ImageView getView() {
		return (mViewReference == null ? null : mViewReference.get());
	}


	/**
	 * Keeps the download from setting its view. A running thread also gets its interrupt flag set.
	 */
	public void cancelDownload() {
		mCancelled = true;
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	/**
	 * Holds its downloader weakly, so the placeholder does not keep it alive. The second
	 * constructor argument is ignored.
	 */
	public static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<ImageDownloader> mBitmapDownloaderTaskReference;

		public DownloadedDrawable(ImageDownloader bitmapDownloaderTask, ColorDrawable dummy) {
			super(Color.TRANSPARENT);
			mBitmapDownloaderTaskReference =
					new WeakReference<ImageDownloader>(bitmapDownloaderTask);
		}

		public ImageDownloader getBitmapDownloaderTask() {
			return mBitmapDownloaderTaskReference.get();
		}
	}

	public static String filenameFromUrl(final String url) {
		String ret = url;
		if (url == null) {
			ret = "";
		} else {
			int index = ret.lastIndexOf('/');
			if (index != -1) ret = ret.substring(index + 1);
			index = ret.lastIndexOf('?');
			if (index >= 1) ret = ret.substring(0, index);
		}
		return ret;
	}

	/**
	 * Will attempt to save the provided Bitmap {@code bitmap} to the disk in the
	 * application's cache directory using the provided {@code url} to determine
	 * the filename.
	 *
	 * @return whether the bitmap was written
	 */
	public static boolean saveBitmap(Context context, String url, Bitmap bitmap) {
		boolean success = false;
		if (bitmap != null) {
			try {
				String saveName = context
						.getApplicationContext()
						.getCacheDir()
						.getAbsolutePath()
						+ File.separatorChar
						+ filenameFromUrl(url);

				FileOutputStream fos = new FileOutputStream(saveName);
				// The format is chosen by ".jpg" anywhere in the name; every other name is saved
				// as PNG.
				if (saveName.contains(".jpg")) {
					success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} else {
					success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				fos.close();
			} catch (OutOfMemoryError e) {
			} catch (IOException e) {
			}
		}
		return success;
	}


	/**
	 * Returns null for a malformed URL, a network error, running out of memory or data that cannot
	 * be decoded.
	 */
	public static Bitmap downloadImage(final String downloadUrl) throws OutOfMemoryError {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL url = new URL(downloadUrl);
			URLConnection con = url.openConnection();
			// Allows 4000 ms to connect and 4000 ms for each read.
			con.setConnectTimeout(4000);
			con.setReadTimeout(4000);

			in = con.getInputStream();

			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
			}

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}

		return bitmap;
	}
}
