package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.parser.BaseParser;
import com.mg.framework.talnelio.parser.ForecastJsonParser;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.framework.talnelio.plattform.PersistenceCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Feed fetcher to support cache and parsing of cached files or streams
 */
public class FeedFetcher extends Observable {
	/**
	 * Counts background downloads started with inoperation set. inOperation() reports whether any
	 * are running.
	 */
	private final AtomicInteger operation = new AtomicInteger(0);
	public class Stats {
		public int bytesReaded;
		public long time;
		public int errors;
		public int readRequest;
	}
	private final Stats stats = null;
	/**
	 * Maps each url being downloaded to its observer, so a repeat request can be dropped.
	 */
	private final ConcurrentHashMap<String, Observer> mWorking;
	private PersistenceCache cache;

	public boolean feedAvailable = true;

	/**
	 * Constructor
	 * 
	 * @param aCache
	 *            Cache used for storing downloaded files
	 */
	public FeedFetcher(PersistenceCache aCache) {
		cache = aCache;
		mWorking = new ConcurrentHashMap<String, Observer>();
	}

	/**
	 * Synchronous call without caching
	 * 
	 * @param url
	 *            To download
	 * @param parsertype
	 *            Parser implementation
	 * 
	 * @return parsed result or a failed loading object
	 */
	public Object feedFetcherSynron(String url, BaseParser parsertype) {
		return feedFetcherSynron(url, parsertype, null);
	}

	/**
	 * Synchronous call with optional caching
	 * 
	 * @param url
	 *            To download
	 * @param parsertype
	 *            Parser implementation
	 * @param filename
	 *            Used in combination with parser for caching of the stream
	 * 
	 * @return parsed result or a failed loading object
	 */
	public Object feedFetcherSynron(String url, BaseParser parsertype, String filename) {
		return startDownloadProcessing(url, parsertype, filename);
	}

	/**
	 * Asynchronous download
	 * 
	 * @param url
	 *            of the download
	 * @param parsertype
	 *            Parser implementation
	 * @param done
	 *            Observer to get the notification when download has finished
	 */
	public void feedFetcherAsynchron(String url, BaseParser parsertype, Observer done) {
		startDownloadProcessingBackground(url, parsertype, done, null, true);
	}
	/**
	 * Asynchronous download
	 * 
	 * @param url
	 *            of the download
	 * @param parsertype
	 *            Parser implementation
	 * @param done
	 *            Observer to get the notification when download has finished
	 * @param filename
	 *            Used in combination with parser for caching of the stream
	 */
	public void feedFetcherAsynchron(String url, BaseParser parsertype, Observer done, String filename) {
		startDownloadProcessingBackground(url, parsertype, done, filename, true);
	}
	/**
	 * Asynchronous download that is not counted as a running operation
	 */
	public void feedFetcherAsynchronForget(String url, BaseParser parsertype, Observer done, String filename) {
		startDownloadProcessingBackground(url, parsertype, done, filename, false);
	}
	
	private void startDownloadProcessingBackground(final String url, final BaseParser parsertype, final Observer done, final String filename, final boolean inoperation) {
		
		// A request is skipped only when the same url is already running with an equal, non-null
		// observer. Any other observer starts a second download of that url.
		if ( mWorking.containsKey(url) ) {
			Observer observer = (url!=null) ? mWorking.get(url) : null;
			if ( observer != null && done != null && observer.equals( done ) ) {
				return;
			}
		}

		// The count is raised before the thread starts, so inOperation() is already true on
		// return. It is lowered before the observer is notified.
		if ( inoperation )
			addOperation(url, done);
		Runnable runnable = new Runnable() { 
	        @Override 
	        public void run() {
				Object result = startDownloadProcessing(url, parsertype, filename);
				if ( inoperation )
						decOperation(url);
				
				if (done != null) {
					done.update(FeedFetcher.this, result);
				}
	        }
		};
		// If the thread cannot be created, the error is only logged and done is never notified.
		try {
			Thread t1 = new Thread(runnable, "FeedFetcher");
			t1.start();
		} catch(OutOfMemoryError e) {
            Log.e(FeedFetcher.class.getSimpleName(), e.getClass().getSimpleName(), e);
		} catch (InternalError e) {
            Log.e(FeedFetcher.class.getSimpleName(), e.getClass().getSimpleName(), e);
		}
	}
	
	private String userAgent;

