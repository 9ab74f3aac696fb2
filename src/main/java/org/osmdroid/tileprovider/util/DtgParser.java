package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DtgParser {
	private final static TimeZone sGMT = TimeZone.getTimeZone("GMT");

	// ===========================================================
	// Class functions
	// ===========================================================

	/**
	 * Parse a string of the form "yyyy-MM-dd HH:mm" (time part optional) into a GMT calendar.
	 *
	 * @param datestring Date String
	 * @return Date created from string, or the current time if the string is null
	 */
	private static Calendar string2Date(final String datestring) {
		// A null string returns the current time in the default zone. Otherwise the calendar is
		// switched to GMT first, so all fields set below are GMT.
		final Calendar date = Calendar.getInstance();
		if (datestring != null) {
			final int len = datestring.length();
			try {
				date.setTimeZone(sGMT);
				// Fields sit at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute
				// 14-15. For example, "2010-03-15 06:30" gives 15 March 2010 06:30 GMT.
				date.set(Calendar.YEAR, Integer.parseInt(datestring.substring(0, 4)));
				date.set(Calendar.DAY_OF_YEAR,0);
				int val = Integer.parseInt(datestring.substring(5, 7));
				// File months 01..12 become 0..11. A month of 00 stays 0.
				if (val > 0)
					val--; // Bizarre Calendar months are 0..11!
				date.set(Calendar.MONTH, val);
				date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datestring.substring(8, 10)));
				date.clear(Calendar.MILLISECOND);
				date.clear(Calendar.HOUR_OF_DAY);
				date.clear(Calendar.MINUTE);
				date.clear(Calendar.SECOND);
				// A string shorter than 13 characters gets hour 0, and one shorter than 16 gets
				// minute 0. Seconds and milliseconds are always cleared.
				final int hour = len >= 13 ? Integer.parseInt(datestring.substring(11, 13)) : 0;
				date.set(Calendar.HOUR_OF_DAY, hour);
				date.clear(Calendar.MINUTE);
				final int min = len >= 16 ? Integer.parseInt(datestring.substring(14, 16)) : 0;
				date.set(Calendar.MINUTE, min);
			} catch (final NumberFormatException | IndexOutOfBoundsException e) { }
		}
		return date;
	}

		private class DtgsHandler extends DefaultHandler {
			public DtgsHandler() {
				super();
			}

			@Override
			public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attr) {
				// Each Time element appends one Dtg in document order. A missing dtg or mtime
				// becomes the current time.
				if ("Time".equals(localName)) {
					// <Time dtg="..." mtime="..." filename="..."/>
					result.add(new Dtgs.Dtg(string2Date(attr.getValue("dtg")),string2Date(attr.getValue("mtime")),attr.getValue("filename")));
				}
			}
		}
		// ===========================================================
		// Fields
		// ===========================================================

		private Dtgs result;

		// ===========================================================
		// Constructors
		// ===========================================================

		public DtgParser(final Dtgs aDtgs) {
			// A given Dtgs is emptied and filled in place, so the caller's reference sees the
			// result.
			if(aDtgs!=null) {
				aDtgs.clear();
				this.result=aDtgs;
			} else {
				this.result=new Dtgs();
			}
		}

		// ===========================================================
		// Methods
		// ===========================================================

		
		/**
		 * Parse a Dtgs xml file into a data structure with all objects/ contents of the given file
		 *
		 * @param in An inputstream to read the times from, it is not closed
		 * @return times extracted from source stream, or null on a parse error
		 */
		public Dtgs parse(final InputStream in) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (final ParserConfigurationException ex) {
			} catch (final SAXException ex) {
			}
			try {
				final SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(in, new DtgsHandler());
			} catch (final ParserConfigurationException ex) {
				// After an error this instance returns null. A Dtgs passed to the constructor
				// keeps any entries added before the error.
				this.result = null;
			} catch (final SAXException ex) {
				this.result = null;
			} catch (final IOException ex) {
				this.result = null;
			}
			return this.result;
		}

 }
