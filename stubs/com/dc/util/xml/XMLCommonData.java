/*
 * Stand-in for the bus platform's XML document container: a nameless CommonData whose child 0
 * is the document's root element.
 */
package com.dc.util.xml;

public class XMLCommonData extends CommonData {

    public XMLCommonData() {
        super();
    }
}
