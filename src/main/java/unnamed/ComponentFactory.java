/*
 * Builds a widget for the given element type and tag through PageLoader, or a NodeCollection when
 * the default is requested or the lookup returns null.
 */
package unnamed;

public final class ComponentFactory {
	public static Widget create(String elementType, String tagName, boolean useDefault, AppController host) {
		Widget widget = null;
		
		if (!useDefault) {
			widget = PageLoader.createElement(elementType + ":" + tagName, host);
		}
		
		if (widget == null) {
			widget = new NodeCollection(host);
		}
		
		return widget;
	}
}
