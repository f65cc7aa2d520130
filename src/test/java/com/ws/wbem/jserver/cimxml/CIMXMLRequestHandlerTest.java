/*
 * Sends CIM-XML request documents straight to a CIMXMLRequestHandler that wraps one server started
 * for the whole class, then checks the response text. The tests cover classes, qualifiers,
 * instances, associations, queries and pulls, an extrinsic method call, errors, and one request
 * over real HTTP. Small builder methods assemble the XML fragments, and call and mayFail send an
 * intrinsic call in root/interop and return the body. Each test uses its own class name prefix
 * because all of them share one repository.
 */
package com.ws.wbem.jserver.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CIM-XML operations through the handler against a real server in root/interop. */
class CIMXMLRequestHandlerTest {
	private static CIMXMLRequestHandler mHandler;
	/**
	 * Shared by every send and cleared before each request, so the header checks in errors see
	 * only that request's headers.
	 */
	private static final Map<String, String> mResponseHeaders = new HashMap<String, String>();

	@BeforeAll
	static void start() throws Exception {
		mHandler = new CIMXMLRequestHandler(TestServer.start());
	}

	@AfterAll
	static void stop() {
		TestServer.stop();
	}

	private static String request(String call) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"7\" "
			+ "PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>" + call + "</SIMPLEREQ></MESSAGE></CIM>";
	}

	private static String ns() {
		return "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH>";
	}

	private static String send(String body, WBEMServerAuthentication auth, int status) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mResponseHeaders.clear();
		// The first map holds the request headers and is left empty; the status is asserted here
		// so callers only inspect the body.
		assertEquals(status, mHandler.handleRequest(new HashMap<String, String>(), new ByteArrayInputStream(
			body.getBytes(StandardCharsets.UTF_8)), auth, mResponseHeaders, out));
		return out.toString(StandardCharsets.UTF_8);
	}

	/** An intrinsic call in root/interop; its answer must be no error. */
	private static String call(String method, String... params) throws Exception {
		String answer = mayFail(method, params);
		assertFalse(answer.contains("<ERROR"), answer);
		return answer;
	}

	private static String mayFail(String method, String... params) throws Exception {
		// Authenticates as the fixture user and expects HTTP 200 even when the operation fails,
		// because a CIM error comes back as an ERROR element inside the body.
		return send(request("<IMETHODCALL NAME=\"" + method + "\">" + ns() + String.join("", params)
			+ "</IMETHODCALL>"), TestServer.auth(), 200);
	}

	private static String p(String name, String value) {
		return "<IPARAMVALUE NAME=\"" + name + "\">" + value + "</IPARAMVALUE>";
	}

	private static String v(Object text) {
		return "<VALUE>" + text + "</VALUE>";
	}

	private static String cn(String name) {
		return "<CLASSNAME NAME=\"" + name + "\"/>";
	}

	private static String keyed(String cls, String key, String... properties) {
		// The Key qualifier on the first property makes the class keyed by it, and any extra
		// property fragments follow it.
		return "<CLASS NAME=\"" + cls + "\"><PROPERTY NAME=\"" + key + "\" TYPE=\"string\"><QUALIFIER NAME=\"Key\" "
			+ "TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY>" + String.join("", properties) + "</CLASS>";
	}

	private static String name(String cls, String key, String value) {
		return "<INSTANCENAME CLASSNAME=\"" + cls + "\"><KEYBINDING NAME=\"" + key + "\"><KEYVALUE>" + value
			+ "</KEYVALUE></KEYBINDING></INSTANCENAME>";
	}

	private static String item(String cls, String id, int size) {
		return "<INSTANCE CLASSNAME=\"" + cls + "\"><PROPERTY NAME=\"Id\" TYPE=\"string\">" + v(id) + "</PROPERTY>"
			+ "<PROPERTY NAME=\"Size\" TYPE=\"uint32\">" + v(size) + "</PROPERTY></INSTANCE>";
	}

	private static final String SIZE = "<PROPERTY NAME=\"Size\" TYPE=\"uint32\"/>";

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty strings, so n occurrences always give n+1 pieces;
		// for example "aXbX" split on "X" gives three pieces, a count of 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void classes() throws Exception {
		call("CreateClass", p("NewClass", keyed("C_Base", "Id")));
		call("CreateClass", p("NewClass", "<CLASS NAME=\"C_Sub\" SUPERCLASS=\"C_Base\">" + SIZE + "</CLASS>"));
		// C_Sub adds only Size, so a GetClass with default parameters lists Size but not the
		// inherited Id; LocalOnly false then brings in Id with its CLASSORIGIN of C_Base, and
		// IncludeQualifiers false removes every QUALIFIER.
		String local = call("GetClass", p("ClassName", cn("C_Sub")));
		assertTrue(local.contains("NAME=\"Size\"") && !local.contains("NAME=\"Id\""), local);
		String all = call("GetClass", p("ClassName", cn("C_Sub")), p("LocalOnly", v(false)),
			p("IncludeQualifiers", v(false)), p("IncludeClassOrigin", v(true)));
		assertTrue(all.contains("CLASSORIGIN=\"C_Base\"") && !all.contains("QUALIFIER"), all);
		assertTrue(call("EnumerateClassNames", p("ClassName", cn("C_Base"))).contains("<CLASSNAME NAME=\"C_Sub\">"));
		assertTrue(call("EnumerateClasses", p("DeepInheritance", v(true))).contains("<CLASS NAME=\"C_Sub\""));
		// Modifying C_Base to add Size while C_Sub still derives from it is answered with an ERROR
		// element, and C_Sub is deleted only afterwards.
		assertTrue(mayFail("ModifyClass", p("ModifiedClass", keyed("C_Base", "Id", SIZE)))
			.contains("<ERROR CODE=\"8\""));
		call("DeleteClass", p("ClassName", cn("C_Sub")));
		// After DeleteClass the lookup fails with the same code that errors expects for a class
		// that never existed.
		assertTrue(mayFail("GetClass", p("ClassName", cn("C_Sub"))).contains("<ERROR CODE=\"6\""));
	}

	@Test
	void qualifiers() throws Exception {
		String declaration = "<QUALIFIER.DECLARATION NAME=\"T_Note\" TYPE=\"string\"><SCOPE CLASS=\"true\"/>";
		call("SetQualifier", p("QualifierDeclaration", declaration + v("a") + "</QUALIFIER.DECLARATION>"));
		// The second SetQualifier with the same name replaces the value a with b, which the
		// following GetQualifier shows.
		call("SetQualifier", p("QualifierDeclaration", declaration + v("b") + "</QUALIFIER.DECLARATION>"));
		assertTrue(call("GetQualifier", p("QualifierName", v("T_Note"))).contains("<VALUE>b</VALUE>"));
		assertTrue(call("EnumerateQualifiers").contains("NAME=\"T_Note\""));
		call("DeleteQualifier", p("QualifierName", v("T_Note")));
		assertTrue(mayFail("GetQualifier", p("QualifierName", v("T_Note"))).contains("<ERROR CODE=\"6\""));
	}

	@Test
	void instances() throws Exception {
		call("CreateClass", p("NewClass", keyed("I_Item", "Id", SIZE)));
		String created = call("CreateInstance", p("NewInstance", item("I_Item", "one", 1)));
		// The response returns the new instance's name, whose KEYVALUE gains VALUETYPE and TYPE
		// attributes that the request fragment did not have.
		assertTrue(created.contains(name("I_Item", "Id", "one").replace("<KEYVALUE>",
			"<KEYVALUE VALUETYPE=\"string\" TYPE=\"string\">")), created);
		// The VALUE.NAMEDINSTANCE name selects the instance and the item supplies Size 2, which
		// GetInstance then returns.
		call("ModifyInstance", p("ModifiedInstance", "<VALUE.NAMEDINSTANCE>" + name("I_Item", "Id", "one")
			+ item("I_Item", "one", 2) + "</VALUE.NAMEDINSTANCE>"));
		assertTrue(call("GetInstance", p("InstanceName", name("I_Item", "Id", "one"))).contains(v(2)));
		// A PropertyList with only Size removes Id from the returned instance even though Id is
		// its key.
		String listed = call("EnumerateInstances", p("ClassName", cn("I_Item")),
			p("PropertyList", "<VALUE.ARRAY><VALUE>Size</VALUE></VALUE.ARRAY>"));
		assertTrue(listed.contains("<VALUE.NAMEDINSTANCE>") && !listed.contains("PROPERTY NAME=\"Id\""), listed);
		// Exactly one name is listed, so ModifyInstance changed the existing instance rather than
		// adding a second one.
		assertEquals(1, count(call("EnumerateInstanceNames", p("ClassName", cn("I_Item"))), "<INSTANCENAME"));
		call("DeleteInstance", p("InstanceName", name("I_Item", "Id", "one")));
		assertTrue(mayFail("GetInstance", p("InstanceName", name("I_Item", "Id", "one"))).contains("<ERROR CODE=\"6\""));
	}

	@Test
	void associations() throws Exception {
		call("CreateClass", p("NewClass", keyed("A_Node", "Name")));
		String ref = "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY.REFERENCE>";
		// A_Link is an association class whose Left and Right are both key references to A_Node.
		call("CreateClass", p("NewClass", "<CLASS NAME=\"A_Link\"><QUALIFIER NAME=\"Association\" TYPE=\"boolean\">"
			+ "<VALUE>true</VALUE></QUALIFIER><PROPERTY.REFERENCE NAME=\"Left\" REFERENCECLASS=\"A_Node\">" + ref
			+ "<PROPERTY.REFERENCE NAME=\"Right\" REFERENCECLASS=\"A_Node\">" + ref + "</CLASS>"));
		for (String n : new String[] { "n1", "n2" })
			call("CreateInstance", p("NewInstance", "<INSTANCE CLASSNAME=\"A_Node\"><PROPERTY NAME=\"Name\" "
				+ "TYPE=\"string\">" + v(n) + "</PROPERTY></INSTANCE>"));
		// Links n1 on the Left to n2 on the Right through local instance paths in root/interop.
		call("CreateInstance", p("NewInstance", "<INSTANCE CLASSNAME=\"A_Link\"><PROPERTY.REFERENCE NAME=\"Left\" "
			+ "REFERENCECLASS=\"A_Node\"><VALUE.REFERENCE><LOCALINSTANCEPATH>" + ns() + name("A_Node", "Name", "n1")
			+ "</LOCALINSTANCEPATH></VALUE.REFERENCE></PROPERTY.REFERENCE><PROPERTY.REFERENCE NAME=\"Right\" "
			+ "REFERENCECLASS=\"A_Node\"><VALUE.REFERENCE><LOCALINSTANCEPATH>" + ns() + name("A_Node", "Name", "n2")
			+ "</LOCALINSTANCEPATH></VALUE.REFERENCE></PROPERTY.REFERENCE></INSTANCE>"));
		String n1 = p("ObjectName", name("A_Node", "Name", "n1"));
		// From n1 the associator is n2 at the other end of the link, returned together with its
		// full instance path.
		String associators = call("Associators", n1);
		assertTrue(associators.contains("<VALUE.OBJECTWITHPATH><INSTANCEPATH>") && associators.contains(v("n2")),
			associators);
		assertTrue(call("AssociatorNames", n1).contains("<OBJECTPATH><INSTANCEPATH>"));
		assertTrue(call("References", n1).contains("<INSTANCE CLASSNAME=\"A_Link\">"));
		assertTrue(call("ReferenceNames", n1).contains("<INSTANCENAME CLASSNAME=\"A_Link\">"));
		// With a class name as ObjectName the calls work on classes: Associators returns A_Node
		// with a CLASSPATH because both ends are A_Node, and ReferenceNames returns the
		// association class A_Link.
		String classes = call("Associators", p("ObjectName", cn("A_Node")));
		assertTrue(classes.contains("<CLASSPATH>") && classes.contains("<CLASS NAME=\"A_Node\">"), classes);
		assertTrue(call("ReferenceNames", p("ObjectName", cn("A_Node"))).contains("<CLASSNAME NAME=\"A_Link\">"));
	}

	@Test
	void queryAndPull() throws Exception {
		call("CreateClass", p("NewClass", keyed("Q_Item", "Id", SIZE)));
		for (int i = 1; i <= 3; i++)
			call("CreateInstance", p("NewInstance", item("Q_Item", "q" + i, i)));
		// The &gt; is escaped for the XML body; sizes 1, 2 and 3 against Size > 1 leave q2 and q3,
		// a count of 2.
		String found = call("ExecQuery", p("QueryLanguage", v("WQL")),
			p("Query", v("SELECT * FROM Q_Item WHERE Size &gt; 1")));
		assertEquals(2, count(found, "<VALUE.OBJECTWITHPATH>"), found);

		// A MaxObjectCount of 1 out of three instances leaves EndOfSequence FALSE and returns an
		// EnumerationContext for the pulls.
		String first = call("OpenEnumerateInstances", p("ClassName", cn("Q_Item")), p("MaxObjectCount", v(1)));
		assertEquals(1, count(first, "<VALUE.INSTANCEWITHPATH>"), first);
		assertTrue(first.contains("NAME=\"EndOfSequence\" PARAMTYPE=\"boolean\"><VALUE>FALSE</VALUE>"), first);
		// Captures the context string from its PARAMVALUE, which relies on the NAME and PARAMTYPE
		// attributes appearing in this exact order.
		Matcher m = Pattern.compile("EnumerationContext\" PARAMTYPE=\"string\"><VALUE>([^<]+)<").matcher(first);
		assertTrue(m.find(), first);
		// The remaining two instances fit in a pull of 5, and the TRUE value in that response
		// marks the end of the sequence.
		String rest = call("PullInstancesWithPath", p("EnumerationContext", v(m.group(1))), p("MaxObjectCount", v(5)));
		assertEquals(2, count(rest, "<VALUE.INSTANCEWITHPATH>"), rest);
		assertTrue(rest.contains("<VALUE>TRUE</VALUE>"), rest);

		m = Pattern.compile("EnumerationContext\" PARAMTYPE=\"string\"><VALUE>([^<]+)<").matcher(
			call("OpenEnumerateInstancePaths", p("ClassName", cn("Q_Item"))));
		assertTrue(m.find());
		call("CloseEnumeration", p("EnumerationContext", v(m.group(1))));
		// After CloseEnumeration a pull on the same context is answered with an ERROR element.
		assertTrue(mayFail("PullInstancePaths", p("EnumerationContext", v(m.group(1))), p("MaxObjectCount", v(5)))
			.contains("<ERROR CODE=\"21\""));
		// OpenQueryInstances with a WQL filter is answered with an ERROR element instead of
		// results.
		assertTrue(mayFail("OpenQueryInstances", p("FilterQueryLanguage", v("WQL")),
			p("FilterQuery", v("SELECT * FROM Q_Item"))).contains("<ERROR CODE=\"7\""));
	}

	/** Serves M_Echo: Echo(IN Text, OUT Reply) answers Text as Reply and returns the count of IN arguments. */
	public static class EchoProvider extends BaseInstanceProvider {
		/**
		 * Copies the first IN argument into the first OUT slot under the name Reply with the same
		 * data type, and returns the number of IN arguments received; it indexes in[0] and out[0],
		 * so it needs at least one of each.
		 */
		@Override
		public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out) {
			out[0] = new CIMArgument<Object>("Reply", in[0].getDataType(), in[0].getValue());
			return new UnsignedInteger32(in.length);
		}
	}

	@Test
	void methodCall() throws Exception {
		String q = "TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER>";
		// The Provider qualifier names EchoProvider's class to serve M_Echo, and Echo declares
		// Text as an IN uint32 and Reply as an OUT uint32.
		call("CreateClass", p("NewClass", "<CLASS NAME=\"M_Echo\"><QUALIFIER NAME=\"Provider\" TYPE=\"string\">"
			+ v(EchoProvider.class.getName()) + "</QUALIFIER><METHOD NAME=\"Echo\" TYPE=\"uint32\">"
			+ "<PARAMETER NAME=\"Text\" TYPE=\"uint32\"><QUALIFIER NAME=\"IN\" " + q + "</PARAMETER>"
			+ "<PARAMETER NAME=\"Reply\" TYPE=\"uint32\"><QUALIFIER NAME=\"OUT\" " + q + "</PARAMETER></METHOD></CLASS>"));
		// without PARAMTYPE the argument takes the declared type
		String answer = send(request("<METHODCALL NAME=\"Echo\"><LOCALCLASSPATH>" + ns() + cn("M_Echo")
			+ "</LOCALCLASSPATH><PARAMVALUE NAME=\"Text\">" + v(5) + "</PARAMVALUE>"
			+ "</METHODCALL>"), TestServer.auth(), 200);
		// A return value of 1 means exactly one IN argument reached the provider, and Reply echoes
		// 5 typed uint32 from the method declaration.
		assertTrue(answer.contains("<METHODRESPONSE NAME=\"Echo\"><RETURNVALUE PARAMTYPE=\"uint32\">" + v(1)
			+ "</RETURNVALUE><PARAMVALUE NAME=\"Reply\" PARAMTYPE=\"uint32\">" + v(5) + "</PARAMVALUE>"), answer);
	}

	@Test
	void errors() throws Exception {
		assertTrue(mayFail("GetClass", p("ClassName", cn("No_Such"))).contains("<ERROR CODE=\"6\""));
		// A body that is not XML gets HTTP 400 together with a CIMError header naming the problem.
		send("no xml", TestServer.auth(), 400);
		assertEquals("request-not-valid", mResponseHeaders.get("CIMError"));
		// A wrong password gets HTTP 401 with a Basic authentication challenge header.
		send(request("<IMETHODCALL NAME=\"EnumerateQualifiers\">" + ns() + "</IMETHODCALL>"),
			TestServer.auth("test", "wrong"), 401);
		assertEquals("Basic realm=\"CIMOM\"", mResponseHeaders.get("WWW-Authenticate"));
	}

	@Test
	void overHttp() throws Exception {
		// Goes through the real HTTP listener on the fixture's port with the CIM operation headers
		// and Basic credentials for the fixture user; CIMObject carries the namespace URL-encoded.
		HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.httpPort() + "/cimom"))
			.header("Content-Type", "application/xml; charset=utf-8").header("CIMOperation", "MethodCall")
			.header("CIMMethod", "EnumerateInstances").header("CIMObject", "root%2Finterop")
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:secret".getBytes()))
			.POST(HttpRequest.BodyPublishers.ofString(request("<IMETHODCALL NAME=\"EnumerateInstances\">" + ns()
				+ p("ClassName", cn("CIM_TCPProtocolEndpoint")) + "</IMETHODCALL>"))).build();
		HttpResponse<String> answer = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, answer.statusCode());
		assertEquals("MethodResponse", answer.headers().firstValue("CIMOperation").orElse(null));
		// The endpoint listing must contain a VALUE equal to the HTTP port the test server was
		// started on.
		assertTrue(answer.body().contains(v(TestServer.httpPort())), answer.body());
	}
}
