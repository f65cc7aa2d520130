/*
 * Turns one CIM-XML request body into a CIM-XML response. handleRequest parses the XML, takes the
 * single call under MESSAGE/SIMPLEREQ and passes it to intrinsic or extrinsic. Those run the
 * operation against the WBEMServer and append result elements to a StringBuilder that
 * handleRequest then wraps in CIM/MESSAGE/SIMPLERSP and the matching response tag, echoing the
 * request's MESSAGE ID. Intrinsic calls read their IPARAMVALUEs through Params, which applies
 * defaults for absent ones, and collect server iterators with drain before writing. On failure the
 * result is replaced by an ERROR element, except for access denial, which becomes an HTTP 401.
 */
package com.ws.wbem.jserver.cimxml;

import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.attr;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.child;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.children;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.decodePath;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.end;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.leaf;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.open;
import static com.ws.wbem.jserver.cimxml.CIMXMLCodec.writeObjectPath;

import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import org.w3c.dom.Element;

/**
 * Answers CIM-XML operation requests (DSP0200): decodes a MESSAGE with a SIMPLEREQ holding an
 * IMETHODCALL or METHODCALL, calls the WBEMServer for the requester and encodes the answer.
 * The standalone adapter and an embedding server hand their requests to it.
 */
public class CIMXMLRequestHandler implements RequestHandler {
	/**
	 * Used only to log runtime failures caught in handleRequest.
	 */
	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	/**
	 * Every operation in intrinsic and extrinsic is delegated to this server, together with the
	 * caller's auth.
	 */
	private final WBEMServer mServer;

	public CIMXMLRequestHandler(WBEMServer server) {
		mServer = server;
	}

	@Override
	public String getHandlerName() {
		return "CIM-XML";
	}

	/**
	 * Returns the HTTP status. It is 400 with a CIMError header when there is no MESSAGE or no
	 * supported call, and 401 on access denial. Otherwise it is 200, even when the body carries an
	 * ERROR.
	 */
	@Override
	public int handleRequest(Map<String, String> requestHeaders, InputStream body, WBEMServerAuthentication auth,
			Map<String, String> responseHeaders, OutputStream responseBody) throws IOException {
		Element message;
		// A parse failure is treated like a missing MESSAGE, so both give the same
		// request-not-valid answer.
		try {
			message = child(CIMXMLCodec.parse(body), "MESSAGE");
		} catch (WBEMException e) {
			message = null;
		}
		if (null == message) {
			responseHeaders.put("CIMError", "request-not-valid");
			return 400;
		}
		Element request = child(message, "SIMPLEREQ");
		// Only a SIMPLEREQ holding an IMETHODCALL or METHODCALL is answered; anything else falls
		// to the unsupported-operation answer.
		Element call = null == request ? null : child(request, "IMETHODCALL", "METHODCALL");
		if (null == call) {
			responseHeaders.put("CIMError", "unsupported-operation");
			return 400;
		}
		String name = call.getAttribute("NAME");
		// The tag decides both which method runs and which response tag wraps the result.
		boolean intrinsic = "IMETHODCALL".equals(call.getTagName());
		String host = requestHeaders.get("host");
		StringBuilder b = new StringBuilder();
		try {
			// The port is stripped, so "server:5988" becomes "server", and "localhost" stands in
			// when there is no host header. The host is used only when intrinsic writes paths.
			if (intrinsic)
				intrinsic(call, name, null == host ? "localhost" : host.replaceFirst(":\\d+$", ""), auth, b);
			else
				extrinsic(call, name, auth, b);
		} catch (WBEMException e) {
			// Access denial is answered as an HTTP Basic challenge rather than a CIM ERROR, so
			// nothing is written to the body.
			if (WBEMException.CIM_ERR_ACCESS_DENIED == e.getID()) {
				responseHeaders.put("WWW-Authenticate", "Basic realm=\"CIMOM\"");
				return 401;
			}
			// Output already appended before the failure, such as an opened IRETURNVALUE, is
			// dropped so the ERROR element stands alone inside the response tag.
			b.setLength(0);
			leaf(b, "ERROR", "CODE", String.valueOf(e.getID()), "DESCRIPTION", e.getMessage());
		} catch (RuntimeException e) {
			// a value or path the request could not hold, or a failure inside the server
			mLogger.log(Level.WARNING, "CIM-XML request " + name + " failed", e);
			b.setLength(0);
			// IllegalArgumentException and its subclasses, such as NumberFormatException, map to
			// CIM_ERR_INVALID_PARAMETER; every other runtime failure maps to CIM_ERR_FAILED.
			leaf(b, "ERROR", "CODE", String.valueOf(e instanceof IllegalArgumentException
				? WBEMException.CIM_ERR_INVALID_PARAMETER : WBEMException.CIM_ERR_FAILED), "DESCRIPTION", e.toString());
		}
		// The envelope is built only once the body is final, so success and error answers share
		// the same wrapping.
		StringBuilder r = new StringBuilder(CIMXMLCodec.XML_HEADER);
		String tag = intrinsic ? "IMETHODRESPONSE" : "METHODRESPONSE";
		open(r, "CIM", "CIMVERSION", "2.0", "DTDVERSION", "2.0");
		open(r, "MESSAGE", "ID", message.getAttribute("ID"), "PROTOCOLVERSION", "1.0");
		open(r, "SIMPLERSP");
		open(r, tag, "NAME", name);
		r.append(b);
		end(r, tag);
		end(r, "SIMPLERSP");
		end(r, "MESSAGE");
		end(r, "CIM");
		// These headers are set only on the 200 path.
		responseHeaders.put("CIMOperation", "MethodResponse");
		responseHeaders.put("Content-Type", "application/xml; charset=utf-8");
		responseBody.write(r.toString().getBytes(StandardCharsets.UTF_8));
		return 200;
	}

