/*
 * Pulls the text of AdviceListVersion elements out of an XML stream with a namespace-aware SAX
 * parser and returns it as a String, or null if parsing fails. The inner handler sets a shared
 * flag at the element's start, clears it at its end, and appends the character data in between to
 * a builder field.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.plattform.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionParser implements BaseParser {

	
	private boolean inVersion = false;
	/**
	 * Never cleared, so a second parse call on the same instance appends to the text from the
	 * first.
	 */
	private StringBuilder version = new StringBuilder();
	
	public VersionParser() {
		
	}
	
	@Override
	public Object parse(InputStream in)
	{
		SAXParser parser;
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which the handler compares against.
		parserFactory.setNamespaceAware(true);
		String result = new String();
		
		try {
			// Turns off external entity resolution where the parser supports it; if the feature is
			// not supported, parsing goes on without it.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// features not supported by this parser
		}
		
		try {
			parser = parserFactory.newSAXParser();
			parser.parse(in, new VersionHandler()  );
		} catch (ParserConfigurationException e) {
			result = null;
		} catch (SAXException e) {
			result = null;
		} catch (IOException e) {
			result = null;
		}
		
		// result is non-null only when parsing finished without an exception; it then becomes the
		// collected text, which is empty when no AdviceListVersion element was found.
		if ( result != null ) {
			result = version.toString();
			Log.v("VersionHandler", "result " + version.toString() );
		}
		else
			Log.v("VersionHandler", "no data");
		return result;
	}

	private class VersionHandler extends DefaultHandler {
		
		@Override
		public void startElement(String namespaceURI, String localName,
					String qName, Attributes attr) {
			if ( "AdviceListVersion".equals(localName) )
				inVersion = true;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			if ( "AdviceListVersion".equals(localName)) {
				inVersion = false;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one text node in several chunks, so each chunk is appended rather
			// than replacing the previous one.
			if ( inVersion )
				version.append(ch, start, length);
		}
	}
}
