// Stand-in for WMA 2.0 multipart messages (javax.wireless.messaging), which no package registry
// serves; MicroEmulator has WMA 1.1 only.
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
	public SizeExceededException(String reason) {
		super(reason);
	}
}
