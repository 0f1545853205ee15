/*
 * Stand-in for the bank's CBOD library field: a named string value. The four descriptive
 * constructor arguments (type, length, scale, description) are kept as given; the sixth is the
 * initial value.
 */
package com.bob.front.cbod.msg.field;

public class CBODField implements CBODAtomData {

    private final String fieldName;
    private final String fieldType;
    private final String fieldLength;
    private final String fieldScale;
    private final String fieldDesc;
    private String fieldValue;

    public CBODField(String fieldName, String fieldType, String fieldLength, String fieldScale,
            String fieldDesc, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.fieldLength = fieldLength;
        this.fieldScale = fieldScale;
        this.fieldDesc = fieldDesc;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String toString() {
        return fieldName + "=" + fieldValue + " (" + fieldType + "," + fieldLength + "," + fieldScale + "," + fieldDesc + ")";
    }
}
