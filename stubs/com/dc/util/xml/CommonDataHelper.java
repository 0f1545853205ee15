/*
 * Stand-in for the bus platform's CommonData helper: serialises a tree as XML text starting
 * with <?xml version="1.0" encoding="UTF-8"?> (no indentation; text and attributes escaped).
 * A document container (XMLCommonData) writes its children; any other node writes itself.
 */
package com.dc.util.xml;

import java.util.Iterator;

public class CommonDataHelper {

    private CommonDataHelper() {
    }

    public static String toXMLString(CommonData data) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (data instanceof XMLCommonData || data.getName() == null) {
            for (int i = 0; i < data.childCount(); i++) write(sb, data.getChild(i));
        } else {
            write(sb, data);
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, CommonData node) {
        sb.append('<').append(node.getName());
        for (Iterator it = node.attributeNames(); it.hasNext();) {
            String a = (String) it.next();
            String v = node.getAttribute(a);
            sb.append(' ').append(a).append("=\"").append(escape(v == null ? "" : v, true)).append('"');
        }
        sb.append('>');
        if (node.getValue() != null) sb.append(escape(node.getValue(), false));
        for (int i = 0; i < node.childCount(); i++) write(sb, node.getChild(i));
        sb.append("</").append(node.getName()).append('>');
    }

    private static String escape(String s, boolean attr) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attr ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
