package org.osmdroid.tileprovider.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Observer;

/**
 * The MapEngineConfig represents the parsed configuration XML.
 */
public class MapEngineConfig {
	
	/**
	 * @param base the base configuration to use
	 */
	public MapEngineConfig( BaseConfig base) {
		this.base = base;
	}
	
	public MapEngineConfig() {
		base = new BaseConfig();
	}
	
	/**
	 * Replaces the url created by {@link #mapService()} giving the option to explicitly define a different url.
	 * @param newUrl e.g "http://mapservice.example/"
	 */
	public static void overrideUrl(String newUrl) {
		// The override is static, so it changes the URLs of every config built afterwards. Passing
		// null restores the default service.
		MapEngineConfig.overideUrl = newUrl; 
	}
	
	/// local variables holding the overridden url in case it should be changed explicitly
	static private String overideUrl;

	/// The base URL of the used map service.
	private static String mapService() { 
		return (overideUrl != null) ? overideUrl : "http://mapservice.example/" ;
	}

	static private String getMapServiceUrl() { return mapService() + "MapService.php"; }
	
	/// max age for a configuration file to live (in ms; 7 days)
	private static long maxCacheAge = 7 * 24 * 60 * 60 * 1000; 
	// the name of the config file to save locally
	private static final String CONFIG_CACHENAME = "config_" + Locale.getDefault().getLanguage() + Locale.getDefault().getCountry() + ".xml";

	/**
	 * Returns the base configuration.<br>
	 * This is the part WITHOUT the map parameters.
	 * 
	 * @see #getMapConfiguration()
	 */
	public BaseConfig getBaseConfiguration() { return base; }

	/**
	 * Returns the map configuration.<br>
	 * This is the part WITH the map parameters.
	 * 
	 * @see #getBaseConfiguration()
	 */
	public List< MapGroup > getMapConfiguration() { return this.mapConfig; }

	/**
	 * @return the URL to the FIRST hierarchy of {@link MapGroup}:<br>
	 * &lt;service URL&gt;/MapService.php?method=getParameters<br>
	 * It is unchecked whether the URL is valid or not.
	 */
	static public String getParametersUrl() {
		return String.format( Locale.ENGLISH, "%s&language=%s%s"
				, getMapServerMethod( "getParameters" )
				, Locale.getDefault().getLanguage()
				, MapEngineConfig.getLocaleDefault() );
	}
	
	static private String getLocaleDefault() {
	      String result = "";
	      try {
			// Only the country is URL-encoded. UTF-8 is a charset every Java platform must
			// support, so the catch keeps the result empty only in theory.
			result = String.format(Locale.ENGLISH, "&locale=%s_%s" , Locale.getDefault().getLanguage(), URLEncoder.encode( Locale.getDefault().getCountry(), "UTF-8" ));
		} catch (UnsupportedEncodingException e) {}
	      return result;
	}

	/**
	 * @return the URL to request the available DTGs of a parameter descriptor<br/>
	 * &lt;service URL&gt;/MapService.php?method=getDtgsForParameter&parameter=&lt;descriptorId&gt;<br/>
	 * It is unchecked whether the URL is valid or not.
	 */
	static public String dtgsForDescriptorUrl( String descriptorId, String product ) {
		// descriptorId is inserted unencoded. The "&productid=" part is left out entirely when
		// product is null.
		return String.format( Locale.ENGLISH, "%s&parameter=%s%s"
                                       , MapEngineConfig.getMapServerMethod( "getDtgsForParameter" )
                                       , descriptorId
                                       , product != null ? String.format( "&productid=%s", product ) : "" );
	}
	
	/**
	 * Creates the method url part.<br>
	 *  &lt;service URL&gt;/MapService.php?&lt;method&gt;<br/>
	 */
	static private String getMapServerMethod( String method ) {
		return String.format(Locale.ENGLISH, "%s?method=%s", MapEngineConfig.getMapServiceUrl(), method);
	}

