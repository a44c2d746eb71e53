/*
 * Holds an error's message, source and code; the exception and error constructors append the
 * throwable's message, so "Load failed" with "timeout" becomes "Load failed .Error message:
 * timeout".
 */
package unnamed;

public final class ErrorInfo {

    public String message = null;
    public String source = null;
    public int code = 0;

    public ErrorInfo(String message, String source, int code) {
        this.message = message;
        this.source = source;
        this.code = code;
    }

    public ErrorInfo(String message, String source, int code, Exception exception) {
        this.message = message;
        this.source = source;
        this.code = code;
        // A throwable without a message appends the text null.
        this.message = (this.message + " .Error message: " + exception.getMessage());
    }

    public ErrorInfo(String message, String source, int code, Error error) {
        this.message = message;
        this.source = source;
        this.code = code;
        this.message = (this.message + " .Error message: " + error.getMessage());
    }
}
