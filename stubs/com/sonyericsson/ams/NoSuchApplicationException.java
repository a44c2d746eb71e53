// Stand-in for the Sony Ericsson application manager (com.sonyericsson.ams), which no package
// registry serves.
package com.sonyericsson.ams;

public class NoSuchApplicationException extends Exception {
	public NoSuchApplicationException(String message) {
		super(message);
	}
}
