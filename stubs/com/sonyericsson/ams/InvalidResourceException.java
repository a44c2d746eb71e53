// Stand-in for the Sony Ericsson application manager (com.sonyericsson.ams), which no package
// registry serves.
package com.sonyericsson.ams;

public class InvalidResourceException extends Exception {
	public InvalidResourceException(String message) {
		super(message);
	}
}
