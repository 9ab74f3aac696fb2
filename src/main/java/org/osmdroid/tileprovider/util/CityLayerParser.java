/*
 * Reads a city layer in plist-style XML with a SAX handler and turns each dict element into a
 * CityEntry added to a fresh CityLayerList. The handler accepts two shapes: a key element followed
 * by a typed real, integer or string value, and direct lat, lon, level, uid and name elements.
 * Element starts raise a flag and clear the matching text buffer, characters fill the buffer whose
 * flag is set, and element ends convert the text into an entry field. All of this state lives in
 * fields of the outer instance, so calls to parse on one instance must not overlap.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityLayerParser {
	/**
	 * Each flag is set when its element starts and cleared at its end; characters() appends to the
	 * buffer of the first set flag in the order key, integer, real, string.
	 */
	private boolean inKey = false;
	private boolean inInteger = false;
	private boolean inString = false;
	private boolean inReal = false;
	private final StringBuilder key = new StringBuilder();
	private final StringBuilder integer = new StringBuilder();
	private final StringBuilder string = new StringBuilder();
	private final StringBuilder real = new StringBuilder();
	private CityEntry entry;
	private CityLayerList result;
	
	/**
	 * Unparseable text yields 0, so a bad coordinate places the city at 0 on that axis.
	 */
	private static double assignReal(String aValue) {
		double ret=0;
		try {ret = Double.parseDouble(aValue);} catch (NumberFormatException nfe) {;} 
		return ret;
	}
	/**
	 * Unparseable text yields -1; as a level, -1 makes displayOnLevel true for every zoom level of
	 * -1 or more.
	 */
	private static int assignInteger(String aValue) {
		int ret=-1;
		try {ret = Integer.parseInt(aValue);} catch (NumberFormatException nfe) {;}
		return ret;
	}
	
	private class CityLayerHandler extends DefaultHandler {

		public CityLayerHandler() {
			super();
		}

		@Override
		public void startElement(final String namespaceURI, final String localName,
				final String qName, final Attributes attr) {
			if ("integer".equals(localName)) {
				CityLayerParser.this.inInteger = true;
				CityLayerParser.this.integer.setLength(0); // start afresh
			} else if ("real".equals(localName)) {
				CityLayerParser.this.inReal = true;
				CityLayerParser.this.real.setLength(0); // start afresh
			} else if ("string".equals(localName)) {
				CityLayerParser.this.inString = true;
				CityLayerParser.this.string.setLength(0); // start afresh
			} else if ("key".equals(localName)) {
				CityLayerParser.this.inKey = true;
				CityLayerParser.this.key.setLength(0);
				
			} else if ("dict".equals(localName)) {
				// Each dict starts a new entry, and later values are written into it until the
				// dict ends.
				CityLayerParser.this.entry = new CityEntry();
			} else if ("lat".equals(localName)) {
					CityLayerParser.this.inReal = true;
					CityLayerParser.this.real.setLength(0); // start afresh				
			} else if ("lon".equals(localName)) {
				CityLayerParser.this.inReal = true;
				CityLayerParser.this.real.setLength(0); // start afresh				
			} else if ("level".equals(localName)) {
					CityLayerParser.this.inInteger = true;
					CityLayerParser.this.integer.setLength(0); // start afresh
			} else if ("uid".equals(localName)) {
				CityLayerParser.this.inInteger = true;
				CityLayerParser.this.integer.setLength(0); // start afresh
			} else if ("name".equals(localName)) {
				CityLayerParser.this.inString = true;
				CityLayerParser.this.string.setLength(0); // start afresh
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String name) {
			if ("real".equals(localName) && CityLayerParser.this.inReal) {
				// The key buffer keeps the text of the most recent key element until the next key
				// starts, so a typed value goes to the field named by the key before it. Degrees
				// are scaled by a million and truncated toward zero, e.g. 52.5 becomes 52500000
				// and -0.1234567 becomes -123456.
				if (CityLayerParser.this.key.toString().equals("latitude"))
					CityLayerParser.this.entry.latitudeE6=(int)(1000000*assignReal(CityLayerParser.this.real.toString()));
				else if (CityLayerParser.this.key.toString().equals("longitude"))
					CityLayerParser.this.entry.longitudeE6=(int)(1000000*assignReal(CityLayerParser.this.real.toString()));
				CityLayerParser.this.inReal = false;
			} else if ("integer".equals(localName) && CityLayerParser.this.inInteger) {
				// The uid and level keys fill id and level; an integer under any other key is read
				// but dropped.
				if (CityLayerParser.this.key.toString().equals("uid"))
					CityLayerParser.this.entry.id=assignInteger(CityLayerParser.this.integer.toString());
				else if (CityLayerParser.this.key.toString().equals("level"))
					CityLayerParser.this.entry.level=assignInteger(CityLayerParser.this.integer.toString());
				CityLayerParser.this.inInteger = false;
			} else if ("string".equals(localName) && CityLayerParser.this.inString) {
				if (CityLayerParser.this.key.toString().equals("name"))
					CityLayerParser.this.entry.name=CityLayerParser.this.string.toString();
				CityLayerParser.this.inString = false;
			} else if ("key".equals(localName) && CityLayerParser.this.inKey) {
				CityLayerParser.this.inKey = false;
			} else if ("dict".equals(localName)) {
				// The finished entry goes into the list and is cleared so the next dict starts
				// from a new object.
				CityLayerParser.this.result.add(entry);
				CityLayerParser.this.entry=null;
			} else if ("lat".equals(localName) && CityLayerParser.this.inReal) {
				entry.latitudeE6=(int)(1000000*assignReal(CityLayerParser.this.real.toString()));
				CityLayerParser.this.inReal = false;
			} else if ("lon".equals(localName) && CityLayerParser.this.inReal) {
				entry.longitudeE6=(int)(1000000*assignReal(CityLayerParser.this.real.toString()));
				CityLayerParser.this.inReal = false;
			} else if ("level".equals(localName) && CityLayerParser.this.inInteger) {
					entry.level=assignInteger(CityLayerParser.this.integer.toString());
					CityLayerParser.this.inInteger = false;
			} else if ("uid".equals(localName) && CityLayerParser.this.inInteger) {
					entry.id=assignInteger(CityLayerParser.this.integer.toString());
					CityLayerParser.this.inInteger = false;
			} else if ("name".equals(localName) && CityLayerParser.this.inString) {
				entry.name=CityLayerParser.this.string.toString();
				CityLayerParser.this.inString = false;
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			// SAX may deliver one element's text in several calls, so text is appended rather than
			// assigned.
			if (CityLayerParser.this.inKey) {
				CityLayerParser.this.key.append(ch, start, length);
			} else if (CityLayerParser.this.inInteger) {
				CityLayerParser.this.integer.append(ch, start, length);
			} else if (CityLayerParser.this.inReal) {
				CityLayerParser.this.real.append(ch, start, length);
			} else if (CityLayerParser.this.inString) {
				CityLayerParser.this.string.append(ch, start, length);
			}
		}
	}


	public CityLayerParser() {
	}

/**
 * Parse a city layer into a city list object
 * @param in City layer in plist xml format, it is closed when done
 * @return the cities found, or null on a parse error
 */
	public CityLayerList parse(final InputStream in) {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities
		try {
			// Any of these features the parser does not support throws and is ignored, so parsing
			// goes ahead without that setting.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (final ParserConfigurationException ex) {
		} catch (final SAXException ex) {
		}

		// A new list per call, so results of earlier calls are not shared with this one.
		result = new CityLayerList();
		try {
			final SAXParser saxParser = factory.newSAXParser();
			// Parse, configuration and read errors all make the method return null instead of a
			// partial list.
			saxParser.parse(in, new CityLayerHandler());
		} catch (final ParserConfigurationException ex) {
			result = null;
		} catch (final SAXException ex) {
			result = null;
		} catch (final IOException ex) {
			result = null;
		} finally {
			// closed after an error too
			try {
				in.close();
			} catch (final IOException ex) {
			}
		}
		if (result == null) {
			//TODO: show location of parser crash?
		}
		return result;
	}
}
