/*
 * Writes an object as XML to a Writer, optionally guided by a declared generic type.
 */
package com.prilarex.xml.bind.api;

import java.io.Writer;
import java.lang.reflect.Type;

public interface XmlMarshaller
{
	void marshal(Object object, Writer writer) throws XmlBindException;

	void marshal(Object object, Type genericType, Writer writer) throws XmlBindException;
}