	private HttpURLConnection setupConntection(HttpURLConnection connection) {
		connection.setConnectTimeout(20 * 1000);			// 20 sec. timeout
		connection.setReadTimeout(20 * 1000);
		if ( userAgent != null )
			connection.setRequestProperty("User-agent", userAgent );
		// Built from the default language, e.g. "de" gives "de-de,de;q=0.8,en:q=0.3".
		String languageRequest = String.format(Locale.ENGLISH, "%s-%s,%s;q=0.8,en:q=0.3", Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage());
		connection.setRequestProperty("Accept-Language", languageRequest);
		return connection;
	}

	/**
	 * Wraps the body in GZIPInputStream when the content encoding mentions gzip. Returns null when
	 * the body cannot be opened, and the caller then tries again.
	 */
	private InputStream detectEncoding(HttpURLConnection httpConnection) {
		InputStream inputStream = null;
		try {
			String encoding = httpConnection.getContentEncoding();
			if ( encoding == null ) {
				encoding = httpConnection.getHeaderField("Content-encoding");
			}
			if ( encoding != null && (encoding.equalsIgnoreCase("gzip") || encoding.contains("gzip") ))
			   inputStream = new GZIPInputStream(httpConnection.getInputStream());
			
			else {
				try {
					inputStream = httpConnection.getInputStream();
				} catch (IOException e) {
					
				}
			}

		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		}
		return inputStream;
	}

	private void onServerError() {
		try {
			// Waits a random 0 to 59 whole seconds after a 5xx response. This spreads out the next
			// attempt.
			Thread.sleep(new SecureRandom().nextInt(60) * 1000); // sleep up to 1 minute
		} catch (InterruptedException e) {
		}
	}

	@Deprecated
	private void checkResultValue(Object result) {
		// Assumes at least three entries. The feed counts as unavailable only when the first three
		// are all null.
		if ( result != null && result instanceof ImageFeed[] ) {
			ImageFeed[] imageFeed = (ImageFeed[])result;
			if ( imageFeed != null && imageFeed[0] == null && 
				 imageFeed[1] == null && imageFeed[2] == null )
				 feedAvailable = false;
			else
				 feedAvailable = true;
		}
	}

	/**
	 * With a filename, the stream is copied into the cache through DataCopy while it is parsed.
	 * stop() then gives the copy its final name, or drops it when the parse failed, so a broken
	 * download never replaces the cached file. A null parse result makes the caller try again.
	 */
	private Object processWithParser(String filename, InputStream is, BaseParser parsertype, long startTime)  {
		Object result = null;
		feedAvailable = true;
		if ( filename != null ) {
			DataCopy dc = new DataCopy(is, cache.getFullCacheName(filename));
			result = parsertype.parse(dc);
			if ( stats != null )
				stats.bytesReaded += dc.getBytesReaded();
			try {
				dc.stop( result != null );
			} catch ( Exception e ) {
			} finally {
				if ( stats != null )
					stats.time += System.currentTimeMillis() - startTime; 
			}
		} else {
			result = parsertype.parse(is);
			if ( stats != null )
				stats.time += System.currentTimeMillis() - startTime;
		}
		checkResultValue(result);
		return result;
	}
	