	/** The IPARAMVALUEs of an intrinsic call, read with the DSP0200 defaults. */
	private static final class Params {
		/**
		 * Names match case-insensitively, so "classname" finds ClassName; a repeated name keeps
		 * the last IPARAMVALUE.
		 */
		private final Map<String, Element> mValues = new TreeMap<String, Element>(String.CASE_INSENSITIVE_ORDER);
		/**
		 * Default namespace for decoded paths and for the namespace-only path that path returns
		 * when a parameter is absent.
		 */
		private final String mNamespace;

		Params(Element call, String namespace) {
			mNamespace = namespace;
			for (Element e : children(call)) {
				if ("IPARAMVALUE".equals(e.getTagName()))
					mValues.put(e.getAttribute("NAME"), e);
			}
		}

		/** The element the parameter holds, null when absent or NULL. */
		Element get(String name) {
			Element e = mValues.get(name);
			List<Element> value = null == e ? null : children(e);
			// Only the first child element counts. An IPARAMVALUE with no child reads as absent,
			// so callers' defaults apply to it too.
			return null == value || value.isEmpty() ? null : value.get(0);
		}

		/** A VALUE's text or a CLASSNAME's name. */
		String string(String name) {
			Element v = get(name);
			return null == v ? null : "CLASSNAME".equals(v.getTagName()) ? v.getAttribute("NAME") : v.getTextContent();
		}

		boolean bool(String name, boolean dflt) {
			String v = string(name);
			// Only absence gives the default; any present text other than "true" in any case, such
			// as "1", reads as false.
			return null == v ? dflt : Boolean.parseBoolean(v.trim());
		}

		UnsignedInteger32 uint32(String name) {
			String v = string(name);
			// Text that is not an unsigned 32-bit number makes the constructor throw, which
			// handleRequest reports as an ERROR.
			return null == v ? null : new UnsignedInteger32(v.trim());
		}

		/** MaxObjectCount, 0 when absent. */
		UnsignedInteger32 maxObjectCount() {
			UnsignedInteger32 max = uint32("MaxObjectCount");
			// Absence becomes 0 rather than null, so the server always receives a count.
			return null == max ? new UnsignedInteger32(0) : max;
		}

