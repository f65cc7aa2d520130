/*
 * Converts between javax.cim objects and CIM-XML text. readDeclaration parses a document with
 * parse and passes each element of each group to decodeQualifierType, decodeClass or
 * decodeInstance. Those decoders rely on declaredType or valueType for the type, decodeValue for
 * values and decodePath for names. The writers append to one StringBuilder through open, end, leaf
 * and escape. The parallel tables SCALAR, ARRAY and JAVA share an index per type code and link
 * TYPE names, CIMDataTypes and Java value classes in both directions. The writers omit the same
 * defaults the readers assume: flavors, propagation and absent values.
 */
package com.ws.wbem.jserver.cimxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.CIMScope;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes CIM objects as CIM-XML elements (DSP0201): the objects, values and paths
 * that the protocol carries, and DECLARATION documents (the repository's schema).
 * Readers take DOM elements; writers append the XML text to a StringBuilder.
 */
public final class CIMXMLCodec {
	/**
	 * The document prolog that writeDeclaration starts with.
	 */
	static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	// indexed by the CIMDataType type code
	private static final CIMDataType[] SCALAR = { null, CIMDataType.UINT8_T, CIMDataType.SINT8_T,
		CIMDataType.UINT16_T, CIMDataType.SINT16_T, CIMDataType.UINT32_T, CIMDataType.SINT32_T,
		CIMDataType.UINT64_T, CIMDataType.SINT64_T, CIMDataType.STRING_T, CIMDataType.BOOLEAN_T,
		CIMDataType.REAL32_T, CIMDataType.REAL64_T, CIMDataType.DATETIME_T, CIMDataType.CHAR16_T };
	/**
	 * Has the same index as SCALAR, so the index of a scalar type found by type() or typeOf gives
	 * its array form. Index 0 is null, which is why those loops start at 1.
	 */
	private static final CIMDataType[] ARRAY = { null, CIMDataType.UINT8_ARRAY_T, CIMDataType.SINT8_ARRAY_T,
		CIMDataType.UINT16_ARRAY_T, CIMDataType.SINT16_ARRAY_T, CIMDataType.UINT32_ARRAY_T,
		CIMDataType.SINT32_ARRAY_T, CIMDataType.UINT64_ARRAY_T, CIMDataType.SINT64_ARRAY_T,
		CIMDataType.STRING_ARRAY_T, CIMDataType.BOOLEAN_ARRAY_T, CIMDataType.REAL32_ARRAY_T,
		CIMDataType.REAL64_ARRAY_T, CIMDataType.DATETIME_ARRAY_T, CIMDataType.CHAR16_ARRAY_T };
	/**
	 * Has one more entry than SCALAR, CIMObjectPath. typeOf's loop stops at SCALAR.length, so it
	 * never reaches that entry and checks for paths beforehand. String appears at index 9 and
	 * again for datetime; since typeOf takes the first match, a String value is always typed as
	 * string.
	 */
	private static final Class<?>[] JAVA = { null, UnsignedInteger8.class, Byte.class, UnsignedInteger16.class,
		Short.class, UnsignedInteger32.class, Integer.class, UnsignedInteger64.class, Long.class, String.class,
		Boolean.class, Float.class, Double.class, String.class, Character.class, CIMObjectPath.class };
	// SCOPE attributes, in the order of the CIMScope bits
	private static final String[] SCOPES = { "CLASS", "ASSOCIATION", "INDICATION", "PROPERTY", "REFERENCE",
		"METHOD", "PARAMETER" };
	/**
	 * The value tags that child() looks for, first match wins. VALUE.NULL is not among them, so a
	 * qualifier or property with only VALUE.NULL decodes as having no value.
	 */
	private static final String[] VALUES = { "VALUE", "VALUE.ARRAY", "VALUE.REFERENCE", "VALUE.REFARRAY" };

	/**
	 * Holds only static members and is never instantiated.
	 */
	private CIMXMLCodec() {
	}

	/**
	 * Reads a DECLARATION document: its qualifier types, classes and instances in document order,
	 * their paths holding the namespace of their group and the instances their keys.
	 */
	public static List<Object> readDeclaration(InputStream in) throws WBEMException {
		// Missing elements show up as a null from child() or an empty children list, causing
		// NullPointerException or IndexOutOfBoundsException. Those, and unknown types, are
		// reported here as CIM_ERR_FAILED.
		try {
			List<Object> result = new ArrayList<Object>();
			// Holds the classes read so far, by case-insensitive name. An instance without a name
			// therefore only picks up the keys of classes declared earlier in the document.
			Map<String, CIMClass> classes = new TreeMap<String, CIMClass>(String.CASE_INSENSITIVE_ORDER);
			// Every child of DECLARATION is treated as a declaration group.
			for (Element group : children(child(parse(in), "DECLARATION"))) {
				// A group without a namespace path gets the namespace "".
				String ns = namespace(child(group, "LOCALNAMESPACEPATH", "NAMESPACEPATH"));
				for (Element e : children(group)) {
					if ("QUALIFIER.DECLARATION".equals(e.getTagName())) {
						result.add(decodeQualifierType(e, ns));
					} else if (e.getTagName().startsWith("VALUE.")) {
						Element object = child(e, "CLASS", "INSTANCE");
						Element name = child(e, "INSTANCENAME");
						if ("CLASS".equals(object.getTagName())) {
							CIMClass cls = decodeClass(object, ns);
							classes.put(cls.getName(), cls);
							result.add(cls);
						} else if (null != name) {
							result.add(decodeInstance(object, ns, decodePath(name, ns)));
						} else {
							// With no INSTANCENAME, the path keys come from the instance's
							// Key-qualified properties plus the key names of its class and its
							// superclasses.
							result.add(keyed(decodeInstance(object, ns, null), keyNames(classes,
								object.getAttribute("CLASSNAME"))));
						}
					}
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Bad CIM-XML declaration: " + e, null, e);
		}
	}

	/**
	 * Writes a DECLARATION document of qualifier types, classes and instances, one
	 * DECLGROUP.WITHNAME per run of elements in the same namespace, in the order given.
	 */
	public static void writeDeclaration(Writer out, List<Object> elements) throws IOException {
		// The whole document is built in memory and written in one call.
		StringBuilder b = new StringBuilder(XML_HEADER);
		open(b, "CIM", "CIMVERSION", "2.0", "DTDVERSION", "2.0");
		open(b, "DECLARATION");
		String ns = null;
		boolean objects = false;
		for (Object o : elements) {
			boolean qualifierType = o instanceof CIMQualifierType;
			CIMObjectPath path = pathOf(o);
			// A null namespace is treated as "".
			String n = null == path.getNamespace() ? "" : path.getNamespace();
			// A new group starts on the first element, when the namespace changes (compared
			// case-insensitively), or when a qualifier type follows objects. For example, [type in
			// a, class in a, type in a] gives two groups for a, because qualifier types must lead
			// their group.
			if (null == ns || !n.equalsIgnoreCase(ns) || (qualifierType && objects)) {
				if (null != ns)
					end(b, "DECLGROUP.WITHNAME");
				open(b, "DECLGROUP.WITHNAME");
				writeLocalNamespacePath(b, n);
				ns = n;
				objects = false;
			}
			if (qualifierType) {
				writeQualifierType(b, (CIMQualifierType<?>) o);
				continue;
			}
			objects = true;
			open(b, "VALUE.NAMEDOBJECT");
			if (o instanceof CIMClass) {
				writeClass(b, (CIMClass) o, true);
			} else {
				// The INSTANCENAME comes from the instance's path and precedes the INSTANCE, so
				// readDeclaration takes the path from it instead of rebuilding it from keys.
				writeInstanceName(b, path);
				writeInstance(b, (CIMInstance) o, true);
			}
			end(b, "VALUE.NAMEDOBJECT");
		}
		if (null != ns)
			end(b, "DECLGROUP.WITHNAME");
		end(b, "DECLARATION");
		end(b, "CIM");
		// Flushes the writer but leaves it open for the caller.
		out.write(b.toString());
		out.flush();
	}

	// ---------------------------------------------------------------- reading

	/**
	 * Parses a CIM-XML document (external entities and DTDs are not loaded) and returns its root.
	 */
	static Element parse(InputStream in) throws WBEMException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Turning these features off means no external entity or DTD is fetched while parsing.
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setExpandEntityReferences(false);
			DocumentBuilder builder = f.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
			// only fatal parse errors reach the catch below.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Not a CIM-XML document: " + e.getMessage(),
				null, e);
		}
	}

	static List<Element> children(Element e) {
		// Keeps only element nodes, skipping whitespace text, comments and other node types.
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element)
				result.add((Element) n);
		}
		return result;
	}

	/** The first child element with one of the names, else null. */
	static Element child(Element e, String... names) {
		// Children are scanned in document order, so the first child matching any of the names
		// wins, whatever the order of the names. Callers that dereference the result fail on
		// absent children.
		for (Element c : children(e)) {
			for (String name : names) {
				if (name.equals(c.getTagName()))
					return c;
			}
		}
		return null;
	}

	/** The attribute's value, null when it is absent or empty. */
	static String attr(Element e, String name) {
		// DOM returns "" for an absent attribute, so absent and empty read alike.
		String value = e.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	private static boolean bool(Element e, String name, boolean dflt) {
		String value = attr(e, name);
		// parseBoolean accepts "true" in any case; any other present value means false.
		return null == value ? dflt : Boolean.parseBoolean(value);
	}

	/** The namespace of a LOCALNAMESPACEPATH or NAMESPACEPATH ("" for none). */
	static String namespace(Element e) {
		if (null == e)
			return "";
		if ("NAMESPACEPATH".equals(e.getTagName()))
			return namespace(child(e, "LOCALNAMESPACEPATH"));
		StringBuilder b = new StringBuilder();
		for (Element n : children(e))
			b.append(b.length() == 0 ? "" : "/").append(n.getAttribute("NAME"));
		return b.toString();
	}

	/** The data type named by a TYPE attribute, as an array type when asked. */
	static CIMDataType type(String name, boolean array) {
		// Compares against each CIMDataType's text, ignoring case.
		for (int i = 1; i < SCALAR.length; i++) {
			if (SCALAR[i].toString().equalsIgnoreCase(name))
				return array ? ARRAY[i] : SCALAR[i];
		}
		if ("reference".equalsIgnoreCase(name))
			return new CIMDataType((String) null);
		throw new IllegalArgumentException("Unknown CIM type: " + name);
	}

	/** The type declared by a PROPERTY, PARAMETER or QUALIFIER.DECLARATION element (and their variants). */
	private static CIMDataType declaredType(Element e) {
		String tag = e.getTagName();
		// Reference tags take their class from REFERENCECLASS, which is null when absent.
		if (tag.endsWith(".REFERENCE") || tag.endsWith(".REFARRAY"))
			return new CIMDataType(attr(e, "REFERENCECLASS"));
		// The value is an array when the tag ends in .ARRAY or ISARRAY is true: for example,
		// PROPERTY.ARRAY with TYPE uint8 gives UINT8_ARRAY_T.
		return type(e.getAttribute("TYPE"), tag.endsWith(".ARRAY") || bool(e, "ISARRAY", false));
	}

	/** The type given by a TYPE or PARAMTYPE attribute (string when absent) and the shape of the value. */
	static CIMDataType valueType(String typeName, Element value) {
		// Without a value element the tag is "", giving the scalar form; without a TYPE name the
		// type is string.
		String tag = null == value ? "" : value.getTagName();
		if (tag.equals("VALUE.REFERENCE") || tag.equals("VALUE.REFARRAY"))
			return new CIMDataType((String) null);
		return type(null == typeName ? "string" : typeName, tag.equals("VALUE.ARRAY"));
	}

	/** The value of a VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY element (null for none). */
	static Object decodeValue(Element e, CIMDataType type) {
		if (null == e || "VALUE.NULL".equals(e.getTagName()))
			return null;
		switch (e.getTagName()) {
		case "VALUE.REFERENCE":
			// The reference's path is its first child, decoded without a default namespace.
			return decodePath(children(e).get(0), null);
		case "VALUE.ARRAY":
		case "VALUE.REFARRAY":
			List<Element> items = children(e);
			// The Java element class comes from JAVA by type code. Each item is decoded with the
			// same type, so a VALUE.NULL item leaves a null element.
			Object array = Array.newInstance(JAVA[type.getType()], items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, decodeValue(items.get(i), type));
			return array;
		default:
			return parseValue(e.getTextContent(), type.getType());
		}
	}

	private static Object parseValue(String text, int type) {
		// The text is trimmed for everything except char16 and strings, so a single space survives
		// as a char16 and string values keep their whitespace. Empty char16 text throws.
		String t = text.trim();
		switch (type) {
		case CIMDataType.UINT8: return new UnsignedInteger8(t);
		case CIMDataType.SINT8: return Byte.valueOf(t);
		case CIMDataType.UINT16: return new UnsignedInteger16(t);
		case CIMDataType.SINT16: return Short.valueOf(t);
		case CIMDataType.UINT32: return new UnsignedInteger32(t);
		case CIMDataType.SINT32: return Integer.valueOf(t);
		case CIMDataType.UINT64: return new UnsignedInteger64(t);
		case CIMDataType.SINT64: return Long.valueOf(t);
		case CIMDataType.BOOLEAN: return Boolean.valueOf(t);
		case CIMDataType.REAL32: return Float.valueOf(t);
		case CIMDataType.REAL64: return Double.valueOf(t);
		// Datetime values stay as their trimmed text.
		case CIMDataType.DATETIME: return t;
		case CIMDataType.CHAR16: return Character.valueOf(text.charAt(0));
		case CIMDataType.REFERENCE: return new CIMObjectPath(t);
		default: return text;
		}
	}

	/**
	 * The path of a CLASSNAME, INSTANCENAME, LOCALCLASSPATH, LOCALINSTANCEPATH, CLASSPATH,
	 * INSTANCEPATH, OBJECTPATH, VALUE.REFERENCE, NAMESPACEPATH or LOCALNAMESPACEPATH element;
	 * ns is the namespace of the names that carry none.
	 */
	static CIMObjectPath decodePath(Element e, String ns) {
		switch (e.getTagName()) {
		case "CLASSNAME":
			// A class path in the given namespace, with no host or keys.
			return new CIMObjectPath(null, null, null, ns, e.getAttribute("NAME"), null);
		case "INSTANCENAME":
			// Each child of an INSTANCENAME is taken to be a KEYBINDING.
			List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
			for (Element kb : children(e))
				keys.add(decodeKeyBinding(kb));
			return new CIMObjectPath(null, null, null, ns, e.getAttribute("CLASSNAME"),
				keys.toArray(new CIMProperty<?>[0]));
		case "LOCALCLASSPATH":
		case "LOCALINSTANCEPATH":
			// The namespace comes from the element's own LOCALNAMESPACEPATH; the ns argument is
			// ignored.
			return decodePath(child(e, "CLASSNAME", "INSTANCENAME"), namespace(child(e, "LOCALNAMESPACEPATH")));
		case "CLASSPATH":
		case "INSTANCEPATH":
			Element nsPath = child(e, "NAMESPACEPATH");
			CIMObjectPath p = decodePath(child(e, "CLASSNAME", "INSTANCENAME"), namespace(nsPath));
			// The HOST text, trimmed, becomes the path's host; the port stays null.
			return new CIMObjectPath(null, child(nsPath, "HOST").getTextContent().trim(), null, p.getNamespace(),
				p.getObjectName(), p.getKeys());
		case "NAMESPACEPATH":
		case "LOCALNAMESPACEPATH":
			// A namespace-only path has an empty object name.
			return new CIMObjectPath(null, null, null, namespace(e), "", null);
		default: // OBJECTPATH, VALUE.REFERENCE
			// OBJECTPATH and VALUE.REFERENCE wrap a single path, which is decoded with the same
			// default namespace.
			return decodePath(children(e).get(0), ns);
		}
	}

	private static CIMProperty<?> decodeKeyBinding(Element kb) {
		String name = kb.getAttribute("NAME");
		// The binding's first child is either a KEYVALUE or a VALUE.REFERENCE.
		Element v = children(kb).get(0);
		if ("VALUE.REFERENCE".equals(v.getTagName())) {
			CIMObjectPath ref = decodePath(v, null);
			// A reference key is typed as a reference to the class of the path it holds.
			return new CIMProperty<CIMObjectPath>(name, new CIMDataType(ref.getObjectName()), ref, true);
		}
		String text = v.getTextContent();
		String valueType = attr(v, "VALUETYPE");
		CIMDataType type;
		// A TYPE attribute decides the type. Otherwise VALUETYPE decides: boolean, or string when
		// it is absent or anything but numeric. Numeric text that is a whole number gives SINT64
		// when it starts with '-' (for example, "-5") and UINT64 otherwise; anything else (for
		// example, "3.5") gives REAL64.
		if (null != attr(v, "TYPE"))
			type = type(v.getAttribute("TYPE"), false);
		else if ("boolean".equals(valueType))
			type = CIMDataType.BOOLEAN_T;
		else if (!"numeric".equals(valueType))
			type = CIMDataType.STRING_T;
		else if (text.matches("\\s*[+-]?\\d+\\s*"))
			type = text.trim().startsWith("-") ? CIMDataType.SINT64_T : CIMDataType.UINT64_T;
		else
			type = CIMDataType.REAL64_T;
		// Every plus sign is removed from numeric text before parsing: "+7" becomes "7", and
		// "1e+3" becomes "1e3", which parses to the same double.
		return new CIMProperty<Object>(name, type, parseValue("numeric".equals(valueType) ? text.replace("+", "")
			: text, type.getType()), true);
	}

	private static CIMQualifier<?>[] qualifiers(Element e) {
		List<CIMQualifier<?>> result = new ArrayList<CIMQualifier<?>>();
		for (Element c : children(e)) {
			// Only direct QUALIFIER children count, not qualifiers of nested properties or
			// parameters.
			if ("QUALIFIER".equals(c.getTagName()))
				result.add(decodeQualifier(c));
		}
		return result.toArray(new CIMQualifier<?>[0]);
	}

	static CIMQualifier<?> decodeQualifier(Element e) {
		Element v = child(e, VALUES);
		// The qualifier's type comes from its TYPE attribute together with the shape of its value.
		CIMDataType type = valueType(attr(e, "TYPE"), v);
		return new CIMQualifier<Object>(e.getAttribute("NAME"), type, decodeValue(v, type), flavor(e),
			bool(e, "PROPAGATED", false));
	}

	private static int flavor(Element e) {
		// Absent attributes mean overridable, propagated to subclasses and not translatable; a
		// qualifier with no flavor attributes gets ENABLEOVERRIDE | TOSUBCLASS.
		return (bool(e, "OVERRIDABLE", true) ? CIMFlavor.ENABLEOVERRIDE : CIMFlavor.DISABLEOVERRIDE)
			| (bool(e, "TOSUBCLASS", true) ? CIMFlavor.TOSUBCLASS : CIMFlavor.RESTRICTED)
			| (bool(e, "TRANSLATABLE", false) ? CIMFlavor.TRANSLATE : 0);
	}

	/** A QUALIFIER.DECLARATION; a declaration without SCOPE has any scope. */
	static CIMQualifierType<?> decodeQualifierType(Element e, String ns) {
		CIMDataType type = declaredType(e);
		Element scope = child(e, "SCOPE");
		// Without SCOPE the type applies everywhere. With SCOPE, each true attribute sets its bit
		// in SCOPES order: CLASS and PROPERTY give 1 | 8 = 9.
		int scopes = null == scope ? CIMScope.ANY : 0;
		for (int i = 0; null != scope && i < SCOPES.length; i++) {
			if (bool(scope, SCOPES[i], false))
				scopes |= 1 << i;
		}
		return new CIMQualifierType<Object>(new CIMObjectPath(null, null, null, ns, e.getAttribute("NAME"), null),
			type, decodeValue(child(e, VALUES), type), scopes, flavor(e));
	}

	private static boolean isTrue(CIMQualifier<?> q) {
		// A Key qualifier whose value is absent counts as true; only an explicit FALSE turns it
		// off.
		return null != q && !Boolean.FALSE.equals(q.getValue());
	}

	/** A PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE of a class (with its qualifiers) or of an instance. */
	private static CIMProperty<?> decodeProperty(Element e, boolean inClass, CIMObjectPath instanceName) {
		String name = e.getAttribute("NAME");
		CIMDataType type = declaredType(e);
		Object value = decodeValue(child(e, VALUES), type);
		CIMQualifier<?>[] qualifiers = qualifiers(e);
		CIMQualifier<?> key = null;
		for (CIMQualifier<?> q : qualifiers) {
			if ("Key".equalsIgnoreCase(q.getName()))
				key = q;
		}
		// A property is a key if it has a true Key qualifier or if the instance name has a key
		// binding of that name.
		boolean isKey = isTrue(key) || (null != instanceName && null != instanceName.getKey(name));
		boolean propagated = bool(e, "PROPAGATED", false);
		String origin = attr(e, "CLASSORIGIN");
		// Class properties keep their qualifiers; instance properties drop them.
		return inClass ? new CIMClassProperty<Object>(name, type, value, qualifiers, isKey, propagated, origin)
			: new CIMProperty<Object>(name, type, value, isKey, propagated, origin);
	}

	/** A CLASS in the namespace. */
	static CIMClass decodeClass(Element e, String ns) {
		List<CIMClassProperty<?>> properties = new ArrayList<CIMClassProperty<?>>();
		List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>();
		for (Element c : children(e)) {
			// Children that are neither methods nor properties, such as qualifiers, are skipped
			// here; qualifiers(e) reads the class's own qualifiers.
			if ("METHOD".equals(c.getTagName()))
				methods.add(decodeMethod(c));
			else if (c.getTagName().startsWith("PROPERTY"))
				properties.add((CIMClassProperty<?>) decodeProperty(c, true, null));
		}
		return new CIMClass(new CIMObjectPath(null, null, null, ns, e.getAttribute("NAME"), null),
			attr(e, "SUPERCLASS"), qualifiers(e), properties.toArray(new CIMClassProperty<?>[0]),
			methods.toArray(new CIMMethod<?>[0]));
	}

	private static CIMMethod<?> decodeMethod(Element e) {
		List<CIMParameter<?>> parameters = new ArrayList<CIMParameter<?>>();
		for (Element c : children(e)) {
			if (c.getTagName().startsWith("PARAMETER"))
				parameters.add(new CIMParameter<Object>(c.getAttribute("NAME"), declaredType(c), qualifiers(c)));
		}
		String type = attr(e, "TYPE");
		// A method without a TYPE attribute gets a null return type.
		return new CIMMethod<Object>(e.getAttribute("NAME"), null == type ? null : type(type, false), qualifiers(e),
			parameters.toArray(new CIMParameter<?>[0]), bool(e, "PROPAGATED", false), attr(e, "CLASSORIGIN"));
	}

	/**
	 * An INSTANCE. With an instance name, that is its path and its keys are the key properties;
	 * without, the path is the namespace and class (without keys: see keyed) and the properties
	 * with a Key qualifier are the keys.
	 */
	static CIMInstance decodeInstance(Element e, String ns, CIMObjectPath instanceName) {
		List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
		for (Element c : children(e)) {
			if (c.getTagName().startsWith("PROPERTY"))
				properties.add(decodeProperty(c, false, instanceName));
		}
		// A given instance name is used as the path unchanged, including its keys.
		return new CIMInstance(null != instanceName ? instanceName
			: new CIMObjectPath(null, null, null, ns, e.getAttribute("CLASSNAME"), null),
			properties.toArray(new CIMProperty<?>[0]));
	}

	/**
	 * The instance with the named properties (names case-insensitive) flagged key too, and a path
	 * whose keys are the values of its key properties.
	 */
	static CIMInstance keyed(CIMInstance instance, Set<String> keyNames) {
		// Rebuilds every property with its key flag, and in property order collects the key
		// properties as the path's keys. The scheme, host, port, namespace and class of the old
		// path are kept, while its key list is replaced.
		List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : instance.getProperties()) {
			// keyNames is case-insensitive, so "name" matches a property called "Name".
			boolean key = p.isKey() || keyNames.contains(p.getName());
			properties.add(new CIMProperty<Object>(p.getName(), p.getDataType(), p.getValue(), key, p.isPropagated(),
				p.getOriginClass()));
			if (key)
				keys.add(new CIMProperty<Object>(p.getName(), p.getDataType(), p.getValue(), true));
		}
		CIMObjectPath op = instance.getObjectPath();
		return new CIMInstance(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
			op.getObjectName(), keys.toArray(new CIMProperty<?>[0])), properties.toArray(new CIMProperty<?>[0]));
	}

	/** The key property names of the class and its superclasses found in the map. */
	private static Set<String> keyNames(Map<String, CIMClass> classes, String className) {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Follows the superclass chain through the map and stops at the first class that is not in
		// it.
		for (CIMClass c = classes.get(className); null != c; c = null == c.getSuperClassName() ? null
				: classes.get(c.getSuperClassName()))
			names.addAll(keyNames(c));
		return names;
	}

	/** The keys of a class as a set of names (case-insensitive). */
	static Set<String> keyNames(CIMClass cls) {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (CIMClassProperty<?> p : cls.getKeys())
			names.add(p.getName());
		return names;
	}

	// ---------------------------------------------------------------- writing

	/** Appends a start tag; attributes are name/value pairs, those with a null value are left out. */
	static void open(StringBuilder b, String tag, String... attributes) {
		b.append('<').append(tag);
		for (int i = 0; i < attributes.length; i += 2) {
			// Attribute names are written as given; only their values are escaped.
			if (null != attributes[i + 1])
				escape(b.append(' ').append(attributes[i]).append("=\""), attributes[i + 1]).append('"');
		}
		b.append('>');
	}

	static void end(StringBuilder b, String tag) {
		b.append("</").append(tag).append('>');
	}

	/** Appends an element with only the attributes. */
	static void leaf(StringBuilder b, String tag, String... attributes) {
		open(b, tag, attributes);
		end(b, tag);
	}

	/**
	 * Quotes are escaped so values can sit in double-quoted attributes. CR is written as a
	 * character reference because XML parsers turn a literal CR into LF.
	 */
	static StringBuilder escape(StringBuilder b, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\r': b.append("&#13;"); break;
			default: b.append(c);
			}
		}
		return b;
	}

	/** The CIM type of a Java value (its array type for an array), null for null. */
	static CIMDataType typeOf(Object value) {
		if (null == value)
			return null;
		// For an array, the component class decides the type.
		Class<?> c = value.getClass().isArray() ? value.getClass().getComponentType() : value.getClass();
		// Any path class, including subclasses, maps to a reference type.
		if (CIMObjectPath.class.isAssignableFrom(c))
			return new CIMDataType((String) null);
		for (int i = 1; i < SCALAR.length; i++) {
			// Classes are compared by identity, so a subclass of one of the JAVA classes is never
			// matched and reaches the exception below.
			if (JAVA[i] == c)
				return value.getClass().isArray() ? ARRAY[i] : SCALAR[i];
		}
		throw new IllegalArgumentException("No CIM type for " + c.getName());
	}

	/** Appends VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY for a value (nothing for null). */
	static void writeValue(StringBuilder b, Object value) {
		// Writing nothing for null matches decodeValue, which returns null when the value element
		// is absent.
		if (null == value)
			return;
		if (value.getClass().isArray()) {
			// CIMObjectPath arrays become VALUE.REFARRAY; all other arrays become VALUE.ARRAY.
			String tag = value instanceof CIMObjectPath[] ? "VALUE.REFARRAY" : "VALUE.ARRAY";
			open(b, tag);
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				// A null array item becomes VALUE.NULL, which decodeValue reads back as a null
				// element.
				if (null == item)
					leaf(b, "VALUE.NULL");
				else
					writeValue(b, item);
			}
			end(b, tag);
		} else if (value instanceof CIMObjectPath) {
			open(b, "VALUE.REFERENCE");
			CIMObjectPath path = (CIMObjectPath) value; // an instance when it has keys
			// Written with only the path's own host and namespace, since none are supplied here.
			writeObjectPath(b, path, path.getKeys().length > 0, null, null);
			end(b, "VALUE.REFERENCE");
		} else {
			open(b, "VALUE");
			escape(b, text(value));
			end(b, "VALUE");
		}
	}

	private static String text(Object value) {
		// Booleans are written in upper case; bool() and parseBoolean ignore case when reading
		// them back.
		return value instanceof Boolean ? value.toString().toUpperCase() : value.toString();
	}

	private static String typeAttribute(CIMDataType type) {
		// References carry REFERENCECLASS instead of TYPE, so both null and reference types
		// produce no TYPE attribute.
		return null == type || CIMDataType.REFERENCE == type.getType() ? null : type.toString();
	}

	private static String refClassAttribute(CIMDataType type) {
		return null != type && CIMDataType.REFERENCE == type.getType() ? type.getRefClassName() : null;
	}

	/** The element name of a property or parameter of the type: NAME, NAME.ARRAY or NAME.REFERENCE. */
	private static String variant(String tag, CIMDataType type) {
		// For example, a uint8 array property becomes PROPERTY.ARRAY, and a reference parameter
		// becomes PARAMETER.REFERENCE.
		return CIMDataType.REFERENCE == type.getType() ? tag + ".REFERENCE" : type.isArray() ? tag + ".ARRAY" : tag;
	}

	private static String[] flavorAttributes(int flavor) {
		// Only flavors that differ from the defaults assumed by flavor() are written; the others
		// get null and are left out by open.
		return new String[] { "OVERRIDABLE", 0 != (flavor & CIMFlavor.DISABLEOVERRIDE) ? "false" : null,
			"TOSUBCLASS", 0 != (flavor & CIMFlavor.RESTRICTED) ? "false" : null,
			"TRANSLATABLE", 0 != (flavor & CIMFlavor.TRANSLATE) ? "true" : null };
	}

	private static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static void writeQualifiers(StringBuilder b, CIMQualifier<?>[] qualifiers) {
		for (CIMQualifier<?> q : qualifiers) {
			// PROPAGATED is written only when true, matching the false default on reading.
			open(b, "QUALIFIER", concat(new String[] { "NAME", q.getName(), "TYPE", typeAttribute(q.getDataType()),
				"PROPAGATED", q.isPropagated() ? "true" : null }, flavorAttributes(q.getFlavor())));
			writeValue(b, q.getValue());
			end(b, "QUALIFIER");
		}
	}

	static void writeQualifierType(StringBuilder b, CIMQualifierType<?> qt) {
		// ISARRAY marks array types; the TYPE name is always the scalar one.
		open(b, "QUALIFIER.DECLARATION", concat(new String[] { "NAME", qt.getName(), "TYPE",
			typeAttribute(qt.getDataType()), "ISARRAY", qt.getDataType().isArray() ? "true" : null },
			flavorAttributes(qt.getFlavor())));
		String[] scope = new String[SCOPES.length * 2];
		for (int i = 0; i < SCOPES.length; i++) {
			scope[2 * i] = SCOPES[i];
			// Writes true for each set scope bit, in SCOPES order; SCOPE is written even when no
			// bit is set.
			scope[2 * i + 1] = 0 != (qt.getScope() & (1 << i)) ? "true" : null;
		}
		leaf(b, "SCOPE", scope);
		writeValue(b, qt.getValue());
		end(b, "QUALIFIER.DECLARATION");
	}

	private static void writeProperty(StringBuilder b, CIMProperty<?> p, CIMQualifier<?>[] qualifiers,
			boolean classOrigin) {
		String tag = variant("PROPERTY", p.getDataType());
		// Without classOrigin, both CLASSORIGIN and PROPAGATED are left out.
		open(b, tag, "NAME", p.getName(), "TYPE", typeAttribute(p.getDataType()), "REFERENCECLASS",
			refClassAttribute(p.getDataType()), "CLASSORIGIN", classOrigin ? p.getOriginClass() : null,
			"PROPAGATED", classOrigin && p.isPropagated() ? "true" : null);
		writeQualifiers(b, qualifiers);
		writeValue(b, p.getValue());
		end(b, tag);
	}

	/** A CLASS; class origin and propagation only when classOrigin is set. */
	static void writeClass(StringBuilder b, CIMClass c, boolean classOrigin) {
		// SUPERCLASS is left out for a class that has none.
		open(b, "CLASS", "NAME", c.getName(), "SUPERCLASS", c.getSuperClassName());
		writeQualifiers(b, c.getQualifiers());
		for (CIMClassProperty<?> p : c.getProperties())
			writeProperty(b, p, p.getQualifiers(), classOrigin);
		for (CIMMethod<?> m : c.getMethods()) {
			open(b, "METHOD", "NAME", m.getName(), "TYPE", typeAttribute(m.getReturnType()), "CLASSORIGIN",
				classOrigin ? m.getOriginClass() : null, "PROPAGATED", classOrigin && m.isPropagated() ? "true" : null);
			writeQualifiers(b, m.getQualifiers());
			for (CIMParameter<?> p : m.getParameters()) {
				String tag = variant("PARAMETER", p.getDataType());
				open(b, tag, "NAME", p.getName(), "TYPE", typeAttribute(p.getDataType()), "REFERENCECLASS",
					refClassAttribute(p.getDataType()));
				writeQualifiers(b, p.getQualifiers());
				end(b, tag);
			}
			end(b, "METHOD");
		}
		end(b, "CLASS");
	}

	/** An INSTANCE; class origin and propagation only when classOrigin is set. */
	static void writeInstance(StringBuilder b, CIMInstance i, boolean classOrigin) {
		open(b, "INSTANCE", "CLASSNAME", i.getClassName());
		for (CIMProperty<?> p : i.getProperties())
			writeProperty(b, p, new CIMQualifier<?>[0], classOrigin);
		end(b, "INSTANCE");
	}

	static void writeLocalNamespacePath(StringBuilder b, String ns) {
		open(b, "LOCALNAMESPACEPATH");
		// Empty parts are skipped, so "/root/cimv2" gives root and cimv2, and "" gives an empty
		// LOCALNAMESPACEPATH.
		for (String n : ns.split("/")) {
			if (!n.isEmpty())
				leaf(b, "NAMESPACE", "NAME", n);
		}
		end(b, "LOCALNAMESPACEPATH");
	}

	static void writeInstanceName(StringBuilder b, CIMObjectPath path) {
		open(b, "INSTANCENAME", "CLASSNAME", path.getObjectName());
		for (CIMProperty<?> key : path.getKeys()) {
			open(b, "KEYBINDING", "NAME", key.getName());
			Object v = key.getValue();
			// A reference key is written as VALUE.REFERENCE instead of as a KEYVALUE.
			if (v instanceof CIMObjectPath) {
				writeValue(b, v);
			} else {
				// The key's declared type is preferred; only a key without one has its type
				// inferred from the value.
				CIMDataType type = null == key.getDataType() ? typeOf(v) : key.getDataType();
				// VALUETYPE comes from the Java value: Boolean gives boolean, any Number gives
				// numeric, and everything else, including null, gives string.
				open(b, "KEYVALUE", "VALUETYPE", v instanceof Boolean ? "boolean" : v instanceof Number ? "numeric"
					: "string", "TYPE", typeAttribute(type));
				// A null key value is written as empty text.
				escape(b, null == v ? "" : text(v));
				end(b, "KEYVALUE");
			}
			end(b, "KEYBINDING");
		}
		end(b, "INSTANCENAME");
	}

	/**
	 * Appends the path as INSTANCEPATH or CLASSPATH when there is a host, else as LOCALINSTANCEPATH
	 * or LOCALCLASSPATH when there is a namespace, else as INSTANCENAME or CLASSNAME; the path's
	 * own host and namespace come before the given ones.
	 */
	static void writeObjectPath(StringBuilder b, CIMObjectPath path, boolean instance, String host, String ns) {
		// The path's own host and namespace take precedence; an empty namespace counts as none.
		String h = null != path.getHost() ? path.getHost() : host;
		String n = null != path.getNamespace() && !path.getNamespace().isEmpty() ? path.getNamespace() : ns;
		String kind = instance ? "INSTANCE" : "CLASS";
		if (null != h) {
			open(b, kind + "PATH");
			open(b, "NAMESPACEPATH");
			open(b, "HOST");
			escape(b, h);
			end(b, "HOST");
			// A host without a namespace still writes an empty LOCALNAMESPACEPATH.
			writeLocalNamespacePath(b, null == n ? "" : n);
			end(b, "NAMESPACEPATH");
		} else if (null != n) {
			open(b, "LOCAL" + kind + "PATH");
			writeLocalNamespacePath(b, n);
		}
		if (instance)
			writeInstanceName(b, path);
		else
			leaf(b, "CLASSNAME", "NAME", path.getObjectName());
		// Closes the same wrapper that was opened above, if any.
		if (null != h)
			end(b, kind + "PATH");
		else if (null != n)
			end(b, "LOCAL" + kind + "PATH");
	}

	/** Appends VALUE.NAMEDINSTANCE (INSTANCENAME and INSTANCE). */
	static void writeNamedInstance(StringBuilder b, CIMInstance i, boolean classOrigin) {
		open(b, "VALUE.NAMEDINSTANCE");
		// Writes only the INSTANCENAME, without host or namespace, which is the form
		// readDeclaration accepts.
		writeInstanceName(b, i.getObjectPath());
		writeInstance(b, i, classOrigin);
		end(b, "VALUE.NAMEDINSTANCE");
	}

	/** The path of a qualifier type, class or instance. */
	static CIMObjectPath pathOf(Object o) {
		// Anything that is neither a qualifier type nor a class is cast to CIMInstance, and that
		// cast throws for other types.
		return o instanceof CIMQualifierType ? ((CIMQualifierType<?>) o).getObjectPath()
			: o instanceof CIMClass ? ((CIMClass) o).getObjectPath() : ((CIMInstance) o).getObjectPath();
	}

	/**
	 * Appends the tag (VALUE.OBJECTWITHPATH or VALUE.INSTANCEWITHPATH) holding a class (CLASSPATH
	 * and CLASS) or an instance (INSTANCEPATH and INSTANCE).
	 */
	static void writeObjectWithPath(StringBuilder b, String tag, Object o, String host, String ns,
			boolean classOrigin) {
		open(b, tag);
		// Whether the path is written as an instance path or a class path depends on the object's
		// type, not on whether the path has keys.
		writeObjectPath(b, pathOf(o), o instanceof CIMInstance, host, ns);
		if (o instanceof CIMClass)
			writeClass(b, (CIMClass) o, classOrigin);
		else
			writeInstance(b, (CIMInstance) o, classOrigin);
		end(b, tag);
	}
}
