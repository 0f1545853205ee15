/*
 * Stand-in for the bus platform's mapping rule list of one direction (request, response or
 * fail): ordered items, each a target name and the expression that gives its value. An item
 * without an expression only names a field (BOBMappingHandler's autofill walks every name).
 * The platform's own file format is not known; the sample configuration writes
 * {@code <item name="TARGET.PATH" expr="..."/>} children (see ExpressionDataMapper).
 */
package com.dc.eai.config;

import java.util.ArrayList;
import java.util.List;

public class MapperConfig {
    private final List<String[]> items = new ArrayList<String[]>();

    public void addItem(String name, String expression) {
        items.add(new String[] { name, expression });
    }

    /** The number of items, named-only ones included. */
    public int size() {
        return items.size();
    }

    public String getItemName(int i) {
        return items.get(i)[0];
    }

    /** The item's expression, or null for a named-only item. */
    public String getExpression(int i) {
        return items.get(i)[1];
    }

    /** The number of items that map a value (those with an expression). */
    public int baseSize() {
        int n = 0;
        for (String[] item : items) {
            if (item[1] != null) n++;
        }
        return n;
    }
}
