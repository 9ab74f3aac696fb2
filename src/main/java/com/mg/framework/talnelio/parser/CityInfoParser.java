/*
 * Reads an XML document with a namespace-aware SAX parser into a list of LocationInfo, one entry
 * for each city, obs or mos element. Parser or I/O failures give null. The stream is closed in
 * every case, and the count or the failure is logged.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.LocationInfo;
import com.mg.framework.talnelio.plattform.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityInfoParser implements BaseParser{
	/**
	 * Filled by the handler during parsing; reset to a new list on each call.
	 */
	private List<LocationInfo> result;
	
	@Override
	public Object parse(InputStream in) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		result=new ArrayList<LocationInfo>();
		try {
			SAXParser sp = factory.newSAXParser();
			sp.parse(in, new CityInfoHandler());
		} catch (ParserConfigurationException e) {
			result=null;
		} catch (SAXException e) {
			result=null;
		} catch (IOException e) {
			result=null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (result!=null){
			Log.v("CityInfoParser","count " + result.size());
		}else{
			Log.v("CityInfoParser","no feed");
		}
		return result;
	}

	private class CityInfoHandler extends DefaultHandler {
		
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) {
			if ("city".equals(localName)||"obs".equals(localName)||"mos".equals(localName)) {
				// Attributes are passed on as raw strings, and SAX getValue gives null for any
				// that are absent.
				LocationInfo li=new LocationInfo(localName,attr.getValue("lat"),attr.getValue("lon"),attr.getValue("elev"),attr.getValue("name"));
				result.add(li);
			}
		}
	}
}
