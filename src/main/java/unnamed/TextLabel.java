package unnamed;

/**
 *  Label widget that draws a possibly wrapped text with a TextFont.
 */
public final class TextLabel extends UiComponent
{
	public char	fontSize	='s';
	public char[]	fontStyle	={ 'p' };
	public String	fontName	=null;

	/** the width taken by the text, used when wrapping text */
	public int textWidth=0;

	public boolean wrap =false;
	public TextFont textFont;

	public int fixedWidth =-1, fixedHeight =-1;
	public byte align =0;
	public String[] lines ={ "" };
	public int lineHeight =0;
	/** set when the text must be wrapped again */
	public boolean needsLayout =true;
	/** set when the font must be created again */
	public boolean needsFont =true;
	
	public TextLabel(AppController appController)
	{
		super(appController);
		caption="";
		focusable=false;
	}
	
	public final void paintContent(GraphicsContext g,int x,int y)
	  {
	    int drawStart=0, drawEnd=0, startLine = 0, numLines = lines.length;
	    
	    fillBackground(g,x,y);
	    
	    //To support scrolling, only draw lines that are visible.
	    if (lineHeight != 0 && parent !=null) {
	    	
			// Lines scrolled above the parent's top are skipped; the result is clamped at 0 so a
			// label lying below the viewport starts at its first line.
			startLine = Math.max((parent.scrollTop - this.y) / lineHeight, 0);
			// Draws one viewport of lines plus two for partly visible rows, never past the end of
			// the array. With height 100 and lineHeight 20 that is at most 7 lines.
			numLines = Math.min((parent.height / lineHeight) + 2, numLines - startLine);
			
	    }
	    
	    for(int i = startLine; i < startLine + numLines; i++)
	    {
	      int start = i * lineHeight;
	      // anchor: 1 left, 2 center, 3 right
	      int ax = 0, anchor = 1; 
	      // align 1 means right and 2 means center; anything else falls through to left at x.
	      switch(align)
	      {
	        case 1: ax = width;  anchor = 3; break;
	        case 2: ax = width >> 1;  anchor = 2; break;
	      }
	      
		  // The font is created lazily here, since painting can run before onAttributesApplied has
		  // built it.
		  if (textFont == null) reloadFont() ;
		  
	      // Only draw the ellipsis on the last line that still fits
	      if(i < lines.length - 1 && start + 2 * lineHeight > height)
	      {
	    	  
	    	  String ellipsisText = lines[i] + "...";
	    	  
		      if (textFont.stringWidth(ellipsisText)> width) {
		    	  // If the text with "..." is too wide, three characters are cut to make room. A
		    	  // line of three characters or fewer becomes just "...".
		    	  ellipsisText = lines[i].substring(0, Math.max(lines[i].length() - 3, 0)) + "...";
		      }
	    	  
	    	  textFont.drawString(g,
	    			  				ellipsisText,
	    			  				x+ax, y+start, anchor);
	        return;
	      }
	      
	      textFont.drawString(g,
	    		  					lines[i],
	    		  					x+ax, y+start, anchor);
	      
	    }
	  }

	/**
	 * The order is fixed: the font first, then the width, then wrapping, then the height, because
	 * each step reads what the step before it set.
	 */
	public final synchronized void onAttributesApplied()
	{
		if (layoutSuspended)
			return;

		if (needsFont) {
			reloadFont();
			needsFont = false;
		}
		int oldWidth = width;
		// With no fixed width, the width becomes the unwrapped caption width, and textWidth is the
		// width that wrapText wraps into.
		measureWidth() ;
		textWidth = width;
		
		// Wrapping is redone only when the text or font changed or the width moved, to skip the
		// cost on repeated attribute passes.
		if (needsLayout || width != oldWidth) {
			wrapText(textFont);
			needsLayout = false;
		}

		// With no fixed height, the height is lineHeight times the line count, so three wrapped
		// lines at 12 px give 36.
		measureHeight() ;
	}
	
	/**
	 * This rebuilds the font from the current name, size and style, and copies textColor and
	 * lineHeight from it. Any new style takes effect only after this runs.
	 */
	public final void reloadFont()  {
		textFont = TextFont.create(fontName, fontSize, fontStyle, host, host.getDialogFactory()) ;
		textFont.color = textColor ;
		lineHeight = textFont.lineHeight ;
	}
	
	// .............................................................................................................
	//                       LABEL APPLY ATTRIBUTES  
	// .............................................................................................................
	
	/**
	 * applies the attributes to the Labels (not all are supported, some have
	 * side effects if used multiple times)
	 *
	 * @param attributeName
	 * @param value
	 */
	
