// Stand-in for the host runtime's script function.
package com.konylabs.vm;

public interface Function {

	void execute(Object[] args);
}
