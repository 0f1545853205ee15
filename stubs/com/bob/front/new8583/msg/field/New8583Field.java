/*
 * Stand-in for the bank's new-8583 field definition: name, type ("A" text, "P" number with
 * implied decimals, "B" raw bytes carried as Base64 in message maps), length (bytes, or the
 * maximum for variable fields), scale, width of the length prefix (dynLen, 0 = fixed), struct
 * flag (1 = made of the sub-fields in New8583Define.getStructMap()) and CD type ("string" /
 * "double").
 */
package com.bob.front.new8583.msg.field;

public class New8583Field {

    private final String name;
    private final String type;
    private final int length;
    private final int scale;
    private final int dynLen;
    private final int struct;
    private final String cdFieldType;

    public New8583Field(String name, String type, int length, int scale, int dynLen, int struct, String cdFieldType) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.scale = scale;
        this.dynLen = dynLen;
        this.struct = struct;
        this.cdFieldType = cdFieldType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public int getDynLen() {
        return dynLen;
    }

    public int getStruct() {
        return struct;
    }

    public String getCDFieldType() {
        return cdFieldType;
    }

    public String toString() {
        return name + "(" + type + "," + length + "," + scale + ",dyn" + dynLen + ",struct" + struct + "," + cdFieldType + ")";
    }
}