		/** A PropertyList: null when absent. */
		String[] strings(String name) {
			Element v = get(name);
			if (null == v)
				return null;
			List<Element> items = children(v);
			// Each child's text becomes one entry, in order. An empty array element gives a
			// zero-length array, which differs from the null returned for absence.
			String[] result = new String[items.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = items.get(i).getTextContent();
			return result;
		}

		/** The class or instance path the parameter names; the namespace alone when absent. */
		CIMObjectPath path(String name) {
			Element v = get(name);
			// With ClassName omitted, the enumerations receive a path with an empty object name in
			// the request namespace.
			return null == v ? new CIMObjectPath(null, null, null, mNamespace, "", null) : decodePath(v, mNamespace);
		}

		boolean isClass(String name) {
			// The parameter must be present: get returns null for an absent one.
			return "CLASSNAME".equals(get(name).getTagName());
		}
	}

	/**
	 * Runs one intrinsic operation by name and writes its IRETURNVALUE to b. Pull operations put
	 * their extra PARAMVALUEs in trailer, and trailer is appended after IRETURNVALUE closes.
	 */
	private void intrinsic(Element call, String name, String host, WBEMServerAuthentication auth, StringBuilder b)
			throws WBEMException {
		String ns = CIMXMLCodec.namespace(child(call, "LOCALNAMESPACEPATH"));
		Params p = new Params(call, ns);
		// Path naming only the namespace, for operations that act on the whole namespace or on an
		// enumeration context.
		CIMObjectPath nsPath = new CIMObjectPath(null, null, null, ns, "", null);
		// Read once and used by every writer below, except ExecQuery, which passes false.
		boolean origin = p.bool("IncludeClassOrigin", false);
		StringBuilder trailer = new StringBuilder();
		// Opened before the switch, so operations with no result, such as DeleteClass, answer with
		// an empty IRETURNVALUE.
		open(b, "IRETURNVALUE");
		switch (name) {
		case "GetClass":
			// LocalOnly and IncludeQualifiers default to true when absent.
			CIMXMLCodec.writeClass(b, mServer.getClass(p.path("ClassName"), p.bool("LocalOnly", true),
				p.bool("IncludeQualifiers", true), auth), origin);
			break;
		case "EnumerateClasses":
			for (CIMClass c : drain(mServer.enumerateClasses(p.path("ClassName"), p.bool("DeepInheritance", false),
					p.bool("LocalOnly", true), p.bool("IncludeQualifiers", true), auth)))
				CIMXMLCodec.writeClass(b, c, origin);
			break;
		case "EnumerateClassNames":
			// Full classes are fetched with LocalOnly and IncludeQualifiers off, but only their
			// names are written.
			for (CIMClass c : drain(mServer.enumerateClasses(p.path("ClassName"), p.bool("DeepInheritance", false),
					false, false, auth)))
				leaf(b, "CLASSNAME", "NAME", c.getName());
			break;
		case "CreateClass":
			mServer.createClass(CIMXMLCodec.decodeClass(p.get("NewClass"), ns), auth);
			break;
		case "ModifyClass":
			mServer.modifyClass(CIMXMLCodec.decodeClass(p.get("ModifiedClass"), ns), auth);
			break;
		case "DeleteClass":
			mServer.deleteClass(p.path("ClassName"), auth);
			break;
		case "GetQualifier":
			CIMXMLCodec.writeQualifierType(b, mServer.getQualifierType(
				new CIMObjectPath(null, null, null, ns, p.string("QualifierName"), null), auth));
			break;
		case "SetQualifier":
			CIMQualifierType<?> qt = CIMXMLCodec.decodeQualifierType(p.get("QualifierDeclaration"), ns);
			// SetQualifier first tries to create the declaration. Only CIM_ERR_ALREADY_EXISTS
			// falls back to modifying it; any other failure propagates.
			try {
				mServer.createQualifierType(qt, auth);
			} catch (WBEMException e) {
				if (WBEMException.CIM_ERR_ALREADY_EXISTS != e.getID())
					throw e;
				mServer.modifyQualifierType(qt, auth);
			}
			break;
		case "DeleteQualifier":
			mServer.deleteQualifierType(new CIMObjectPath(null, null, null, ns, p.string("QualifierName"), null),
				auth);
			break;
		case "EnumerateQualifiers":
			for (CIMQualifierType<?> q : drain(mServer.enumQualifierTypes(nsPath, auth)))
				CIMXMLCodec.writeQualifierType(b, q);
			break;
		case "GetInstance":
			CIMXMLCodec.writeInstance(b, mServer.getInstance(p.path("InstanceName"), p.strings("PropertyList"), auth),
				origin);
			break;
		case "EnumerateInstances":
			// DeepInheritance defaults to true for instances, whereas the class enumerations
			// default it to false.
			for (CIMInstance i : drain(mServer.enumerateInstances(p.path("ClassName"), p.bool("DeepInheritance", true),
					p.strings("PropertyList"), auth)))
				CIMXMLCodec.writeNamedInstance(b, i, origin);
			break;
		case "EnumerateInstanceNames":
			// Always deep and with no PropertyList; only each instance's path is written.
			for (CIMInstance i : drain(mServer.enumerateInstances(p.path("ClassName"), true, null, auth)))
				CIMXMLCodec.writeInstanceName(b, i.getObjectPath());
			break;
		case "CreateInstance":
			// the keys of the new instance are those of its class
			CIMInstance created = CIMXMLCodec.decodeInstance(p.get("NewInstance"), ns, null);
			// The class is fetched with LocalOnly false so inherited key properties are found.
			// keyed builds the new instance's path from those keys, and the path that
			// createInstance returns is what gets written.
			CIMClass cls = mServer.getClass(created.getObjectPath(), false, true, auth);
			CIMXMLCodec.writeInstanceName(b, mServer.createInstance(CIMXMLCodec.keyed(created,
				CIMXMLCodec.keyNames(cls)), auth));
			break;
		case "ModifyInstance":
			// The parameter holds an INSTANCENAME, which gives the path, and an INSTANCE, which
			// gives the properties.
			Element named = p.get("ModifiedInstance");
			mServer.modifyInstance(CIMXMLCodec.decodeInstance(child(named, "INSTANCE"), ns,
				decodePath(child(named, "INSTANCENAME"), ns)), p.strings("PropertyList"), auth);
			break;
		case "DeleteInstance":
			mServer.deleteInstance(p.path("InstanceName"), auth);
			break;
		case "Associators":
		case "AssociatorNames":
			// A CLASSNAME ObjectName selects class associations; any other kind selects instances.
			// The "Names" suffix, as in AssociatorNames, switches the output from objects to bare
			// paths.
			writeObjects(b, p.isClass("ObjectName")
				? drain(mServer.associatorClasses(p.path("ObjectName"), p.string("AssocClass"), p.string("ResultClass"),
					p.string("Role"), p.string("ResultRole"), p.bool("IncludeQualifiers", false), auth))
				: drain(mServer.associatorInstances(p.path("ObjectName"), p.string("AssocClass"),
					p.string("ResultClass"), p.string("Role"), p.string("ResultRole"), p.strings("PropertyList"), auth)),
				name.endsWith("Names"), host, ns, origin);
			break;
		case "References":
		case "ReferenceNames":
			writeObjects(b, p.isClass("ObjectName")
				? drain(mServer.referenceClasses(p.path("ObjectName"), p.string("ResultClass"), p.string("Role"),
					p.bool("IncludeQualifiers", false), auth))
				: drain(mServer.referenceInstances(p.path("ObjectName"), p.string("ResultClass"), p.string("Role"),
					p.strings("PropertyList"), auth)),
				name.endsWith("Names"), host, ns, origin);
			break;
		case "ExecQuery":
			// Query and QueryLanguage are passed in that order; results are always written as
			// objects with paths.
			writeObjects(b, drain(mServer.execQuery(nsPath, p.string("Query"), p.string("QueryLanguage"), auth)), false,
				host, ns, false);
			break;
		case "OpenEnumerateInstances":
		case "OpenEnumerateInstancePaths":
			// Each Open and Pull variant shares pull, which picks the output form from the
			// operation name.
			pull(b, trailer, name, mServer.enumerateInstances(p.path("ClassName"), p.bool("DeepInheritance", true),
				p.strings("PropertyList"), p.string("FilterQueryLanguage"), p.string("FilterQuery"),
				p.uint32("OperationTimeout"), p.bool("ContinueOnError", false), p.maxObjectCount(), auth), host, ns,
				origin);
			break;
		case "OpenAssociatorInstances":
		case "OpenAssociatorInstancePaths":
			pull(b, trailer, name, mServer.associators(p.path("InstanceName"), p.string("AssocClass"),
				p.string("ResultClass"), p.string("Role"), p.string("ResultRole"), p.strings("PropertyList"),
				p.string("FilterQueryLanguage"), p.string("FilterQuery"), p.uint32("OperationTimeout"),
				p.bool("ContinueOnError", false), p.maxObjectCount(), auth), host, ns, origin);
			break;
		case "OpenReferenceInstances":
		case "OpenReferenceInstancePaths":
			pull(b, trailer, name, mServer.references(p.path("InstanceName"), p.string("ResultClass"),
				p.string("Role"), p.strings("PropertyList"), p.string("FilterQueryLanguage"), p.string("FilterQuery"),
				p.uint32("OperationTimeout"), p.bool("ContinueOnError", false), p.maxObjectCount(), auth), host, ns,
				origin);
			break;
		case "OpenQueryInstances":
			pull(b, trailer, name, mServer.execQueryInstances(nsPath, p.string("FilterQuery"),
				p.string("FilterQueryLanguage"), p.bool("ReturnQueryResultClass", false), p.uint32("OperationTimeout"),
				p.bool("ContinueOnError", false), p.maxObjectCount(), null, auth), host, ns, origin);
			break;
		case "PullInstancesWithPath":
		case "PullInstancePaths":
			// Pull operations use only the EnumerationContext and MaxObjectCount, with the
			// namespace path.
			pull(b, trailer, name, mServer.getInstancesWithPath(nsPath, p.string("EnumerationContext"),
				p.maxObjectCount(), auth), host, ns, origin);
			break;
		case "PullInstances":
			pull(b, trailer, name, mServer.getInstances(nsPath, p.string("EnumerationContext"), p.maxObjectCount(),
				auth), host, ns, origin);
			break;
		case "CloseEnumeration":
			mServer.closeEnumeration(nsPath, p.string("EnumerationContext"), auth);
			break;
		default:
			// An unknown name reaches handleRequest as a WBEMException and is answered with an
			// ERROR under status 200.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Operation not supported: " + name);
		}
		end(b, "IRETURNVALUE");
		// Pull PARAMVALUEs end up as siblings after IRETURNVALUE, not inside it.
		b.append(trailer);
	}

