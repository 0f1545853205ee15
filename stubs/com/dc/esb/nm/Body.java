package com.dc.esb.nm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the bus message body: an ordered list of contents. */
public class Body implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Object> contents = new ArrayList<Object>();

	public List<Object> getContents() {
		return contents;
	}

	public void setContents(List<Object> contents) {
		this.contents = contents;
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
}
