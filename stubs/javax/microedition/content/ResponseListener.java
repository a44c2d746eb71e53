// Stand-in for JSR 211 content handlers (javax.microedition.content), which no package registry
// serves.
package javax.microedition.content;

public interface ResponseListener {
	void invocationResponseNotify(Registry handler);
}
