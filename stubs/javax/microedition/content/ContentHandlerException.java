// Stand-in for JSR 211 content handlers (javax.microedition.content), which no package registry
// serves.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
	/**
	 * There is no error code here, unlike JSR 211's constructor and getErrorCode.
	 */
	public ContentHandlerException(String reason) {
		super(reason);
	}
}
