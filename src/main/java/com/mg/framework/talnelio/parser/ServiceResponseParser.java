/*
 * Streams a service response XML into a ServiceResponse: the method name from the first element
 * not named response, the status and error code from the response element's attributes, the
 * message text, and two rebuilt XML fragments, one for payload content and one for the rest of the
 * response. Three flags track the current region, and text is routed to message first, then
 * payload, then response. Nested elements inside payload or response are rebuilt as start and end
 * tags with their attributes, while the message, payload and response tags themselves are not
 * copied. A parse error ends the loop, and whatever was gathered is returned.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.ServiceResponse;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser for service responses
 *
 */

public class ServiceResponseParser implements BaseParser {
	
	/**
	 * Default constructor
	 */
	public ServiceResponseParser () {
		
	}
	
	@Override
	public Object parse( InputStream in ) {
		ServiceResponse result = new ServiceResponse();
		XmlPullParser parser = Xml.newPullParser();
		if ( parser == null ) {
			throw new IllegalArgumentException( "Can't create parser");
		}
		String atrname;
		boolean inMessage = false;
		boolean inPayload = false;
		// Starts true, so content that comes before any response tag is still collected into the
		// response text.
		boolean inResponse = true;
		boolean firstTag = true;
		int count;
		int eventType ; 
		String element;
		try {
			parser.setInput(in, null);
			eventType = parser.getEventType();
			while( eventType != XmlPullParser.END_DOCUMENT ) {
				switch ( eventType ) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					element = parser.getName();
					// the first tag other than <response> names the method
					if ( firstTag && ! "response".equals( element ) ) {
						result.setMethod( element );
						firstTag = false;
					}

					if ( "message".equals( element ) ) {
						inMessage = true;
					}
					else if ( "payload".equals( element ) ) {
						inPayload = true;
					}
					else if ( "response".equals( element ) ) {
						inResponse = true;
						count = parser.getAttributeCount();
						for ( int i =0; i < count; i++ ) {
							atrname = parser.getAttributeName(i);
							if (  "status".equals( atrname )  ) {
								// getInt falls back to 0 when the attribute is not a decimal
								// integer.
								result.setResponseStatus(getInt( parser.getAttributeValue( i ),0));
							}
							else if ( "error_code".equals( atrname ) ) {
								result.setResponseCode(getInt(parser.getAttributeValue(i), 0));
							}
						}
					}
					else {
						// Payload takes precedence over response, so an element inside a payload
						// is written only to the payload text.
						if ( inPayload ) {
							result.appendPayload( "<" );
							result.appendPayload( element );
							count = parser.getAttributeCount();
							if ( count > 0 ) {
								for (int i=0; i< count; i++) {
									result.appendPayload( " " + parser.getAttributeName( i ) + "=\"" + parser.getAttributeValue(i) + "\"" );
								}
							}
							result.appendPayload( ">" );
						}
						else if ( inResponse ) {
							result.appendResponse( "<" );
							result.appendResponse( element );
							count = parser.getAttributeCount();
							if ( count > 0 ) {
								for (int i=0; i< count; i++) {
									result.appendResponse( " " + parser.getAttributeName( i ) + "=\"" + parser.getAttributeValue(i) + "\"" );
								}
							}
							result.appendResponse( ">" );
						}
					}

					break;
				case XmlPullParser.TEXT:
					// Text inside a message goes only to the message, even when a payload or
					// response region is also open.
					if ( inMessage ) result.appendMessage(parser.getText());
					else if ( inPayload ) result.appendPayload( parser.getText() );
					else if ( inResponse ) result.appendResponse( parser.getText() );
					break;
				case XmlPullParser.END_TAG:
					element = parser.getName();
					// Closing the three region tags only clears their flags; no closing tag is
					// appended for them.
					if ("message".equals(element))
						inMessage = false;
					else if ( "payload".equals(element) )
						inPayload = false;
					else if ( "response".equals(element))
						inResponse = false;
					else {
						// Closing tags follow the same payload-over-response choice as start tags,
						// so the rebuilt fragments stay balanced.
						if ( inPayload ) {
							result.appendPayload( "</" );
							result.appendPayload(element);
							result.appendPayload( ">");
						}
						else if ( inResponse ) {
							result.appendResponse( "</" );
							result.appendResponse(element);
							result.appendResponse( ">");
						}
	
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		return result;
	}
	
	/**
	 * Parses a decimal int and returns defaultValue on NumberFormatException, which
	 * Integer.parseInt also throws for null; for example "abc" gives 0.
	 */
	private static int getInt( String input, int defaultValue ) {
		int res = defaultValue;
		try {
			res = Integer.parseInt( input );
		} catch (NumberFormatException e) {	
		}
		return res;
	}
}