	/**
	 * All the elements of an iterator; the failure that its producer reported, once the elements
	 * ran out, is thrown.
	 */
	private static <T> List<T> drain(CloseableIterator<T> it) throws WBEMException {
		// Collecting everything before writing means a failure reported after the last element
		// discards the whole answer. The finally block closes the iterator even when next or the
		// reported exception throws.
		List<T> result = new ArrayList<T>();
		try {
			while (it.hasNext())
				result.add(it.next());
			if (null != it.getWBEMException())
				throw it.getWBEMException();
		} finally {
			it.close();
		}
		return result;
	}

	/** Classes or instances as VALUE.OBJECTWITHPATH, or their paths as OBJECTPATH. */
	private static void writeObjects(StringBuilder b, List<?> objects, boolean names, String host, String ns,
			boolean origin) {
		for (Object o : objects) {
			if (names) {
				open(b, "OBJECTPATH");
				// The third argument tells writeObjectPath whether the object is an instance
				// rather than a class.
				writeObjectPath(b, CIMXMLCodec.pathOf(o), o instanceof CIMInstance, host, ns);
				end(b, "OBJECTPATH");
			} else {
				CIMXMLCodec.writeObjectWithPath(b, "VALUE.OBJECTWITHPATH", o, host, ns, origin);
			}
		}
	}

