/*
 * Callback that takes no arguments and returns nothing, invoked through run.
 */
package ca.pelriria.scpreader.utils;

public interface CallbackListener {
	void run();
}
