// Stand-in for the Sony Ericsson application manager (com.sonyericsson.ams), which no package
// registry serves.
package com.sonyericsson.ams;

public class InvalidDescriptorException extends Exception {
	public InvalidDescriptorException(String message) {
		super(message);
	}
}
