/*
 * Stand-in for the bank's CBOD library structure: a named, ordered list of CBODFields.
 */
package com.bob.front.cbod.msg.field;

import java.util.ArrayList;
import java.util.List;

public class CBODStruct implements CBODAtomData {

    private final String name;
    private final List<CBODField> fields = new ArrayList<CBODField>();

    public CBODStruct(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return fields.size();
    }

    public CBODField getField(int index) {
        return fields.get(index);
    }

    public void addField(CBODField field) {
        fields.add(field);
    }
}
