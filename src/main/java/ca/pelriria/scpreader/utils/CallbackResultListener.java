/*
 * Callback that receives one result of type T through run.
 */
package ca.pelriria.scpreader.utils;

public interface CallbackResultListener<T> {
	void run(T result);
}
