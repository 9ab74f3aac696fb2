package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.plattform.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Stream implementation that catches the stream and copy the bytes to a file for caching
public class DataCopy extends InputStream {
	private final String targetName;
	private final InputStream mSourceStream;
	private BufferedOutputStream mTargetStream;
	private int bytesReaded;
	private File mFile = null;
	public DataCopy(InputStream aSource, String filename) {
		this.targetName = filename;
		// Bytes are copied to "<base>.tmp" beside the target, e.g. "/c/feed.json" is written as
		// "/c/feed.tmp".
		String tmpName = filenamePart(true, filenameFrom(filename)) + ".tmp";
		mFile = new File(pathFrom(filename), tmpName );
		mSourceStream = aSource;
		if ( mFile != null ) {
			try {
				// If the temp file cannot be opened, mTargetStream stays null and reads pass
				// through without copying.
				OutputStream os = new FileOutputStream(mFile);
				mTargetStream = new BufferedOutputStream(os,4096);
				if ( mTargetStream == null ) {
					Log.e("DataCopy", "DataOutputStream failed!");
				}
			} catch (FileNotFoundException e) {
			}
			catch (SecurityException e) {
			}
			catch (Exception e) {
			}
		}
		else {
			Log.e("DataCopy", "mFile null!");
		}
	}

	@Override
	public int read() throws IOException {
		int ret = mSourceStream.read();
		if (ret != -1)
			bytesReaded++;
		if (ret != -1 && mTargetStream != null)
			mTargetStream.write(ret);
		return ret;
	}

	public int getBytesReaded() {
		return bytesReaded;
	}

	/**
	 * Call this after reading is done. Closing flushes the buffer before the rename turns
	 * "feed.tmp" back into "feed.json". A copy that is not kept is deleted, so the file it would
	 * have replaced stays as it was.
	 */
	public void stop(boolean keep) {
		try {
			if (mTargetStream != null)
				mTargetStream.close();
		} catch (IOException e) {
		}
		try {
			// rename the temp file to the target name
			if (keep)
				mFile.renameTo(new File(pathFrom(targetName), filenamePart(true, filenameFrom(targetName))+ "." + filenamePart(false, filenameFrom(targetName))));
			else
				mFile.delete();
		}
		catch (SecurityException e) { }
	}

	@Override
	public void close() throws IOException {
		// Closes only the source. The copy stays open until stop().
		super.close();
		mSourceStream.close();
	}

	/**
	 * Returns "" when there is no separator, unlike FeedFetcher.filenameFrom, which returns the
	 * whole input.
	 */
	public static String filenameFrom(String url) {
		int slashIndex = url.lastIndexOf(File.separatorChar);
		return (slashIndex != -1) ? url.substring(slashIndex + 1) : "";
	}
	public static String pathFrom(String filename) {
		int slashIndex = filename.lastIndexOf(File.separatorChar);
		return (slashIndex != -1) ? filename.substring(0, slashIndex) : filename;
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