	private Object processRaw(HttpURLConnection connection, String url, String filename, InputStream is) throws NoSuchAlgorithmException  {
		Object result = null;
		feedAvailable = true;
		// Names come from the url's last segment, e.g. "radar.png" gives "radar" and ".png", and
		// "radar" gives "radar" with no suffix. A given filename or an empty segment switches to
		// the filename.
		String prefixName = filenamePart(true, filenameFrom(url));
		String suffixName = "." + filenamePart(false, filenameFrom(url));
		if ( (filenameFrom(url).length() == 0) || filename != null ) {
			prefixName = filenamePart(true, filename);
			suffixName = "." + filenamePart(false, filename);
		} else if ( suffixName.equals(".") )
			suffixName = "";
		
		File file = null;
		BufferedOutputStream out = null;
		try {
			try {
				// createTempFile needs a prefix of at least three characters; a shorter name fails
				// the download as a missing cache dir does, instead of throwing to the caller.
				file = File.createTempFile(prefixName, suffixName, new File(cache.getCacheDir()) );
			} catch ( NullPointerException | IllegalArgumentException e ) {
				return null;
			}
			out = new BufferedOutputStream( new FileOutputStream(file), 4096 );
			int numRead; 
			byte[] buffer = new byte[4096];
			
			// A response code of -1 means no valid HTTP response. It is reported as
			// NoSuchAlgorithmException, which the caller turns into error 3.
			if ( connection.getResponseCode() == -1 ) {
				out.close();
				is.close();
				throw new NoSuchAlgorithmException();
			}
			else if ( connection.getResponseCode() >= 500 ) {
				onServerError();
				out.close();
				is.close();
				return null;
			}
			boolean isData = false;
			while ( (numRead=is.read(buffer)) != -1 ) {
				out.write(buffer, 0, numRead);
				isData = true;
				if ( stats != null )
					stats.bytesReaded += numRead;
			}
			out.close();
			// rename the temp file to the target name in the same directory
			String absolutePath = file.getAbsolutePath();
			if ( absolutePath.lastIndexOf(File.separatorChar) > 0 ) {
				absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separatorChar) );
			}
			// Returns the cache directory by default. When the url has a last segment, a
			// WeatherImage pointing at the renamed file is returned instead.
			result = absolutePath;
			File newname = new File(absolutePath, prefixName+suffixName );
			// The file is renamed only if bytes were written. An empty download keeps its temp
			// name.
			if ( isData && !file.renameTo(newname) ) {
				// Non critical failed rename
			}
			if ( (filenameFrom(url).length() > 0) )
				result = new WeatherImage(newname.getAbsolutePath(), "", "");
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			// A broken transfer closes both streams before giving up.
			try {
				if ( out != null )
					out.close();
				is.close();
			} catch (IOException e2) {
			}
			return null;
		}
		return result;
	}

	private Object startDownloadProcessing(String url, BaseParser parsertype, String filename) {
		// At most two attempts are made. gzip is requested only on the first attempt with a
		// parser. The last attempt's result is returned, and it is null if neither attempt
		// produced anything.
		int retry = 0;
		Object result = null;
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return result;
		}
		do {
		try {
			long time = System.currentTimeMillis();
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection = setupConntection(connection);
			if ( parsertype != null )
				if ( retry == 0 )
					connection.setRequestProperty( "Accept-Encoding", "gzip" );
				
			connection.connect();
			if ( stats != null )
				stats.readRequest++;
			InputStream is = detectEncoding(connection);
			
			if ( is != null && parsertype != null ) {
				if ( (result=processWithParser(filename, is, parsertype, time)) != null )
					break;
			}
			else if ( is != null && parsertype == null ) {
				if ( (result=processRaw(connection, url, filename, is)) != null )
					break;
			}
			// retry whatever happend above
		} 
		catch (IOException e) {
			result = processError(1, parsertype, e.getMessage());
			if ( stats != null )
				stats.errors ++;
		}
		catch (NullPointerException np) {
			result = processError(2, parsertype, np.getMessage());
		}
		catch (NoSuchAlgorithmException a) {
			result = processError(3, parsertype, a.getMessage());
		}
		catch (SecurityException se) {
			result = processError(5, parsertype, se.getMessage());
		}
		} while ( ++retry < 2 ); // at most two attempts
		return result;
	}

	/**
	 * Error codes: 1 I/O, 2 null pointer, 3 no valid response, 5 security. A forecast parser's
	 * partial data travels with the failure.
	 */
	private FeedLoadFailed processError(int error, BaseParser parsertype, String description) {
		Object data = null;
		if ( parsertype instanceof ForecastJsonParser )
			data = ((ForecastJsonParser) parsertype).getData();
		return new FeedLoadFailed(error, description, data);
	}

	public static class FeedLoadFailed {
		private int error;
		private String description;
		private Object data;
		public FeedLoadFailed(int error, String description, Object data) {
			this.error = error;
			this.description = description;
			this.data = data;
		}		
	}
	
	public synchronized boolean inOperation() {
		return operation.get() > 0;
	}
	
	private void addOperation(String url, Observer o) {
		operation.incrementAndGet();
		// A null observer is not stored, as the map takes no null value; a repeat request is only
		// dropped for an equal, non-null observer anyway.
		if ( o != null )
			mWorking.put(url, o);
	}
	private void decOperation(String url) {
		operation.decrementAndGet();
		mWorking.remove(url);
	}
	
	/**
	 * Splits on '/' and returns the whole input when there is no slash.
	 */
	public static String filenameFrom(String url) {
		int slashIndex = url.lastIndexOf('/');
		return (slashIndex != -1) ? url.substring(slashIndex + 1) : url;
	}
	
	public static String filenamePart(boolean pre, String filename) {
		int dotIndex = filename.lastIndexOf('.');
		if ( pre ) {
			if ( dotIndex != -1 ) filename = filename.substring(0, dotIndex);
		}
		else {
			if ( dotIndex != -1 ) filename = filename.substring( dotIndex+1 );
			else filename = "";
		}
		return filename;
	}
}