	/**
	 * Returns the {@link MapGroup} (searched recursively from <i>start</i>) which contains
	 * the {@link MapParameterDescriptor} with the given id.
	 * @see MapGroup#addGroup(MapGroup) to add a group.
	 */
	static private MapGroup findMapParameterId( MapGroup start, String id ) {
		// The loop walks the descriptors until getMapParameter returns null, past the end of the
		// list. Every descriptor needs a non-null id, because id.equals is called on it. This
		// group's own descriptors are checked before any subgroup, depth first, and the first
		// match wins.
		MapGroup ret = null;
		if ( start != null) {
			for( int index = 0; start.getMapParameter( index ) != null; ++index )
		    	if ( (start.getMapParameter( index ) != null) && start.getMapParameter( index ).id.equals( id ) ) {
		    		ret = start;
		    		break;
		    	}
			if( ret == null )
				for( int at = 0; at < start.groupCount(); ++at )
					if( (ret = MapEngineConfig.findMapParameterId( start.groupAt( at ), id ) ) != null )
						break;
		}
		return ret;
	}

	/**
	 * Returns the {@link MapGroup} which contains the {@link MapParameterDescriptor} as defined by the id.<br>
	 * The method starts at the root for all {@link MapGroup}s.
	 * @link MapGroup#addGroup(MapGroup) to add a group.
	 */
	public MapGroup findId( String id ) {
		// Top-level groups are searched in insertion order. The result is null when no group holds
		// the id.
		Iterator< MapGroup > de = mapConfig.iterator();
		MapGroup ret = null;
		while( de.hasNext() )
			if( (ret = MapEngineConfig.findMapParameterId( de.next(), id )) != null )
				break;
		return ret;
	}
	
	/**
	 * Returns the {@link MapGroup} with the correct prefix.
	 */
	static private MapGroup findMapGroupPrefix( MapGroup start, String prefix ) {
		// A matching group is returned before its subgroups are looked at. A group with a null
		// prefix never matches but is still descended into.
		MapGroup ret = null;
		if ( start == null) {
			ret = null;
		} else if( start.prefix != null && start.prefix.equals( prefix ) ) {
	    	ret = start;
		} else {
			for( int at = 0; at < start.groupCount(); ++at )
				if( (ret = MapEngineConfig.findMapGroupPrefix( start.groupAt( at ), prefix ) ) != null )
					break;
		}
		return ret;
	}

	/**
	 * Returns the {@link MapGroup} with the correct prefix.<br>
	 * The prefix is the part which is identical for all DTG reference versions.
	 */
	public MapGroup findGroupPrefix( String prefix ) {
		Iterator< MapGroup > de = mapConfig.iterator();
		MapGroup ret = null;
		while( de.hasNext() )
			if( (ret = MapEngineConfig.findMapGroupPrefix( de.next(), prefix )) != null )
				break;
		return ret;
	}
	
	/**
	 * Returns the {@link MapGroup} (searched recursively from <i>grp</i>) with the given name and type.
	 */
	static private MapGroup findType( MapGroup grp, String name, int type ) {
		// Every visited group needs a non-null name, since name.equals is called on it. Both name
		// and type must match.
		MapGroup res = null;
		if ( grp == null) {
			res = null;
		} else if( grp.getType() == type && grp.name.equals( name ) ) {
	    	res = grp;
		} else if( grp.getLeaves() != null ) {
 			for( MapGroup leave : grp.getLeaves() )
 				if ( ( res = findType( leave, name, type ) ) != null)
 					break;
		}
		return res;
	}

	/**
	 * Returns the {@link MapGroup} of type 1 with the correct <b>name</b>.
	 * The url is not used for this search.
	 */
	public MapGroup findName( String name ) {
		return findGroupWithType(name, 1);
	}
	
	/**
	 * Returns the {@link MapGroup} of type 3 with the correct <b>name</b>.
	 */
	public MapGroup findGroup( String name ) {
		return findGroupWithType(name, 3);
	}