	public final boolean applyAttribute(String attributeName, ScriptValue value)
	{
		if("text".equals(attributeName))
		{
			caption=value.toString();
			// This keeps caption non-null, which measureWidth and wrapText rely on.
			if(caption==null)
			{
				caption="";
			}
			needsLayout=true;
			// and notify the parent that dimensions has been changed.
			if (parent != null) parent.onChildEvent(this, 3) ;
			return true;
		}
			else if("labelcolor".equals(attributeName)||"textcolor".equals(attributeName))
				{
					super.applyAttribute(attributeName, value); 
					// A colour change rebuilds the font right away, because the colour is stored
					// on the TextFont object.
					needsFont=true;
					onAttributesApplied();
					if (parent != null) parent.notifyParent(this, width, height) ;
					return true;
				}
		else if("fontstyle".equals(attributeName))
		{
			fontStyle = value.toString().toCharArray();
			needsFont = true;
			needsLayout = true;
			return true;
		}
		else if("fontsize".equals(attributeName))
		{
			char[] size = value.toString().toCharArray();
			// Only the first character of the size value is kept. An empty value leaves the old
			// size unchanged.
			if (size.length > 0) 
				fontSize = (char) size[0];
			needsFont = true;
			needsLayout = true;
			return true;
		}else if("font".equals(attributeName))
		{
			setFontName(value.toString());
      needsLayout=true;
			// and notify the parent that dimensions has been changed.
			if (parent != null) parent.onChildEvent(this, 3);

			return true;
		}
		else if("align".equals(attributeName))
		{
			if("center".equals(value.toString()))
				align=2;
			else if("right".equals(value.toString()))
				align=1;
			else
				align=0;

			return true;
		}
		else if("wrap".equals(attributeName))
		{
			wrap = value.toBoolean();
			needsLayout=true;
			return true;
		}
		
// -----------------------------
		// the width and height attributes must be recalculated

		else if("w".equals(attributeName))
		{
			
			setWidthAttribute(value);
			// fixedWidth copies the width that setWidthAttribute produced. A negative result turns
			// fixed width off, so measureWidth takes over.
			fixedWidth=width;
			if (fixedWidth < 0) hasFixedWidth = false;
			needsLayout=true;
			return true;
		}else if("h".equals(attributeName))
		{
			// Unlike "w", this does not set needsLayout, because height does not affect wrapping.
			setHeightAttribute(value);
			fixedHeight=height;
			if (fixedHeight < 0) hasFixedHeight = false;
			return true;
		}else{
			return super.applyAttribute(attributeName, value);
		}
	}
	
	private void measureWidth() {
		if (hasFixedWidth == false ) width=textFont.stringWidth(caption) ;
	}
	
	private void measureHeight() {
		if (hasFixedHeight == false) {
			height=textFont.lineHeight*lines.length ;
		}
	}
	
	private void wrapText(TextFont textFont) {
				lines = textFont.wrap(caption, textWidth, wrap) ;
	}

	private void fillBackground(GraphicsContext g, int x, int y) {

		if (bgColor != -1) {
				g.setColor(bgColor); 
				g.fillRect(x, y, width, height);
		}
	}
	
	// .............................................................................................................
	//                       LABEL GET ATTRIBUTES  
	// .............................................................................................................
	
	public final boolean applySubclassAttribute(String attributeName,ScriptValue value)
	{
		if("text".equals(attributeName))
		{
			value.setString(caption);
			return true;
		}else if("wrap".equals(attributeName))
		{
			value.setBoolean(wrap);
			return true;
		}
    else if("fontstyle".equals(attributeName))
		{
			value.setString(new String(fontStyle));
			return true;
		}else if("fontsize".equals(attributeName))
		{
			value.setString(fontSize+"");
			return true;
		}else if("font".equals(attributeName))
		{
			value.setString(fontName);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * returns the widget type
	 *
	 * @return the widget name
	 */
	public final String getName()
	{
			return("Label");
	}
	
	public final String getCaption()
	{
		return caption;
	}
	
	public final void setFontName(String font)
	{
		fontName = font;
		needsFont = true;
	}

	/**
	 * When wrapping, the widest wrapped line is returned, which can be narrower than width.
	 * Otherwise width is returned.
	 */
	public final int getContentWidth()
	{
		if(wrap&&(lines!=null)&&(lines.length>0))
		{
			// check width by given lines
			int n=lines.length;
			int nw=0;
			int tx=0;
			for(int i=0;i<n;i++)
			{
				tx=textFont.stringWidth(lines[i]) ; // measures the width of a single line
				if(tx>nw)
				{
					nw=tx;
				}
			}
			return nw;
		}
		else
			return width;
	}
	
	public final void notifyParentChanged() {
		// A new parent can change the available width, so the text is wrapped again on the next
		// pass.
		needsLayout=true;
		super.notifyParentChanged();
	}
}
