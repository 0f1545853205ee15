/*
 * Stand-in for the bus platform's XML loader: parses XML (bytes, honouring the declared
 * encoding, or text) with the JDK DOM parser into a CommonData tree under the given container.
 * An element's value is its text (null when it has none; whitespace between child elements is
 * dropped). DTDs are refused. Parse errors are thrown unchecked (IllegalArgumentException).
 */
package com.dc.util.xml.store;

import com.dc.util.xml.CommonData;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLConverter {

    public XMLConverter() {
    }

    public void load(CommonData target, byte[] xml) {
        load(target, new InputSource(new ByteArrayInputStream(xml)));
    }

    public void load(CommonData target, String xml) {
        load(target, new InputSource(new StringReader(xml)));
    }

    private void load(CommonData target, InputSource in) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            f.setNamespaceAware(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            doc = b.parse(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("XML parse failed: " + e.getMessage(), e);
        }
        copy(doc.getDocumentElement(), target.addChild(doc.getDocumentElement().getTagName()));
    }

    private static void copy(Element e, CommonData node) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            node.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        boolean hasText = false;
        boolean hasElements = false;
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node k = kids.item(i);
            if (k.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                copy((Element) k, node.addChild(((Element) k).getTagName()));
            } else if (k.getNodeType() == Node.TEXT_NODE || k.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(k.getNodeValue());
                hasText = true;
            }
        }
        if (hasText && !(hasElements && text.toString().trim().length() == 0)) {
            node.setValue(text.toString());
        }
    }
}
