/*
 * Stand-in for the bank's CBOD library array: a named, ordered list of elements, each a
 * CBODStruct or a plain CBODField.
 */
package com.bob.front.cbod.msg.field;

import java.util.ArrayList;
import java.util.List;

public class CBODArray {

    private final String name;
    private final List<CBODAtomData> items = new ArrayList<CBODAtomData>();

    public CBODArray(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return items.size();
    }

    public CBODAtomData getAtomData(int index) {
        return items.get(index);
    }

    public void addStruct(CBODStruct struct) {
        items.add(struct);
    }

    public void addField(CBODField field) {
        items.add(field);
    }
}
