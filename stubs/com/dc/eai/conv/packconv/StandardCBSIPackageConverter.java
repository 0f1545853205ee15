/*
 * Stand-in for the bus platform's "CBSI" standard XML package converter. Its exact format is
 * unknown; it uses the same plain self-describing XML as StandardPackageConverter, with the root
 * element <cbsi>.
 */
package com.dc.eai.conv.packconv;

public class StandardCBSIPackageConverter extends StandardPackageConverter {

    protected String rootName() {
        return "cbsi";
    }
}
