// Stand-in for the host runtime's script nil.
package com.konylabs.vm;

import java.io.Serializable;

public class LuaNil implements Serializable {

	public static final LuaNil nil = new LuaNil();

	private LuaNil() {
	}
}
