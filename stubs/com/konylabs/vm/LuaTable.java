// Stand-in for the host runtime's script table: a list part and a keyed part.
package com.konylabs.vm;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class LuaTable implements Serializable {

	public Vector list = new Vector();
	public Hashtable map = new Hashtable();

	public Object getTable(Object key) {
		Object value = map.get(key);
		return value == null ? LuaNil.nil : value;
	}

	public void setTable(Object key, Object value) {
		map.put(key, value);
	}

	public int size() {
		return list.size();
	}
}
