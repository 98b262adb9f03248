/*
 * Serializes an object graph to XML by building a DOM document and running it through an identity
 * Transformer into the caller's Writer. The root element is named from the declared generic type
 * or the object's class; a collection becomes one child per item, and any other object is expanded
 * property by property. Properties come from non-static, non-transient fields when the class is
 * annotated for FIELD access, otherwise from public getters that have a matching setter. Values
 * with a text form become text or attributes, other objects become nested elements, and a subclass
 * from a bound package is tagged with xsi:type.
 */
package com.prilarex.xml.bind.marshal;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilarex.platform.Platform;
import com.prilarex.utils.CaseConverter;
import com.prilarex.utils.Reflection;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlMarshaller;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMMarshaller implements XmlMarshaller
{
	/**
	 * Reflection results shared by every instance; entries are filled on a miss and never removed.
	 */
	private static final Map<Class, List<Method>> getterMap = new ConcurrentHashMap<>();
	private static final Map<ParameterizedType, Class> collectionParameterMap = new ConcurrentHashMap<>();
	private static final Map<Class, Constructor> constructors = new ConcurrentHashMap<>();
	private static final Set<String> ignoredProperties = Sets.newHashSet("getClass");
	/**
	 * Created on the first marshal and reused by later calls on the same instance.
	 */
	private DocumentBuilder documentBuilder;
	private Transformer transformer;
	/**
	 * Exact package names whose public classes may replace a declared type and be tagged with
	 * xsi:type.
	 */
	private final List<String> boundPackages;
	private final Platform platform;

	public DOMMarshaller(List<String> boundPackages, Platform platform)
	{
		this.boundPackages = boundPackages;
		this.platform = platform;
	}

	private static String pluralise(String singular)
	{
		// Adds es after a trailing o or i and s otherwise: orderLine gives orderLines, potato
		// gives potatoes.
		return !singular.endsWith("o") && !singular.endsWith("i") ? singular + "s" : singular + "es";
	}

	@Override
	public void marshal(Object object, Writer writer) throws XmlBindException
	{
		// With no generic type, the root element is named after the object's runtime class.
		marshal(object, null, writer);
	}

	@Override
	public void marshal(Object object, Type genericType, Writer writer) throws XmlBindException
	{
		DocumentBuilder builder = documentBuilder;
		if(builder == null) {
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				builder = factory.newDocumentBuilder();
				this.documentBuilder = builder;
			}
			catch(ParserConfigurationException ex)
			{
				throw new XmlBindException(ex);
			}
		}
		else {
			builder.reset();
		}
		Document document = builder.newDocument();
		document.setXmlStandalone(true);
		createElement(document, document, object, genericType);
		try
		{
			// The declaration is written by hand first; OMIT_XML_DECLARATION keeps the transformer
			// from writing a second one into the same writer.
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		}
		catch(IOException ex)
		{
			throw new XmlBindException(ex);
		}
		if(transformer == null) {
			try
			{
				transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			catch(TransformerConfigurationException ex)
			{
				throw new XmlBindException(ex);
			}
		}
		Source source = new DOMSource(document);
		StreamResult result = new StreamResult(writer);
		try
		{
			transformer.transform(source, result);
		}
		catch(TransformerException ex)
		{
			throw new XmlBindException(ex);
		}
	}

	/**
	 * Collection items are recursed with a null generic type, so each child element is named from
	 * that item's own class.
	 */
	private void createElement(Document doc, Node parent, Object o, Type genericType) throws XmlBindException
	{
		Class<? extends Object> objectClass = o.getClass();
		Type type;
		if(genericType != null) {
			type = genericType;
		}
		else {
			type = objectClass;
		}
		String elementName = elementNameForType(type);
		Element el = doc.createElement(elementName);
		parent.appendChild(el);
		if(Collection.class.isAssignableFrom(objectClass)) {
			for(Object element : (Collection)o) {
				createElement(doc, el, element, null);
			}
		}
		else {
			createPropertyElementsOrAttributes(doc, el, objectClass, o);
		}
	}

	private List<Field> getFields(Class<?> objectClass)
	{
		// Declared fields of the class come first, then those of each superclass up to Object,
		// private ones included.
		List<Field> fields = Lists.newArrayList(objectClass.getDeclaredFields());
		Class<?> superclass = objectClass.getSuperclass();
		if(superclass != null)
			fields.addAll(getFields(superclass));
		return fields;
	}

	/**
	 * One readable property; isAttribute is set only in field mode, so getter-based properties are
	 * always written as elements.
	 */
	private static class PropertyInfo {
		public String name;
		public Object value;
		public Class<?> returnClass;
		public Type returnType;
		public boolean isAttribute;
	}

	private void createPropertyElementsOrAttributes(Document doc, Element el, Class<?> objectClass, Object o) throws XmlBindException
	{
		Class<? extends Object> concreteClass = o.getClass();
		// A runtime subclass replaces the declared class only when it is public and its package is
		// listed in boundPackages; a field typed Shape holding such a Circle is written with
		// Circle's properties and xsi:type. At the root the two classes are equal, so no xsi:type
		// is written there.
		if(!concreteClass.equals(objectClass) && boundPackages.contains(concreteClass.getPackage().getName())
		   && Modifier.isPublic(concreteClass.getModifiers())) {
			objectClass = concreteClass;
			// The xsi prefix is declared on the document element rather than on the nested element
			// that uses it.
			String xsiAttribute = doc.getDocumentElement().getAttributeNS("xmlns", "xsi");
			if(Strings.isNullOrEmpty(xsiAttribute))
				doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			el.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", elementNameForType(concreteClass));
		}
		List<PropertyInfo> propInfos = Lists.newArrayList();
		try
		{
			// Without the annotation, or with PUBLIC_MEMBER, properties are read through getter
			// and setter pairs.
			XmlBindAccessorType accessorType = objectClass.getAnnotation(XmlBindAccessorType.class);
			if (accessorType != null && accessorType.value() != XmlBindAccessType.PUBLIC_MEMBER) {
				for (Field f : getFields(objectClass)) {
					// skip static and transient
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0)
						continue;
					PropertyInfo propInfo = new PropertyInfo();
					propInfo.returnType = f.getGenericType();
					propInfo.returnClass = f.getType();
					f.setAccessible(true);
					propInfo.value = f.get(o);
					propInfo.name = f.getName();
					propInfo.isAttribute = f.getAnnotation(XmlBindAttribute.class) != null;
					propInfos.add(propInfo);
				}
			} else {
				for (Method m : propertyGetters(objectClass)) {
					PropertyInfo propInfo = new PropertyInfo();
					propInfo.returnType = m.getGenericReturnType();
					propInfo.returnClass = m.getReturnType();
					propInfo.value = m.invoke(o);
					propInfo.name = elementNameForMethod(m);
					propInfos.add(propInfo);
				}

			}
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new XmlBindException(e);
		}
		// Null values are skipped entirely, leaving neither an element nor an attribute.
		for(PropertyInfo propInfo : propInfos) {
			if(propInfo.value != null) {
				if(propInfo.isAttribute) {
					// An attribute is written only for types with a text form; other values marked
					// as attributes are dropped.
					String attributeValue = createAttributeValue(propInfo.returnClass, propInfo.value);
					if(attributeValue != null) {
						el.setAttribute(propInfo.name, attributeValue);
					}
				} else {
					Node valueNode = createElementContent(doc, propInfo.returnClass, propInfo.value);
					if (valueNode == null) {
						// Each item gets an element named after the property itself, not a plural:
						// a field tags holding [a, b] gives <tags>a</tags><tags>b</tags>.
						if(Collection.class.isAssignableFrom(propInfo.returnClass) && propInfo.returnType instanceof ParameterizedType) {
							// one element per collection item
							Class<?> genericParameter = getCollectionGenericArgument((ParameterizedType) propInfo.returnType);
							for(Object element : (Collection)propInfo.value) {
								Element valueElement = doc.createElement(propInfo.name);
								el.appendChild(valueElement);
								Node content = createElementContent(doc, genericParameter, element);
								if(content != null) {
									valueElement.appendChild(content);
								} else {
									// Items without a text form are expanded with the collection's
									// type argument as their declared class, so subclass items can
									// get xsi:type.
									createPropertyElementsOrAttributes(doc, valueElement, genericParameter, element);
								}
							}
						} else if(Object.class.isAssignableFrom(propInfo.returnClass)){
							Element valueElement = doc.createElement(propInfo.name);
							el.appendChild(valueElement);
							createPropertyElementsOrAttributes(doc, valueElement, propInfo.returnClass, propInfo.value);
						} else {
							throw new UnsupportedOperationException("Unsupported property type " + propInfo.returnClass.getName());
						}
					} else {
						Node valueElement = doc.createElement(propInfo.name);
                        el.appendChild(valueElement);
						valueElement.appendChild(valueNode);
					}
				}
			}
		}
	}

	/**
	 * Returns a text form, or null for types that have none: String as is, primitives and Integer
	 * via String.valueOf, UUID and URI via toString, enums by name, byte[] as Base64 through the
	 * platform. An int field holding 5 gives "5"; a Long field gives null.
	 */
	private String createAttributeValue(Class<?> returnClass, Object value)
	{
		return String.class.equals(returnClass) ?
				(String) value
				: returnClass.isPrimitive() ?
				String.valueOf(value)
				: UUID.class.equals(returnClass) ?
				value.toString()
				: URI.class.equals(returnClass) ?
				value.toString()
				: Enum.class.isAssignableFrom(returnClass) ?
				((Enum)value).name()
				: byte[].class.isAssignableFrom(returnClass) ?
				platform.util().base64().printBase64Binary((byte[])value)
				: java.lang.Integer.class.equals(returnClass) ?
				String.valueOf(value)
				: null;
	}

	private Node createElementContent(Document doc, Class<?> returnClass, Object value)
	{
		Node valueNode = null;
        String textValue = createAttributeValue(returnClass, value);
        if(textValue != null) {
            valueNode = doc.createTextNode(textValue);
        }
		return valueNode;
	}

	/**
	 * getConstructor finds only a public no-argument constructor and throws NoSuchMethodException
	 * when there is none; found constructors are cached per class.
	 */
	private static Constructor<?> constructorForClass(Class<?> c) throws NoSuchMethodException
	{
		Constructor<?> con = constructors.get(c);
		if(con == null) {
			con = c.getConstructor();
			constructors.put(c, con);
		}
		return con;
	}

	/**
	 * For a class, walks up to the first public class with a public no-argument constructor and
	 * names the element from its simple name, so a package-private subclass of Order is named as
	 * Order. Any other Type must be a parameterized collection.
	 */
	private static String elementNameForType(Type t)
	{
		if (t instanceof Class)
		{
			Class<?> c = (Class<?>) t;
			while(true) {
				findPublicSuperclass:
				{
					if(Modifier.isPublic(c.getModifiers()))
					{
						try
						{
							Constructor<?> constructor = constructorForClass(c);
							if(Modifier.isPublic(constructor.getModifiers())) {
								return CaseConverter.classNameToCamelCase(c.getSimpleName());
							}
						}
						catch(NoSuchMethodException | SecurityException e)
						{
							// Leaves the labelled block so the loop moves on to the superclass,
							// treating a missing constructor like a non-public class.
							break findPublicSuperclass;
						}
					}
				}
				// look for the next superclass
				c = c.getSuperclass();
			}
		}
		else
		{
			ParameterizedType parameterizedType = (ParameterizedType) t;
			Class<?> argumentType = getCollectionGenericArgument(parameterizedType);
			// If the collection's element class is OrderLine, Guava's case conversion gives
			// orderLine, then pluralise gives orderLines.
			return pluralise(CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, argumentType.getSimpleName()));
		}
	}

	private static Class<?> getCollectionGenericArgument(ParameterizedType pt)
	{
		Class<?> genericArgument = collectionParameterMap.get(pt);
		if(genericArgument == null) {
			genericArgument = Reflection.getGenericInterfaceArgument(pt, Collection.class);
            collectionParameterMap.put(pt, genericArgument);
        }
		return genericArgument;
	}

	private static String propertyNameForGetter(Method m)
	{
		String propertyName = m.getName();
		// getName gives Name; isActive gives Active only when the return type is primitive
		// boolean, so isActive returning Boolean gives null, as does any other name.
		return propertyName.startsWith("get") ?
				propertyName.substring(3)
				:
				propertyName.startsWith("is") && boolean.class.equals(m.getReturnType()) ?
						propertyName.substring(2)
						:
						null;
	}

	private static String elementNameForMethod(Method m)
	{
		String propName = propertyNameForGetter(m);
		return CaseConverter.propertyNameToCamelCase(propName);
	}

	private static Iterable<Method> propertyGetters(Class<?> objectClass)
	{
		List<Method> methods = getterMap.get(objectClass);
		if(methods == null) {
			Map<String, Method> setters = Maps.newHashMap();
			Map<String, Method> getters = Maps.newHashMap();
			for (Method m : objectClass.getMethods())
			{
				String methodName = m.getName();
				Class<?> returnType = m.getReturnType();
				if(ignoredProperties.contains(methodName))
					continue;
				String propName = propertyNameForGetter(m);
				// A parameterless method whose name yields a property name is a getter; failing
				// that, a one-argument method named set... is a setter, keyed by the rest of its
				// name.
				if(returnType == null || Void.class.equals(returnType) || propName == null || m.getParameterTypes().length != 0) {
					if (methodName.startsWith("set") && m.getParameterTypes().length == 1) {
						setters.put(methodName.substring(3), m);
					}
				} else {
					getters.put(propName, m);
				}
			}
			// keep only properties that have both a getter and a setter
			Iterator<Entry<String, Method>> i = getters.entrySet().iterator();
			// Pairing is by the same suffix: getName with setName keeps Name, while getId without
			// setId is dropped; setter parameter types are not compared.
			while(i.hasNext()) {
				Entry<String, Method> getter = i.next();
				Method setter = setters.get(getter.getKey());
				if(setter == null) {
					i.remove();
				}
			}
			// The order follows HashMap iteration, not declaration order, so the output element
			// order is not tied to the source.
			methods = Lists.newArrayList(getters.values());
			getterMap.put(objectClass, methods);
		}
		return methods;
	}
}