	/**
	 * Returns the {@link MapGroup} with the with the correct name & type.
	 * The url is not used for this search.
	 */
	public MapGroup findGroupWithType( String name, int type ) {
		
		Iterator< MapGroup > de = mapConfig.iterator();
		MapGroup ret = null;
		while( de.hasNext() )
			if( (ret = MapEngineConfig.findType( de.next(), name, type)) != null )
				break;
		return ret;
	}

	/**
	 * Adds a top level group to the configuration.<br>
	 * {@link #groupCount()} and {@link #groupAt(int)} allow read only access to the many groups.
	 */
	public void addGroup( MapGroup it ) {
		// A null group is ignored.
		if (it != null)  { this.mapConfig.add( it ); }
	}
	
	/**
	 * Adds a top level group to the configuration.<br>
	 * {@link #groupCount()} and {@link #groupAt(int)} allow read only access to the many groups.
	 */
	public void addGroup(int index, MapGroup it) {
		// index must lie in 0..groupCount(), or List.add throws IndexOutOfBoundsException. A null
		// group is ignored.
		if (it != null) { this.mapConfig.add( index, it ); }
	}

	/** number of top level groups in the configuration */
	public int groupCount() { return this.mapConfig.size(); }

	/** read only access to the top level groups in the configuration */
	public MapGroup groupAt( int at ) throws ArrayIndexOutOfBoundsException { return this.mapConfig.get( at ); }
	
	/**
	 * Return the FULL icon URL.<br>
	 * The relative icon path is prefixed with the icon base url if one is defined.
	 */
	public String getIconFull(MapGroup mg) {
		// The icon name is appended without adding a separator, so iconBaseURL must end with '/'.
		// Base "icons/" plus "a.png" gives "icons/a.png". mg must not be null.
		String ret = mg.getIconName();
		
		if( ret == null ) {
			ret = null;
		} else if ( base.iconBaseURL != null )
			ret = base.iconBaseURL + ret;
		
		return ret;
	}
		
	/**
	 * Return the FULL high resolution icon URL.<br>
	 * The relative icon path is prefixed with the icon base url if one is defined.
	 */
	public String getIconFullHires(MapGroup mg) {
		String ret = mg.getIconHiresName();
		
		if( ret == null ) {
			ret = null;
		} else if ( base.iconBaseURL != null )
			ret = base.iconBaseURL + ret;
		
		return ret;
	}
		
	/**
	 * Parses a locally saved config file
	 * @param path the cache directory holding the config file
	 * @return null if a local cache file does not exist or is too old, otherwise the {@link MapEngineConfig} created
	 */
	static private MapEngineConfig fromLocalFile(String path) {
		MapEngineConfig ret = null;
		File file = new File(path, CONFIG_CACHENAME);
		try {
			Calendar cal = Calendar.getInstance();
			// File.lastModified() is 0 for a missing file, so a missing file fails the age test
			// and is not opened. With the 7-day limit, a file last written 8 days ago is ignored,
			// and the method returns null.
			if (MapEngineConfig.maxCacheAge <= 0L || file.lastModified() >= cal.getTimeInMillis() - MapEngineConfig.maxCacheAge )
				ret = new ConfigurationParser().parse( new BufferedInputStream( new FileInputStream( file ), 2048 ) );
		} catch (FileNotFoundException e) {}
		return ret;
	}
	
	/**
	 * Loads the configuration from the given path. If necessary, the configuration file is downloaded.
	 * @param url the url to download the configuration from
	 * @param path the path to store the configuration file in or <i>null</i> to not store it at all
	 * @param notifi the Observer which gets notified with the loaded configuration, or null
	 * @return the created {@link MapEngineConfig}
	 */
	static public MapEngineConfig loadConfig(String url, String path, Observer notifi ) {
        // The local cache is tried before the network. The observer is notified with a null
        // Observable and the config, which may be null after a failed download.
        MapEngineConfig ret;
        if (path != null) {
      		ret = fromLocalFile(path);
            if (ret != null) {
                // we already have a cache, everything is fine!
                if(notifi != null) {
                    notifi.update( null, ret);
                }
                return ret;
            }
    	}
     	
      	ret = MapEngineConfig.fromUrl(url, path);
     	
        if (notifi != null) {
   			notifi.update(null, ret);
        } else {
            // get from cache
            File config = new File(path, CONFIG_CACHENAME);        	
            try {
				ret = new ConfigurationParser().parse(new BufferedInputStream(new FileInputStream(config), 2048));
			} catch (FileNotFoundException e) { }
        }
        return ret;
	}
	

