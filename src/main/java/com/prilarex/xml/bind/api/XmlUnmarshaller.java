/*
 * Reads an object from XML in a byte stream or a reader; one overload also takes the expected
 * class.
 */
package com.prilarex.xml.bind.api;

import java.io.InputStream;
import java.io.Reader;

public interface XmlUnmarshaller
{
	<T> T unmarshal(InputStream stream) throws XmlBindException;
	<T> T unmarshal(InputStream stream, Class<T> desiredClass) throws XmlBindException;
	<T> T unmarshal(Reader reader) throws XmlBindException;
}
