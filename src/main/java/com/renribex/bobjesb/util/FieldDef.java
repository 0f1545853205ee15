/*
 * Mutable description of one field: name, type code, length and scale, plus position, description,
 * dynamic length, base bit, a struct flag, a FieldType and the field's value. Each constructor
 * sets only some of these. Anything not set keeps the defaults declared below, such as type "P",
 * zero lengths and a null value.
 */
package com.renribex.bobjesb.util;

import com.dc.eai.data.FieldType;

public class FieldDef {
	
	private String position = "";

	private String name = "";

	/**
	 * The type stays "P" only with the no-argument constructor; every other constructor replaces
	 * it.
	 */
	private String type = "P";

	private int length = 0;

	private int scale = 0;

	private String desc = "";

	private int dynLen = 0;

	private int basebit = 0;

	/**
	 * The value is held as a plain Object, so readers must cast it back to whatever type was
	 * stored. toString prints it.
	 */
	private Object values = null;

	private int structFlag = 0;

	private FieldType CDFieldType = null;

	public FieldDef() {

	}

	public FieldDef(String name, String type,  int length) {
		this.name = name;
		this.type = type;
		this.length = length;
	}
	
	public FieldDef( String name, String type, FieldType CDFieldType, int length){
		this.name  = name;
		this.type = type;
		this.CDFieldType = CDFieldType;
		this.length = length;
	}
	
	/**
	 * Here structFlag comes before length. Both are ints, so passing them in the wrong order
	 * compiles without any warning.
	 */
	public FieldDef(String name, String type, FieldType CDFieldType,  int structFlag, int length) {
		this.name = name;
		this.type = type;
		this.CDFieldType = CDFieldType;
		this.length = length;
		this.structFlag= structFlag;
	}

	public FieldDef(String name, String type,  int length, int scale) {
		this(name, type, length);
		this.scale = scale;
	}
	
	/**
	 * This constructor delegates to the three-argument one first and then adds scale, FieldType
	 * and struct flag. Its argument order matches the one above, with scale placed last.
	 */
	public FieldDef(String name, String type, FieldType CDFieldType, int structFlag, int length, int scale) {
		this(name, type,  length);
		this.scale = scale;
		this.CDFieldType = CDFieldType;
		this.structFlag = structFlag;
	}

	public FieldDef(String name, String type, int length, int scale,
			Object values) {
		this(name, type, length);
		this.scale = scale;
		this.values = values;
	}
	
	public FieldDef( String name, String type, FieldType CDFieldType, int length, int scale,
			Object values) {
		this(name, type, length);
		this.scale = scale;
		this.values = values;
		this.CDFieldType = CDFieldType;
	}
	
    /**
     * The struct flag is read and written through setStruct and getStruct. Every constructor that
     * sets it also takes a FieldType.
     */
    public void setStruct(int structFlag){
    	this.structFlag=structFlag;
    }
    
    public int getStruct(){
    	return this.structFlag;
    }
	
	
	public int getBasebit() {
		return basebit;
	}

	public void setBasebit(int basebit) {
		this.basebit = basebit;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public int getDynLen() {
		return dynLen;
	}

	public void setDynLen(int dynLen) {
		this.dynLen = dynLen;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Prints only the name and the value, for example "AMT = 12.50". A null value prints as
		// "null", and type and length are left out.
		return name + " = "+values;
	}

	public Object getValues() {
		return values;
	}

	public void setValues(Object value) {
		this.values = value;
	}

	public void setCDFieldType(FieldType CDFieldType) {
		this.CDFieldType = CDFieldType;
	}
	
	public FieldType getCDFieldType() {
		return CDFieldType;
	}
}
