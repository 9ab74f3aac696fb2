/*
 * Builds a MapEngineConfig from XML with a SAX handler whose current-object fields form a cursor
 * into the tree being built. MapGroup elements nest: each new group is made with the current group
 * as parent and attached to that parent or, at top level, to the config. It stays current until
 * its end tag moves the cursor back to the parent. Inside a group, MapParameterDescriptor, MapArea
 * and BoundingRect objects are created from attributes at their start tags and attached one level
 * up at their end tags, while PressureLevels, Level and Country add to the current descriptor. A
 * Config element fills the base settings of the result.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigurationParser {
    private MapEngineConfig result;
    /**
     * Unparseable or missing text yields 0, since Integer.valueOf rejects null with
     * NumberFormatException; a MapGroup with no groupType therefore gets type 0.
     */
    private static int toInteger(final String aValue) {
            int ret=0;
            try {ret = Integer.valueOf(aValue);} catch (NumberFormatException nfe) {}
            return ret;
    }
    /**
     * Non-numeric text yields 0, so a bad corner coordinate falls back to the same value as an
     * absent one.
     */
    private static double toDouble(final String aValue) {
            double ret=0;
            try {ret = Double.valueOf(aValue);} catch (NumberFormatException nfe) {}
            return ret;
    }
    private class ConfigHandler extends DefaultHandler {

                    public ConfigHandler() {
                            super();
                    }

                    @Override public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attr) {
                            if ("MapGroup".equals(localName)) {
                            	// The group is built with the current group as parent before it is
                            	// attached, so endElement can later step back up with getParent().
                            	final MapGroup entry = new MapGroup(mapEntry,attr.getValue("name"),toInteger(attr.getValue("groupType")));
                            	if(mapEntry!=null) {
                            		mapEntry.addGroup(entry);
                            		mapEntry = entry;
                            	} else {
                            		// With no open group, the new group is attached at the top
                            		// level of the result.
                            		result.addGroup(entry);
                            		mapEntry = entry;
                            	}
                            	// Attributes are applied after the group is already attached;
                            	// unknown attribute names are ignored.
                            	updateMapEntry(attr, entry);
                            } else if ("MapParameterDescriptor".equals(localName)) {
                                    // Descriptors, areas and rectangles outside any MapGroup are
                                    // not created at all, so their nested elements find a null
                                    // parent and are dropped.
                                    if(mapEntry!=null) updateMapParameter(attr);
                            } else if ("MapArea".equals(localName)) {
                              	if(mapEntry!=null) updateMapArea(attr);
                            } else if ("BoundingRect".equals(localName)) {
                              	if(mapEntry!=null) updateMapBoundingRect(attr);
                            } else if ("PressureLevels".equals(localName)) {
                            	// Each PressureLevels element replaces the descriptor's list, so
                            	// only the last such block in a descriptor is kept.
                            	if(descriptor!=null) descriptor.pressureLevels=new ArrayList<Integer>();
                            } else if ("Level".equals(localName)) {
                            	// Without a descriptor and its level list, inLevel stays false and
                            	// the level text is never collected.
                            	if (descriptor != null && descriptor.pressureLevels != null) {
	                            	integer.setLength(0); // start afresh
	                            	inLevel = true;
                            	}
                            } else if ("Config".equals(localName)) {
                            	// Each Config element overwrites the URLs and extension, but
                            	// changes zoom levels and version only where it gives valid
                            	// numbers.
                            	updateBaseConfiguration(attr,result.getBaseConfiguration());
                            } else if ("Country".equals(localName)) {
                            	if (descriptor!=null) updateCountry(attr);
							}
                    }
                    
                    private void updateMapEntry(final Attributes attr, final MapGroup entry) {
                            for (int at = 0; at < attr.getLength(); at++) {
                                    final String name = attr.getLocalName(at);
                                    if ("description".equals(name)) entry.description = attr.getValue(at);  else if ("moreInfo".equals(name)) entry.moreInfo = attr.getValue(at);  else if ("prefix".equals(name)) entry.prefix = attr.getValue(at);
                                    else if ("iconImg".equals(name)) entry.iconImg = attr.getValue(at);  else if ("id".equals(name)) entry.setId(attr.getValue(at));
                            }
                    }

                    private void updateMapParameter(final Attributes attr) {
                            // A fresh descriptor replaces the current one; an earlier descriptor
                            // reaches its group only through its own end tag.
                            descriptor = new MapParameterDescriptor();
                            for (int at = 0; at < attr.getLength(); at++) {
                                    final String name = attr.getLocalName(at);
                                    if ("id".equals(name)) descriptor.id = attr.getValue(at);  else if ("baseURL".equals(name)) descriptor.setBaseUrl(attr.getValue(at)); else if ("name".equals(name)) descriptor.name = attr.getValue(at);  
                                    else if ("description".equals(name)) descriptor.setDescription(attr.getValue(at));  else if ("transparent".equals(name)) {
                                    		try {
                                    			// A non-numeric transparent value leaves the setter
                                    			// uncalled, so the descriptor keeps whatever value
                                    			// it was created with.
                                    			descriptor.setTransparent(Integer.parseInt(attr.getValue(at)));
                                    		} catch(NumberFormatException e) {}
                                    }  else if ("pattern".equals(name)) descriptor.setPattern(attr.getValue(at)); 
                                    else if ("dateFormat".equals(name)) descriptor.setDateFormat(attr.getValue(at)); else if ("legend".equals(name)) descriptor.setLegend(attr.getValue(at));
                                    else if ("forecast".equals(name)) {
                                        try {
                                            // The same holds for forecast: non-numeric text is
                                            // skipped, not reset.
                                            descriptor.setForecast(Integer.parseInt(attr.getValue(at)));
                                                } catch(NumberFormatException e) {}
                                    }
                            }
                    }

                    private void updateMapArea(final Attributes attr) {
                            // The area is kept only if a descriptor is open when its end tag
                            // arrives.
                            maparea = new MapArea();
                            for (int at = 0; at < attr.getLength(); at++) {
                                    final String name = attr.getLocalName(at);
                                    if ("minZoom".equals(name)) maparea.setMinZoom(toInteger(attr.getValue(at)));
                                    else if ("maxZoom".equals(name)) maparea.setMaxZoom(toInteger(attr.getValue(at)));  else if ("name".equals(name)) maparea.setName(attr.getValue(at));
                            }
                    }

                    
                    private void updateCountry(final Attributes attr) {
                    		// Codes must be whole numbers; a missing or non-numeric code adds
                    		// nothing.
                    		final String sCode = attr.getValue("code");
                    		if(sCode != null)
                    			try {
                    				final Integer code = Integer.parseInt(sCode);
                    				descriptor.countryCodes.add(code);
                    			} catch (NumberFormatException e) {}
						}
                    
                    private void updateMapBoundingRect(final Attributes attr) {
                            // Corners not given stay 0; the rectangle is built once all attributes
                            // are read and attached to the area at the end tag.
                            double lat1 = 0.f, lat2 = 0.f, lon1 = 0.f, lon2 = 0.f;
                            for (int at = 0; at < attr.getLength(); at++) {
                                    final String name = attr.getLocalName(at);
                                    if ("latitude1".equals(name)) lat1 = toDouble(attr.getValue(at));
                                    else if ("longitude1".equals(name)) lon1 = toDouble(attr.getValue(at));
                                    else if ("latitude2".equals(name)) lat2 = toDouble(attr.getValue(at));
                                    else if ("longitude2".equals(name)) lon2 = toDouble(attr.getValue(at));
                            }
                            maprect = new MapBoundingRect(lat1, lon1, lat2, lon2);
                    }
                    
                    private void updateBaseConfiguration(final Attributes attr, final MapEngineConfig.BaseConfig config) {
                    	// Absent URL and extension attributes set these fields to null.
                    	config.backgroundBaseURL = attr.getValue("backgroundBaseURL");
                    	config.overlayBaseURL = attr.getValue("overlayBaseURL");
                    	config.iconBaseURL = attr.getValue("iconBaseURL");
                    	config.extension = attr.getValue("ext");
                    	try {
                    		String val = attr.getValue("minZoom");
                         	// Zoom bounds change only when present, non-empty and numeric;
                         	// otherwise the existing values stay.
                         	if(val!=null && val.length()>0) config.minLevel = Integer.parseInt(val);
                        	 }  catch(NumberFormatException e) {}
                    	try { 
                    		String val = attr.getValue("maxZoom");
                       		if(val!=null && val.length()>0) config.maxLevel = Integer.parseInt(val);
                      		} catch(NumberFormatException e) {}
                    	try { 
                    		// A missing version reaches parseInt as null, which throws
                    		// NumberFormatException, so the previous version stays.
                    		config.version = Integer.parseInt(attr.getValue("version"));
                     		} catch(NumberFormatException e) {}
                    }
                    
                    @Override
					public void endElement(final String uri, final String localName, final String name) {
                            if ("MapGroup".equals(localName)) {
                                    // Stepping to the parent at each end tag keeps the cursor in
                                    // step with nesting, e.g. after an inner group closes, the
                                    // next descriptor joins the outer group.
                                    if(mapEntry!=null) mapEntry = mapEntry.getParent();
                            } else if ("MapParameterDescriptor".equals(localName)) {
                                    if(mapEntry!=null && descriptor!=null) mapEntry.mapParameter.add(descriptor);
                                    // Cleared even when not attached, so a later element cannot
                                    // attach to a finished descriptor.
                                    descriptor = null;
                            } else if ("MapArea".equals(localName)) {
                                    if(descriptor!=null && maparea!=null) descriptor.maps.add(maparea);
                                    maparea = null;
                            } else if ("BoundingRect".equals(localName)) {
                                    if(maparea!=null && maprect!=null) maparea.addBoundingRect(maprect);
                                    maprect = null;
                            } else if ("PressureLevels".equals(localName)) {
                            	// Ends level collection even if a Level element was left open.
                            	if (descriptor!=null) inLevel = false;
                            } else if ("Level".equals(localName)) {
                            	if (inLevel && descriptor!=null) {
                            		inLevel = false;
                                    try {
                                            // The collected text must be a bare number:
                                            // surrounding whitespace makes parseInt throw and the
                                            // level is skipped; e.g. 850 adds 850.
                                            int newNumber = Integer.parseInt(integer.toString());
                                            descriptor.pressureLevels.add(newNumber);
                                            } catch(NumberFormatException e) {}
                            	}
                            }
                    }

                    @Override
					public void characters(final char[] ch, final int start, final int length) {
                            if (inLevel) {
                                    // Text arrives in pieces, so it is appended; only Level text
                                    // is ever collected.
                                    integer.append(ch, start, length);
                            }
                    }
    }

    private MapGroup mapEntry = null;
    private MapParameterDescriptor descriptor = null;
    private MapArea maparea = null;
    private MapBoundingRect maprect = null;
    private final StringBuilder integer = new StringBuilder();
    private boolean inLevel = false;

    public ConfigurationParser() {
    	}

    /**
     * The stream is closed when done, also after an error. Any parse or read error returns null.
     */
    public MapEngineConfig parse(final InputStream in) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // do not resolve external entities
            try {
                    // A feature the parser does not support throws and is ignored, so parsing
                    // continues without it.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (final ParserConfigurationException ex) {
            } catch (final SAXException ex) {
            }

            // A new config per call; the cursor and level fields are not reset here and keep
            // whatever state the previous call left.
            result = new MapEngineConfig();
            try {
                    final SAXParser saxParser = factory.newSAXParser();
                    // Parse, configuration and read errors return null, never a partial config.
                    saxParser.parse(in, new ConfigHandler());
            } catch (final ParserConfigurationException ex) {
                    result = null;
            } catch (final SAXException ex) {
                    result = null;
            } catch (final IOException ex) {
                    result = null;
            } finally {
                    try {
                            // Runs after success and error alike; a failure to close is ignored.
                            in.close();
                    } catch (final IOException ex) {
                    }
            }
            return result;
    }
}
