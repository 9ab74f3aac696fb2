/*
 * Reads a whole stream as UTF-8 text into one StringBuilder through a single static helper.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.plattform.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Observable;

@Deprecated
public class FeedAuth extends Observable {
	
	public static StringBuilder inputStreamToString( InputStream is ) {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
		} catch (UnsupportedEncodingException e1) {
            Log.e(FeedAuth.class.getSimpleName(), e1.getClass().getSimpleName(), e1);
            // If UTF-8 is not supported, the caller gets an empty builder.
            return total;
		}
        
        try {
	        // readLine drops line breaks, so "a\nb" comes back as "ab".
	        while ((line = rd.readLine()) != null) {
	            total.append(line);
	        }
        } catch (IOException e) {
        }
        // After a read error, the text read before it is still returned.
        return total;
	}	
}
