/*
 * Reads a location search feed with a namespace-aware SAX parser into a SearchFeed. The inner
 * handler builds a Location at each city, poi or location start tag, and the nested country,
 * province and geo elements then refine it. At the closing tag the handler files it as a poi or a
 * station and clears it. The cities element passes its offset attributes to the feed.
 * Configuration, SAX, I/O or out-of-memory failures make parse return null.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityFeedParser implements BaseParser {
	/**
	 * Shared by the start and end callbacks. It is null outside a location element, so country,
	 * province and geo tags found there are ignored.
	 */
	private Location 	current = null;
	private SearchFeed 	feed;

	@Override
	public Object parse(InputStream in) {
		// A fresh feed on each call, so an instance can be reused for a new stream.
		feed = new SearchFeed();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			sp.parse(in, new CityFeedHandler());
			in.close();
		} catch (ParserConfigurationException e) {
			feed = null;
		} catch (SAXException e) {
			feed = null;
		} catch (IOException e) {
			feed = null;
		} catch (OutOfMemoryError e) {
			feed = null;
		}
		if (feed!=null){
		}
		return feed;
	}

	private class CityFeedHandler extends DefaultHandler {
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) {
			// These three element names carry the same attributes and are built the same way; they
			// differ only in where endElement files them.
			if ("city".equals(localName) || "poi".equals(localName) || "location".equals(localName)) {
				String aName = null;
				// -1 means no id was seen. Both id and lid write here, so the one that comes later
				// in attribute order wins.
				int aId = -1;
				int aCity = 0;
				int aCountry = 0;
				int aContinent = 0;
				double aLatitude = 0;
				double aLongitude = 0;
				String aCountryName = null;
				String aProvinceName = null;
				String aTimezone = null;

				for (int i = 0; i < attr.getLength(); i++) {
					String attrName = attr.getLocalName(i);
					// The try sits inside the loop, so an unparsable number keeps that field's
					// default and the remaining attributes are still read.
					try {
						if ("name".equals(attrName)) {
							aName = attr.getValue(i);
						} else if ("timezone".equals(attrName)) {
							aTimezone = attr.getValue(i);
						} else if ("country".equals(attrName)) {
							aCountry = Integer.parseInt(attr.getValue(i));
						} else if ("city".equals(attrName)) {
							aCity = Integer.parseInt(attr.getValue(i));
						} else if ("id".equals(attrName)) {
							aId = Integer.parseInt(attr.getValue(i));
						} else if ("lid".equals(attrName)) {
							aId = Integer.parseInt(attr.getValue(i));
						} else if ("country-name".equals(attrName)) {
							aCountryName = attr.getValue(i);
						}else if ("province-name".equals(attrName)) {
							aProvinceName = attr.getValue(i);
						} else if ("continent".equals(attrName)) {
							aContinent = Integer.parseInt(attr.getValue(i));
						}else if ("longitude".equals(attrName)) {
							aLongitude = Double.parseDouble(attr.getValue(i));
						}else if ("latitude".equals(attrName)) {
							aLatitude = Double.parseDouble(attr.getValue(i));
						}
					} catch (NumberFormatException nfe) {
					}
				}

				current = new Location(aContinent, aCountry, aCity, aLatitude, aLongitude);
				current.setNames(aName, aCountryName, aProvinceName);
				if (aTimezone != null) {
					current.setTimezone(aTimezone);
				}
				
				if (aId != -1) {
					current.setId(aId);
				}
			}else if ("cities".equals(localName)){
				// SAX getValue returns null for an absent attribute, so either offset may reach
				// updateOffsets as null.
				feed.updateOffsets(attr.getValue("previousOffset"),attr.getValue("nextOffset"));
			}
			else if ("country".equals(localName) && current != null) {
				// When an attribute is missing, setCountry receives -1 or an empty name.
				int aCountry = -1;
				int aContinent = -1;
				String aCountryName = "";
				
				for (int i = 0; i < attr.getLength(); i++) {
					String attrName = attr.getLocalName(i);
					try {
						if ("id".equals(attrName)) {
							aCountry = Integer.parseInt(attr.getValue(i));
						}else if ("name".equals(attrName)){
							aCountryName = attr.getValue(i);
						}
						else if ("continent".equals(attrName)) {
							aContinent = Integer.parseInt(attr.getValue(i));
						}
					} catch (NumberFormatException nfe) {
					}
				}
				current.setCountry(aCountryName,aCountry,aContinent);
			}
			else if ("province".equals(localName) && current != null) {
			
				for (int i = 0; i < attr.getLength(); i++) {
					String attrName = attr.getLocalName(i);
					if (attrName.equals("name")){
						current.setProvince(attr.getValue(i));
					}
				}
			}else if ("geo".equals(localName) && current != null) {
				// A missing or unparsable lat or lon is passed on as 0.
				double aLongitude = 0;
				double aLatitude = 0;
				
				for (int i = 0; i < attr.getLength(); i++) {
					try {
						if ("lon".equals(attr.getLocalName(i))) {
							aLongitude = Double.parseDouble(attr.getValue(i));
						}else if ("lat".equals(attr.getLocalName(i))){
							aLatitude = Double.parseDouble(attr.getValue(i));
						}
						
					} catch (NumberFormatException nfe) {
					}
				}
				current.setGeo(aLatitude, aLongitude);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("city".equals(localName) || "poi".equals(localName) || "location".equals(localName)) {
				// Only poi goes to the poi list; city and location both become stations.
				if ("poi".equals(localName)) {
					feed.addPoi(current);
				} else {
					feed.addStation(current);
				}
				current = null;
			}
		}
	}
}
