package com.dc.esb.nm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bus message body: an ordered list of contents. toByteArray gives the bytes
 * sent back over the bus (a plain form defined here): the first content itself when it is a byte
 * array, otherwise its Java serialisation.
 */
public class Body implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Object> contents = new ArrayList<Object>();

	public ArrayList<Object> getContents() {
		return contents;
	}

	public void setContents(List<Object> contents) {
		this.contents = new ArrayList<Object>(contents);
	}

	public int getContentsSize() {
		return contents.size();
	}

	public Object getContent(int index) {
		return index < contents.size() ? contents.get(index) : null;
	}

	public void setContent(int index, Object content) {
		while (contents.size() <= index) {
			contents.add(null);
		}
		contents.set(index, content);
	}

	public byte[] toByteArray() {
		Object first = getContent(0);
		return first instanceof byte[] ? (byte[]) first : com.dc.esb.util.ObjectHelper.objectToByteArray(first);
	}
}
