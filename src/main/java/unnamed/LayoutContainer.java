package unnamed;

/**
 * The list element: lays its visible children one after another along its axis, scrollStep
 * apart. horizontalScrollEnabled is the axis, set by the "orientation" attribute
 * (horizontal, the container default, or vertical). The carousels and the wrapping list build
 * on this layout.
 */
public class LayoutContainer extends ScrollContainer {

	public LayoutContainer(AppController controller) {
		super(controller);
	}

	public void onSelectionChanged(int index) {
		// Any selection change lays out the whole row again from position 0.
		applyScroll(index, 0);
	}

	/**
	 * Places the children from startPos on; index is the first child that changed (-1 for all),
	 * but the whole row is placed again, which is always right. The content extent follows.
	 */
	public final void applyScroll(int index, int startPos) {
		// While suspended, nothing moves and the content extent keeps its old value.
		if (layoutSuspended) {
			return;
		}
		int pos = startPos;
		// Reset first. Hidden children take no space and do not count toward the extent.
		contentWidth = contentHeight = 0;
		for (int i = 0; i < children.size(); i++) {
			UiComponent child = (UiComponent) children.elementAt(i);
			if (!child.visible) {
				continue;
			}
			if (horizontalScrollEnabled) {
				child.x = pos;
				// Widths 30 and 40 with step 5 from 0 place the children at 0 and 35, giving
				// contentWidth 75. The step after the last child is not counted.
				pos += child.width + scrollStep;
			} else {
				child.y = pos;
				pos += child.height + scrollStep;
			}
			// The extent also takes the cross-axis coordinate, which this loop leaves as it was.
			contentWidth = Math.max(contentWidth, child.x + child.width);
			contentHeight = Math.max(contentHeight, child.y + child.height);
		}
	}

	public boolean applyAttribute(String name, ScriptValue value) {
		if ("orientation".equals(name)) {
			// Any value other than "vertical" means horizontal.
			horizontalScrollEnabled = !"vertical".equals(value.toString());
			if (parent != null) {
				parent.onChildEvent(this, 3);
			}
			return true;
		}
		return super.applyAttribute(name, value);
	}

	public boolean applySubclassAttribute(String name, ScriptValue value) {
		if ("orientation".equals(name)) {
			value.setString(horizontalScrollEnabled ? "horizontal" : "vertical");
			return true;
		}
		return super.applySubclassAttribute(name, value);
	}

	public String getName() {
		return "List";
	}
}