	/**
	 * The instances of a pull answer (with their paths, as paths, or alone for PullInstances),
	 * followed by EndOfSequence and EnumerationContext.
	 */
	private static void pull(StringBuilder b, StringBuilder trailer, String name, EnumerateResponse<CIMInstance> r,
			String host, String ns, boolean origin) throws WBEMException {
		for (CIMInstance i : drain(r.getResponses())) {
			// "Paths" covers the three Open…Paths operations and PullInstancePaths. PullInstances
			// writes bare INSTANCEs; the rest, including OpenQueryInstances and
			// PullInstancesWithPath, write VALUE.INSTANCEWITHPATH.
			if (name.endsWith("Paths"))
				writeObjectPath(b, i.getObjectPath(), true, host, ns);
			else if ("PullInstances".equals(name))
				CIMXMLCodec.writeInstance(b, i, origin);
			else
				CIMXMLCodec.writeObjectWithPath(b, "VALUE.INSTANCEWITHPATH", i, host, ns, origin);
		}
		// Written to trailer so they follow IRETURNVALUE rather than sitting in it.
		paramValue(trailer, "EndOfSequence", CIMDataType.BOOLEAN_T, Boolean.valueOf(r.isEnd()));
		paramValue(trailer, "EnumerationContext", CIMDataType.STRING_T, r.getContext());
	}

