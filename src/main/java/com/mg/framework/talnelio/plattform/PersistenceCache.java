/*
 * Manages a cache directory on disk: it turns cache names into full paths, deletes old cache files
 * by name and modification date, and reads a file into a string. The directory is held per
 * instance, while clearing and reading are static and take their paths from the caller.
 */
package com.mg.framework.talnelio.plattform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class PersistenceCache 
{
	private String cacheDir;
	
	public void setCacheDir(String value)
	{
		this.cacheDir = value;
	}
	
	public String getCacheDir()
	{
		return this.cacheDir;
	}
	
	private String ensureEndWithSeparator(String cacheDir)
	{
		// Adds a trailing separator only when the path is longer than one character and lacks one:
		// "/data/cache" becomes "/data/cache/", while "/" or a single character is returned
		// unchanged.
		return cacheDir.length() > 1 && cacheDir.charAt(cacheDir.length() - 1) != File.separatorChar ? cacheDir + File.separatorChar : cacheDir;
	}
	
	public String getFullCacheName(String cacheName) 
	{
		// Without a configured directory the bare cache name is returned.
		return this.cacheDir != null ? this.ensureEndWithSeparator(this.cacheDir) + cacheName : cacheName;
	}
		
	// Deletes cache files older than three days before the given date; forecast files and all files without a date are always removed.
	public static void clearCache(String cacheDir, Calendar lastUpdateDate) 
	{
		if (cacheDir == null) {
			return;
		}
		boolean deleteable = false;
		boolean skip = false;
		
		try {
			File dir = new File(cacheDir);
		    // The caller's Calendar is moved back three days in place and serves as the cutoff for
		    // the whole scan.
		    if (lastUpdateDate != null) 
		       lastUpdateDate.add(Calendar.DAY_OF_MONTH, -3);
		    
		    if (dir != null && dir.isDirectory())
		    {
		        // File.list() returns null when the directory cannot be read; the resulting
		        // NullPointerException is caught below, which ends the scan without deleting
		        // anything further.
		        for (String child : dir.list()) {
		        	deleteable = isDeleteable(child);
		        	if (deleteable) {
		        		File f = new File(cacheDir + File.separator + child);
		        		if (f != null) {
		    		        long lastModified = f.lastModified();
		    		        Date lastModifiedDate = new Date(lastModified);
		    		        
		    	        	// A deletable file goes when there is no reference date, when its name
		    	        	// contains "-prog_", or when its modification time is known and not
		    	        	// after the cutoff. With a reference date of the 10th the cutoff is
		    	        	// the 7th: a file from the 6th is removed, one from the 8th kept. A
		    	        	// lastModified of 0 (unknown) keeps the file unless one of the first
		    	        	// two conditions holds.
		    	        	if (lastUpdateDate == null || child.contains("-prog_")  || 
		    		        	(lastModified != 0 && 
		    					!lastModifiedDate.after(lastUpdateDate.getTime()))) 
			    			{
			    	        	// Even an old file is kept when its name marks it as protected.
			    	        	skip = isSkipable(child);
			    	        	if (!skip) {
		    	        			f.delete();
			    	        	}
		    		        }
		    			}
		    		}	        	
		        }		    
		    }
		 }
		catch (NullPointerException e) { 
		}	
	}
	
	private static boolean isDeleteable(String fileName) {
		// Only files with these extensions are candidates, and names starting with "ani" are
		// always excluded.
		return fileName != null && !fileName.startsWith("ani") && 
				(fileName.endsWith(".png") || fileName.endsWith(".jpg") ||
				 fileName.endsWith(".rss") || fileName.endsWith(".tmp") || 
			     fileName.endsWith(".php") || fileName.endsWith(".json") || fileName.endsWith(".xml"));
	}
	
	private static boolean isSkipable(String fileName) {
		// Protected names: "tb_" and "warnings" prefixes of any type, and "ic_" images in PNG
		// form.
		return fileName.startsWith("tb_") || fileName.startsWith("warnings") || 
				(fileName.startsWith("ic_") && fileName.endsWith(".png"));
	}
	
	
	public static String readFileAs(String path) 
	{
		// Any IOException, including a missing file, yields an empty string rather than an
		// exception.
		String result = "";
		try {
			result = readFileAsString(path);
		} catch (IOException e) 
		{
		}		
		return result;
	}
	
	private static String readFileAsString(String filePath) throws java.io.IOException
	{
	    StringBuilder fileData = new StringBuilder(4096);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[512];
	    int numRead=0;
	    
	    // Reads chunk by chunk until end of stream, appending only the characters actually read in
	    // each pass.
	    while((numRead=reader.read(buf)) != -1)
	    {
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	        buf = new char[2048];
	    }
	    reader.close();
	    
	    return fileData.toString();
	}
}
