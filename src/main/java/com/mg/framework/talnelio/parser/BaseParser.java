/*
 * Common contract for parsers that turn an input stream into one result object.
 */
package com.mg.framework.talnelio.parser;

import java.io.InputStream;

public interface BaseParser {
	public Object parse(InputStream file);
}