	private static void paramValue(StringBuilder b, String name, CIMDataType type, Object value) {
		// type may be null when it could not be derived from the value.
		open(b, "PARAMVALUE", "NAME", name, "PARAMTYPE", null == type ? null : type.toString());
		CIMXMLCodec.writeValue(b, value);
		end(b, "PARAMVALUE");
	}

	/**
	 * An extrinsic method call: RETURNVALUE and a PARAMVALUE for each OUT argument. Arguments
	 * without PARAMTYPE take the type that the method declares for them.
	 */
	private void extrinsic(Element call, String name, WBEMServerAuthentication auth, StringBuilder b)
			throws WBEMException {
		// The target may be an instance path or a class path.
		CIMObjectPath path = decodePath(child(call, "LOCALINSTANCEPATH", "LOCALCLASSPATH"), null);
		List<CIMArgument<?>> in = new ArrayList<CIMArgument<?>>();
		// Loaded lazily and at most once per call, only when an untyped, non-reference argument
		// needs a declared type.
		CIMParameter<?>[] declared = null;
		for (Element e : children(call)) {
			if (!"PARAMVALUE".equals(e.getTagName()))
				continue;
			List<Element> v = children(e);
			Element value = v.isEmpty() ? null : v.get(0);
			String typeName = attr(e, "PARAMTYPE");
			CIMDataType type = CIMXMLCodec.valueType(typeName, value);
			// References keep the type inferred from their value, since a reference element
			// already says what it is.
			if (null == typeName && CIMDataType.REFERENCE != type.getType()) {
				if (null == declared) {
					// LocalOnly false lets inherited methods be found. An unknown method yields no
					// declarations, so every argument keeps its inferred type.
					CIMMethod<?> method = mServer.getClass(path, false, false, auth).getMethod(name);
					declared = null == method ? new CIMParameter<?>[0] : method.getParameters();
				}
				for (CIMParameter<?> parameter : declared) {
					// Names match case-insensitively; if several declarations match, the last one
					// wins.
					if (parameter.getName().equalsIgnoreCase(e.getAttribute("NAME")))
						type = parameter.getDataType();
				}
			}
			// The value is decoded with the final type, so a declared type can change how the same
			// text is read.
			in.add(new CIMArgument<Object>(e.getAttribute("NAME"), type, CIMXMLCodec.decodeValue(value, type)));
		}
		// Filled by the server with the method's OUT arguments.
		ArrayList<CIMArgument<?>> out = new ArrayList<CIMArgument<?>>();
		Object result = mServer.invokeMethod(path, name, in.toArray(new CIMArgument<?>[0]), out, auth);
		// The return type is derived from the value and may be null.
		CIMDataType type = CIMXMLCodec.typeOf(result);
		open(b, "RETURNVALUE", "PARAMTYPE", null == type ? null : type.toString());
		CIMXMLCodec.writeValue(b, result);
		end(b, "RETURNVALUE");
		for (CIMArgument<?> a : out) {
			// Null entries are skipped. An argument without a data type is typed from its value.
			if (null != a)
				paramValue(b, a.getName(), null != a.getDataType() ? a.getDataType() : CIMXMLCodec.typeOf(a.getValue()),
					a.getValue());
		}
	}
}
