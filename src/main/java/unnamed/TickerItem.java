package unnamed;

/**
 * A container widget whose children scroll in the specified direction
 * within the bounds of this widget.
 */
public final class TickerItem extends ScrollContainer {

	/** 1 = up, 2 = down, 3 = left, 4 = right */
	private int direction = 3;
	
	/**
	 * In horizontal mode this holds the largest bottom edge, in vertical mode the largest height.
	 */
	private int contentWidth2;
	
	private int contentHeight2;
	
	/** The scrolling bounds */
	private int scrollLimitY, scrollLimitX;

	/**
	 * Default constructor of the widget item
	 * @param context The application object to which this visible object belongs
	 */
	public TickerItem (final AppController context) {
		
		super (context);
		
		// One step moves (3+3)>>2 = 1 pixel.
		animationInterval = 3;
		
	}

	/**
	 * Computes the scrolling bounds from the children
	 */
	public final void measureContent () {
		
		super.measureContent ();
		
		// these are the limits for scrolling using ticker
		scrollLimitY = 0;
		scrollLimitX = 0;
		
		int cx = 0, cy = 0, cw, ch;
		
		contentWidth2 = 0;
		contentHeight2 = 0;
		
		for (int i = 0; i < children.size (); i ++) {
			
			UiComponent ui = (UiComponent) children.elementAt (i);
			
			cx = ui.x;
			cy = ui.y;
			cw = ui.width;
			ch = ui.height;
			
			// The furthest child edges set the wrap point: scrolling continues until all content
			// has passed.
			scrollLimitX = scrollLimitX > cx + cw ? scrollLimitX : cx + cw;
			scrollLimitY = scrollLimitY > cy + ch ? scrollLimitY : cy + ch;

			if (direction == 3 || direction == 4) {
				contentWidth2 = contentWidth2 > cy + ch ? contentWidth2 : cy + ch;
				contentHeight2 = contentHeight2 > cw ? contentHeight2 : cw;
			} else {
				contentWidth2 = contentWidth2 > ch ? contentWidth2 : ch;
				// The comparison is against cw but the stored value is cx + cw.
				contentHeight2 = contentHeight2 > cw ? contentHeight2 : cx + cw;
			}
			
		}
		
	}
	
	public final boolean stepScroll () {
		// Each frame moves one step and returns whether animation continues.
		return stepTicker ();
	}

	private final boolean stepTicker () {
		
		if (direction == 1) { // Up

			// Increase the scrollTop, wrapping around at the limit
			if (scrollTop < scrollLimitY)
				scrollTop += (animationInterval + 3) >> 2;
			else
				scrollTop = -height;
		
		} else if (direction == 2) { // Down
			
			// Decrease the scrollTop, wrapping around at the limit
			if (scrollTop > -height)
				scrollTop -= (animationInterval + 3) >> 2;
			else
				scrollTop = scrollLimitY;
		
		} else if (direction == 3) { // Left
			
			// Increase the scrollLeft, wrapping around at the limit
			if (scrollLeft < scrollLimitX)
				scrollLeft += (animationInterval + 3) >> 2;
			else
				scrollLeft = -width;
		
		} else if (direction == 4) { // Right
			
			// Decrease the scrollLeft, wrapping around at the limit
			if (scrollLeft > -width)
				scrollLeft -= (animationInterval + 3) >> 2;
			else
				scrollLeft = scrollLimitX;
		
		}
		/* Continue to the next stroke only if the speed is not zero */
		if (animationInterval != 0)
			return true;
		return false;
		
	}
	
	/** Applies the specified attribute */
	public final boolean applyAttribute (final String propertyName, final ScriptValue value) {
		
		if ("speed".equals (propertyName)) {
			
			// Zero stops the ticker after the next step. Negative values reverse or stall the step
			// size.
			animationInterval = value.toInt ();
			return true;

		} else if ("direction".equals (propertyName)) {
			
			if ("down".equals (value.toString ()))
				direction = 2;
			else if ("right".equals (value.toString ()))
				direction = 4;
			else if ("up".equals (value.toString ()))
				direction = 1;
			else
				direction = 3;
			
			return true;
		
		} else if (propertyName.equals ("xscrollpos")) {
			
			scrollLeft = value.toInt ();
			// The target is set as well so the container does not animate back to an old target.
			targetScrollLeft = scrollLeft;
			return true;
			
		} else if (propertyName.equals ("yscrollpos")) {
			
			scrollTop = value.toInt ();
			targetScrollTop = scrollTop;
			return true;
		}
		
		return super.applyAttribute (propertyName, value);
		
	}

	/** Reads the specified attribute */
	public final boolean applySubclassAttribute (final String propertyName, final ScriptValue value) {

		if (propertyName.equals ("speed")) {
			
			value.setInt (animationInterval);
			return true;
		
		} else if ("direction".equals (propertyName)) {
			
			if (direction == 2)
				value.setString ("down");
			else if (direction == 4)
				value.setString ("right");
			else if (direction == 1)
				value.setString ("up");
			else
				value.setString ("left");
			return true;
			
		}
		
		return super.applySubclassAttribute (propertyName, value);
		
	}

	public final String getName () {
		return "Ticker";
	}
	
}
