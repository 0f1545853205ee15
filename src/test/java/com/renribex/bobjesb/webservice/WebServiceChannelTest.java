/*
 * Exercises the sample web service channels over HTTP against the running server. It covers WSDL
 * delivery, the internal consistency of the generated WSDL, SOAP 1.1 and 1.2 calls, 400 for
 * unknown URLs, and a plain ApplicationDispatch put into the component manager by reflection.
 * Requests are built by envelope, which wraps an escaped payload in one operation element, and
 * WSDLs are fetched by get.
 */
package com.renribex.bobjesb.webservice;

import static com.renribex.bobjesb.EsbTestServer.field;
import static com.renribex.bobjesb.EsbTestServer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.connector.config.WebServiceConnectorConfigList;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.dispatch.DispatchConfig;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The sample web service channels through the running web application: WSDEMO (WSDL generated,
 * Demo2Dispatch) and WSFILE (WSDL file under the sample root, DemoDispatch to the mock back-end).
 */
public class WebServiceChannelTest {

	/**
	 * These are the SOAP 1.1 and 1.2 envelope namespaces, and each test expects the reply envelope
	 * in the same namespace as its request.
	 */
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	@BeforeClass
	public static void start() throws Exception {
		EsbTestServer.start();
	}

	/**
	 * Uses the value EsbTestServer.start returns as the base URL and asserts status 200 before
	 * reading the body.
	 */
	private static String get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(EsbTestServer.start() + path).openConnection();
		assertEquals(200, conn.getResponseCode());
		return EsbTestServer.s(EsbTestServer.readAll(conn.getInputStream()));
	}

	/**
	 * The payload goes into an xml element inside ns:oper. & is escaped first so the &lt; added
	 * afterwards is not escaped again; for example, <a>&b becomes &lt;a>&amp;b, and > is left
	 * alone, which XML text allows.
	 */
	private static String envelope(String soapNs, String oper, String param) {
		return "<soapenv:Envelope xmlns:soapenv=\"" + soapNs + "\"><soapenv:Body><ns:" + oper
				+ " xmlns:ns=\"urn:test\"><xml>" + param.replace("&", "&amp;").replace("<", "&lt;")
				+ "</xml></ns:" + oper + "></soapenv:Body></soapenv:Envelope>";
	}

	@Test
	public void wsdlServedGeneratedAndFromFile() throws Exception {
		// The generated WSDL has to give its Soap11 endpoint address with the server's own base
		// URL.
		String wsdl = get("/services/WSDEMOWebService?wsdl");
		assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"request\">")
				&& wsdl.contains(EsbTestServer.start() + "/services/WSDEMOWebService.WSDEMOWebServiceHttpSoap11Endpoint/"));
		// The file-based WSDL is served unchanged and is compared as UTF-8 text with the file
		// under the sample root.
		assertEquals(new String(Files.readAllBytes(new File("src/main/esbroot/eai/wsdl/WSFILE/WSFILE.wsdl").toPath()), "UTF-8"),
				get("/services/WSFILEWebService?wsdl"));
	}

	/** Every element, message, port type and binding a generated WSDL refers to is defined in it. */
	@Test
	public void generatedWsdlReferencesResolve() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(get("/services/WSDEMOWebService?wsdl"))));
		String tns = doc.getDocumentElement().getAttribute("targetNamespace");
		Set<String> defined = new HashSet<String>();
		List<String> refs = new ArrayList<String>();
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// Named elements directly inside a schema sequence are local declarations that no
			// reference can point to, so they are left out of defined.
			if (e.hasAttribute("name") && !e.getParentNode().getLocalName().equals("sequence")) {
				defined.add(e.getLocalName() + " " + e.getAttribute("name"));
			}
			// Each pair maps a referencing attribute to the kind of definition it names. A type
			// attribute with the ns prefix names a portType, so type="ns:P" is recorded as
			// portType P.
			for (String[] ref : new String[][] { { "element", "element" }, { "message", "message" }, { "type", "portType" },
					{ "binding", "binding" } }) {
				String v = e.getAttribute(ref[0]);
				if (v.startsWith("ns:")) {
					// The ns prefix must resolve to the targetNamespace, otherwise the reference
					// would point outside this document.
					assertEquals(v, tns, e.lookupNamespaceURI("ns"));
					refs.add(ref[1] + " " + v.substring(3));
				}
			}
		}
		// The count fixes the WSDL's shape, so adding or removing a generated operation or binding
		// makes this fail before the resolution check.
		assertEquals(10, refs.size());
		refs.removeAll(defined);
		assertTrue("unresolved: " + refs, refs.isEmpty());
	}

	@Test
	public void soap11RequestUnpackedIdentifiedAndAnswered() throws Exception {
		String req = service(field("SERVICE_CODE", "HELLO"), "");
		Object[] res = EsbTestServer.post("/services/WSDEMOWebService.WSDEMOWebServiceHttpSoap11Endpoint/",
				envelope(SOAP11, "request", req));
		assertEquals(200, res[0]);
		String xml = (String) res[1];
		assertTrue(xml, xml.contains("<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\">")
				&& xml.contains("<ns:requestResponse xmlns:ns=\"urn:test\"><return>&lt;"));
		// The reply XML sits escaped inside return, so its S status has to be matched as
		// &gt;S&lt;.
		assertTrue(xml, xml.contains("RET_STATUS") && xml.contains("&gt;S&lt;") && xml.contains("0000"));
	}

	@Test
	public void soap12RequestPassedToMockBackend() throws Exception {
		Object[] res = EsbTestServer.post("/services/WSFILEService", envelope(SOAP12, "query", "any request"));
		assertEquals(200, res[0]);
		String reply = EsbTestServer.mockReply();
		// The expected body is the whole SOAP 1.2 envelope with the mock reply passed through
		// filterFromXML, and the query operation of the request gives queryResponse.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP12
				+ "\"><soapenv:Body><ns:queryResponse xmlns:ns=\"urn:test\"><return>"
				+ WebServiceHTTPHandlerImpl.filterFromXML(reply) + "</return></ns:queryResponse></soapenv:Body></soapenv:Envelope>",
				res[1]);
	}

	@Test
	public void unknownChannelOrUrlAnswers400() throws Exception {
		assertEquals(400, EsbTestServer.post("/services/NOSUCHService", envelope(SOAP11, "request", "x"))[0]);
		// The first URL names no configured channel, and the second lacks the Service suffix that
		// the channel URLs carry.
		assertEquals(400, EsbTestServer.post("/services/WSDEMO", envelope(SOAP11, "request", "x"))[0]);
	}

	/** A dispatcher without IChannelSupport gets the operation's parameter, as IChannelSupport ones do. */
	@Test
	@SuppressWarnings("unchecked")
	public void plainDispatcherGetsParameterNotEnvelope() throws Exception {
		// components is a private field of ComponentManager. Putting the dispatcher into that map
		// lets the connector config below find it by the name EchoPlainDispatch.
		java.lang.reflect.Field f = ComponentManager.class.getDeclaredField("components");
		f.setAccessible(true);
		((Map<String, Object>) f.get(ComponentManagerGetter.getManager())).put("EchoPlainDispatch", new ApplicationDispatch() {
			public void setConfig(DispatchConfig config) {
			}

			// Returns the received bytes prefixed with echo:, so the reply shows whether the
			// dispatcher got the parameter or the whole envelope.
			public byte[] doDispatch(String channel, Object request) {
				return ("echo:" + new String((byte[]) request)).getBytes();
			}

			public CompositeData dispatch(String channel, Object request) {
				return null;
			}
		});
		ConnectorConfig cc = new ConnectorConfig();
		cc.setChannel("PLAIN");
		cc.setAttributes("ConnectorImpl", "com.renribex.bobjesb.connector.impl.WebServiceDefaultHTTPConnection");
		cc.setAttributes("dispatch", "EchoPlainDispatch");
		cc.setAttributes("operations", "request");
		cc.setAttributes("resnodename", "return");
		// Adds the config to the shared list so that /services/PLAINService reaches channel PLAIN.
		WebServiceConnectorConfigList.getInstance().setList(cc);
		Object[] res = EsbTestServer.post("/services/PLAINService", envelope(SOAP11, "request", "<a>1</a>"));
		// The echoed text is the parameter <a>1</a> after unescaping, escaped once more inside
		// return, which shows that no envelope markup reached the dispatcher.
		assertTrue((String) res[1], ((String) res[1]).contains("<return>echo:&lt;a&gt;1&lt;/a&gt;</return>"));
	}
}
