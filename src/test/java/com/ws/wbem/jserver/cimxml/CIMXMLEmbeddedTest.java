/*
 * Checks what happens when an embedder is registered with JWBEMServer.setEmbedded before the
 * server starts. The server takes the embedder's protocol list, hands its CIM-XML request handler
 * back through setParser, and that handler answers an EnumerateClassNames request in root/interop.
 * Dynamic proxies implement the embedder's Protocol and EndPoint interfaces, so no real listener
 * is involved.
 */
package com.ws.wbem.jserver.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.wbem.jserver.JWBEMServer;
import com.ws.wbem.jserver.TestServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Embedded start: the embedder's protocols are used and the CIM-XML handler is handed to it. */
class CIMXMLEmbeddedTest {
	/** An embedder's protocol or endpoint: named CIM-XML, enabled. */
	private static <T> T enabled(Class<T> type, Object endpoints) {
		// The invocation handler answers by method name only: enablement is true, the endpoint
		// list is the given value, both names are CIM-XML, and every other method returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getEnabledDefault": return Boolean.TRUE;
			case "getEndPoints": return endpoints;
			case "getName":
			// Both name getters answer CIM-XML, which is also the key the test later uses to find
			// the handler in parsers.
			case "getProtocolName": return "CIM-XML";
			default: return null;
			}
		}));
	}

	@Test
	void handlerIsHandedToTheEmbedder() throws Exception {
		Map<String, RequestHandler> parsers = new HashMap<String, RequestHandler>();
		Protocol protocol = enabled(Protocol.class, new EndPoint[] { enabled(EndPoint.class, null) });
		// setEmbedded must run before TestServer.start so that the start finds the embedder and
		// calls setParser on it.
		JWBEMServer.setEmbedded(new JWBEMServerProtocolData() {
			@Override
			public Protocol[] getSupportedProtocols() {
				return new Protocol[] { protocol };
			}

			@Override
			public void setParser(String name, RequestHandler handler) {
				parsers.put(name, handler);
			}
		});
		TestServer.start();
		try {
			RequestHandler handler = parsers.get("CIM-XML");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String request = "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\">"
				+ "<SIMPLEREQ><IMETHODCALL NAME=\"EnumerateClassNames\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/>"
				+ "<NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
			// The request header map and the response header map are empty; status 200 and a
			// CIM_ManagedElement class name in the body show the handed-over handler served the
			// call.
			assertEquals(200, handler.handleRequest(new HashMap<String, String>(), new ByteArrayInputStream(
				request.getBytes(StandardCharsets.UTF_8)), TestServer.auth(), new HashMap<String, String>(), out));
			assertTrue(out.toString(StandardCharsets.UTF_8).contains("<CLASSNAME NAME=\"CIM_ManagedElement\">"),
				out.toString(StandardCharsets.UTF_8));
		} finally {
			TestServer.stop();
		}
	}
}
