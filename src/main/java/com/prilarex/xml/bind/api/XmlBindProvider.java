/*
 * Abstract source of marshallers and unmarshallers, set up through init with a class loader and a
 * list of package names.
 */
package com.prilarex.xml.bind.api;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

public abstract class XmlBindProvider
{
	protected XmlBindProvider()
	{
	}
	public abstract XmlMarshaller createMarshaller() throws XmlBindException;
	public abstract XmlUnmarshaller createUnmarshaller() throws IOException, XmlBindException, ParserConfigurationException, ClassNotFoundException;
	public abstract void init(ClassLoader classLoader, List<String> platformSpecificBoundPackages) throws XmlBindException;

}
