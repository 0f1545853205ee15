/*
 * Starts the application, then looks up the schema configured for channel ISO and id pacs.002 in
 * the XSD container and compiles its text with the JDK schema factory. Validating a minimal
 * pacs.002 document with a group header shows that the stored schema can actually be used, not
 * merely that it is present. validate throws on any violation, which fails the test.
 */
package com.renribex.bobjesb.iso20022.xsd.others;

import static org.junit.Assert.assertEquals;

import com.renribex.bobjesb.EsbTestServer;
import com.renribex.bobjesb.iso20022.xsd.config.XSDConfig;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/** The XSD container holds the definitions of urn-conf.xml once the application has started. */
public class XSDContainerFactoryTest {

	@Test
	public void containerHoldsConfiguredXsd() throws Exception {
		// The container is looked up only after startup, once the configured definitions are
		// loaded.
		EsbTestServer.start();
		XSDConfig xsd = (XSDConfig) XSDContainerFactory.getContainer().getConfig("ISO", "pacs.002");
		assertEquals("ISO", xsd.getChannel());
		assertEquals("pacs.002", xsd.getID());
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(
				xsd.getXSDDefine().getXSDStr()))).newValidator().validate(new StreamSource(new StringReader(
				"<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pacs.002.001.03\"><GrpHdr><MsgId>1</MsgId>"
						+ "<CreDtTm>2024-01-02T03:04:05</CreDtTm></GrpHdr></Document>")));
	}
}
