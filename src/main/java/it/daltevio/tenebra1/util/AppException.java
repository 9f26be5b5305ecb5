/*
 * Checked exception whose message is the constructor's string argument.
 */
package it.daltevio.tenebra1.util;

public class AppException extends Exception {
	public AppException(String string, boolean b) {
		super(string);
	}
}
