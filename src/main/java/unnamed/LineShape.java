package unnamed;

/**
 * Line shape.
 */
public final class LineShape extends ColoredItem
{
	/**
	 * Line start abscissa.
	 */
	public int x1 = 0;
	/**
	 * Line start ordinate.
	 */
	public int y1 = 0;
	/**
	 * Line end abscissa.
	 */
	public int x2 = 0;
	/**
	 * Line end ordinate.
	 */
	public int y2 = 0;

	/**
	 * Initializes shape.
	 * @param context Context.
	 */
	public LineShape( AppController context )
	{
		super( context );
	}
	
	/**
	 * Paints line.
	 * @param g Destination.
	 * @param x Context abscissa.
	 * @param y Context ordinate.
	 */
	public final void paintContent( GraphicsContext g, int x, int y )
	{
		g.setColor( textColor );
		g.drawLine( x + x1 - this.x, y + y1 - this.y,
				x + x2 - this.x, y + y2 - this.y );
	}

	/** Sets graphical properties of control shape.
	 * Properties supported:
	 * <b>x</b> - control x coordinate
	 * <b>y</b> - control y coordinate
	 * <b>x2</b> - control x2 coordinate
	 * <b>y2</b> - control y2 coordinate
	 * <b>color</b> - line color
	 * Coordinates may be given in percent of the parent size, e.g. "50%".
	 * @param id Property symbolic key.
	 * @param value Property value.
	 * @return <code>true</code> if such property is supported, <code>false</code> otherwise.
	 */
	public final boolean applyAttribute( String id, ScriptValue value )
	{
		// value type 2 is a string
		if ( "x".equals(id) ) {
			// A string containing "%" is read as a percent of the parent; the last character is
			// dropped before parsing, so "50%" gives 50, and "%5" throws NumberFormatException.
			if ( value.getType() == 2 && value.toString().indexOf("%") > -1)
			{
				percentX = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
				// Percent coordinates need layout callbacks to be recomputed when the parent
				// resizes.
				if ( parent != null )
					parent.addLayoutDependent(this);
			}
			else
			{
				// An absolute value turns off the percent mode (-1) so that updateLayout no longer
				// overwrites it.
				percentX = -1;
				x1 = value.toInt( );
			}
			if ( parent != null )
				parent.onChildEvent(this, 3);
			return true;
		}
		else if ( "y".equals(id) ) {
			if ( value.getType() == 2 && value.toString().indexOf("%") > -1) 
			{
				percentY = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
				if ( parent != null )
					parent.addLayoutDependent(this);
			}
			else
			{
				percentY = -1;
				y1 = value.toInt( );
			}
			if ( parent != null )
				parent.onChildEvent(this, 3);
			return true;
		}
		else if ( "x2".equals(id) ) {
			if ( value.getType() == 2 && value.toString().indexOf("%") > -1) 
			{
				x2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
				if ( parent != null )
					parent.addLayoutDependent(this);
			}
			else
			{
				x2Percent = -1;
				x2 = value.toInt( );
			}
			if ( parent != null )
				parent.onChildEvent(this, 3);
			return true;
		}
		else if ( "y2".equals(id) ) {
			if ( value.getType() == 2 && value.toString().indexOf("%") > -1) 
			{
				y2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
				if ( parent != null )
					parent.addLayoutDependent(this);
			}
			else
			{
				y2Percent = -1;
				y2 = value.toInt( );
			}
			if ( parent != null )
				parent.onChildEvent(this, 3);
			return true;
		}
		else if ( "color".equals( id ) )
		{
			textColor = UiComponent.parseColorValue(value);
			return true;
		}
		return super.applyAttribute( id, value );
	}
	
	/**
	 * Recomputes the bounds from the line end points.
	 */
	public final void onAttributesApplied()
	{
		if (layoutSuspended)
			return;
		// The bounds are inclusive of both end points: a line from (2,5) to (7,1) gives x 2, y 1,
		// width 6, height 5.
		x = Math.min( x1, x2 );
		y = Math.min( y1, y2 );
		width = Math.max( x1, x2 ) - x + 1;
		height = Math.max( y1, y2 ) - y + 1;		
	}

	/** Retrieves graphical properties of control shape.
	 * Properties supported:
	 * <b>x</b> - control x coordinate
	 * <b>y</b> - control y coordinate
	 * <b>x2</b> - control x2 coordinate
	 * <b>y2</b> - control y2 coordinate
	 * <b>color</b> - line color
	 * @param id Property ID.
	 * @param value Property placeholder.
	 * @return <code>true</code> if such property is supported, <code>false</code> otherwise.
	 */
	public final boolean applySubclassAttribute( String id, ScriptValue value )
	{
		if ( "x".equals( id ) ) {
			value.setInt( x1 );
			return true;
		}
		else if ( "y".equals( id ) ) {
			value.setInt( y1 );
			return true;
		}
		else if ( "x2".equals( id ) ) {
			value.setInt( x2 );
			return true;
		}
		else if ( "y2".equals( id ) ) {
			value.setInt( y2 );
			return true;
		}
		else if ( "color".equals( id ) ) {
			value.setInt( textColor );
			return true;
		}
		return super.applySubclassAttribute( id, value );
	}
	
	/** Recomputes percent-based coordinates from the parent size. */
	public final void updateLayout( )
	{
		updateParentSize();
		if (percentX > -1)
			x1 = UiComponent.percentOf(parentWidth, percentX);
		if (percentY > -1)
			y1 = UiComponent.percentOf(parentHeight, percentY);
		if (x2Percent > -1)
			x2 = UiComponent.percentOf(parentWidth, x2Percent);
		if (y2Percent > -1)
			y2 = UiComponent.percentOf(parentHeight, y2Percent);		
		notifyParentChanged( );
	}
	
	public final void setParent( ScrollContainer container )
	{
		super.setParent( container );
		// Registering again on reparent keeps percent coordinates live in the new container.
		if ( container != null && ( percentX != -1 || percentY != -1 ||
				x2Percent != -1 || y2Percent != -1 ) )
			container.addLayoutDependent( this );
	}
	public final String getName( )
	{
		return "Line";
	}

	/**
	 * Shifts the end points so that the top-left one matches the shape position.
	 */
	public final void onDetach( )
	{
		int dx = 0, dy = 0;
		// Here dx is the offset from the shape's x to the leftmost end point; shifting both end
		// points by it keeps the line's length and direction.
		dx = x1 < x2 ? x1 : x2;
		dy = y1 < y2 ? y1 : y2;
		dx -= x;
		dy -=y;
		if ( dx != 0 ) {
			x1 -= dx;
			x2 -= dx;
		}
		if ( dy != 0 ) {
			y1 -= dy;
			y2 -= dy;
		}
	}
	
	private int x2Percent = -1;
	private int y2Percent = -1;
}