	// get the configuration from the given url and create a locale copy if a path is given.
	static private MapEngineConfig fromUrl( final String url, final String localConfigPath ) {
		MapEngineConfig ret = null;
		try {
			// A non-200 response is logged and turned into a null result here.
			ret = fromUrlConnection( url, localConfigPath);
		} catch (MissingResourceException mre) {
			Log.e( MapEngineConfig.class.getSimpleName(), mre.getClass().getSimpleName(), mre );
		}
		return ret;
	}

	// get the configuration from the given url and create a locale copy if a path is given.
	static protected MapEngineConfig fromUrlConnection( final String url, final String localConfigPath ) throws MissingResourceException {
		// Connect and read are each limited to 5 s, and only status 200 is accepted. IOException,
		// OutOfMemoryError and SecurityException end in null. The MissingResourceException thrown
		// for other status codes is unchecked, so it passes those catches and reaches the caller.
		MapEngineConfig ret = null;
		try {
			URL ourl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) ourl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "MAPENGINE_ANDROID");
			conn.connect();
			int statusCode = conn.getResponseCode();
			if( statusCode == HttpURLConnection.HTTP_OK ) {
				InputStream input = new BufferedInputStream(conn.getInputStream() );
		        if( input != null ) {
		        	// don't parse directly from the connection stream because then it is closed
		        	byte[] configInput = toByteArray( input );
		        	input.close();
					if (localConfigPath != null) {
						// The raw response is written to the cache before parsing, whatever the
						// parser later makes of it.
						saveFile(localConfigPath + File.separatorChar + MapEngineConfig.CONFIG_CACHENAME, new ByteArrayInputStream(configInput));
					}
					input = new ByteArrayInputStream(configInput);
					ret = new ConfigurationParser().parse(input);
		        } else {
					throw new MissingResourceException("No getEntity", MapEngineConfig.class.getSimpleName(), url );
		        }
			} else {
				Log.e( MapEngineConfig.class.getSimpleName(), "Missing config " + statusCode + " - " + url );
				throw new MissingResourceException("Status code wrong", MapEngineConfig.class.getSimpleName(), url);
			}
		} catch (IOException e) {
		} catch (java.lang.OutOfMemoryError oom) { 
		} catch (SecurityException se) {}
		return ret;
	}
	
    /**
     * A read error is passed on, so a cut-off answer is neither parsed nor cached. An empty stream
     * gives an empty array.
     */
    static private byte[] toByteArray(java.io.InputStream is) throws IOException {  
      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();  
      byte[] buffer = new byte[1024];  
      int len;  
    	while( (len = is.read( buffer )) > -1 ) {  
        	baos.write( buffer, 0, len );  
		}
        baos.flush();
      return baos.toByteArray(); 
  	}
    
	/**
	 * The file is copied byte by byte, and an existing file is overwritten. I/O errors are
	 * swallowed, so the caller cannot tell whether the file was written.
	 */
	static private void saveFile(String path, InputStream inputStr) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			int temp;
			while((temp = inputStr.read()) != -1)
				fos.write(temp);
			fos.close();
		} catch (IOException e) {}
	}

	/**
	 * The basic configuration of the server as sent with in the configuration XML.<br>
	 * It has the base URLs for the maps, overlays and legends (= icons) and the image extension.
	 */
	static public class BaseConfig {
		
		/** The version of the map configuration */
		public int version = 0;
		
		/**
		 * Part 1 of the map URL.<br>
		 * {@link #getBaseUrl()} returns it terminated by a '/'.
		 */
		public String backgroundBaseURL;
		
		/**
		 * Part 1 of the icon (legend) URL.
		 */
		public String iconBaseURL;
		
		/**
		 * Part 1 of the overlay URL.
		 */
		public String overlayBaseURL;
		
		/**
		 * The extension of the image to load (need for the URL).
		 */
		public String extension;
		
		/**
		 * The minimum zoom level available.<br>
		 * All images may be encoded from {@link #minLevel} to {@link #maxLevel}.
		 * @see #maxLevel
		 */
		public int minLevel = 0;
		
		/**
		 * The maximum zoom level available.<br>
		 * All images may be encoded from {@link #minLevel} to {@link #maxLevel}.
		 * @see #minLevel
		 */
		public int maxLevel = 5;
		
		@Override
		public String toString() {
			String NEW_LINE = System.getProperty( "line.separator");
			
			String s = getClass().getName() + " Object {" + NEW_LINE;
			String s1 = " version: " + this.version;
			String s2 = " backgroundBaseURL: " + this.backgroundBaseURL;
			String s3 = " overlayBaseURL: " + this.overlayBaseURL;
			String s4 = " iconBaseURL: " + this.iconBaseURL;
			String s5 = " extension: " + this.extension;
			String s6 = " minLevel: " + this.minLevel;
			String s7 = " maxLevel: " + this.maxLevel;
			String s8 = "}";
			
			return( s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
		}

		/**
		 * A '/' is appended only when it is not already the last character. "tiles" becomes
		 * "tiles/", and "tiles/" is returned unchanged. A null base stays null.
		 */
		public String getBaseUrl() {
			String ret = this.backgroundBaseURL;

			if (ret != null) {
				if (ret.lastIndexOf('/') != ret.length() -1) {
					ret = ret + "/";
				}
			}
			
			return ret;
		}
	}
	
	private final BaseConfig base;
	
	/**
	 * The map configuration part (the top level groups).
	 */
	private final List< MapGroup > mapConfig = new ArrayList< MapGroup >();
	
	/**
	 * Loads the Dtgs for a {@link MapParameterDescriptor}.
	 * @param map the descriptor of the map
	 * @param path path to local file or null (=don't save) 
	 */
	static public Dtgs getDtgsForDescriptor(MapParameterDescriptor map, String product, String path) {
        // DTG cache files are named after the descriptor id plus ".xml" and live 5 minutes
        // (300,000 ms). Only the network branch stores its result back into map.dtgs.
        String fileName = map.id() + ".xml";
		long maxCache = 5 * 60 * 1000;
        if (path != null) {
  			File file = new File(path, fileName);
               
			try {
				Calendar cal = Calendar.getInstance();
				if (maxCache <= 0L || file.lastModified() >= cal.getTimeInMillis() - maxCache )
					return new DtgParser( map.dtgs ).parse( new BufferedInputStream( new FileInputStream( file ), 2048 ) );
			} catch (FileNotFoundException e) { }
        }
     	
       	try {
    		String url = dtgsForDescriptorUrl( map.id, product );
    		URL ourl = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection) ourl.openConnection();
    		conn.setConnectTimeout(5000);
    		conn.setReadTimeout(5000);
    		conn.setRequestMethod("GET");
    		conn.setRequestProperty("User-Agent", "MAPENGINE_ANDROID");
    		conn.connect();
    		int statusCode = conn.getResponseCode();
    		if( statusCode == HttpURLConnection.HTTP_OK ) {
    			InputStream input = new BufferedInputStream(conn.getInputStream() );
    			byte[] configInput = toByteArray(input); 
    			input.close();
				if (path != null) {
					saveFile(path + File.separatorChar + fileName, new ByteArrayInputStream(configInput));
				}
    			return (map.dtgs = new DtgParser(map.dtgs).parse(new ByteArrayInputStream(configInput)));
    		} else {
    			Log.v("MapEngineConfig", "missings Dtgs " + url);
    		}
    	} catch (IOException e) {
    	} catch (IllegalArgumentException e) {
    	} catch (SecurityException se) {}

    	// The method returns null on a non-200 status, on a swallowed exception, or when the cache
    	// was stale and the download failed.
    	return null;
   }
}
