package unnamed;

/**
 * Superclass holding the common fill and border colour properties
 */
public abstract class ColoredItem extends UiComponent {
	
	/**
	 * Set from "bordercolor"; applySubclassAttribute does not return it.
	 */
	public int borderColor2 = 0;
	
	/**
	 * Default constructor of the widget item
	 * @param context The application object to which this visible object belongs
	 */
	public ColoredItem (final AppController context) {
		
		super (context);
		
		// These defaults are set after super, so they override any values set in the superclass
		// constructor.
		widthSpecified = true;
		heightSpecified = true;
		visible = true;
		focusable = false;
		bgColor = 0;
		
	}
	
	public boolean applyAttribute (final String propertyName, final ScriptValue value) {
		
		if ("fillcolor".equals (propertyName)) {
			
			// "fillcolor" is stored in the shared bgColor field, so it is also the background
			// colour.
			bgColor = UiComponent.parseColorValue (value);
			return true;
		
		} else if ("bordercolor".equals (propertyName)) {
			
			borderColor2 = UiComponent.parseColorValue (value);
			return true;
			
		}
		
		return super.applyAttribute (propertyName, value);
		
	}
	
	public boolean applySubclassAttribute (final String propertyName, final ScriptValue value) {
		
		if ("fillcolor".equals (propertyName)) {
			value.setInt (bgColor);
			return true;
		}
		
		return false;
		
	}
	
}
