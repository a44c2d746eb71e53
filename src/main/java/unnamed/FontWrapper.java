/*
 * Builds a MIDP Font from application face, style and size codes and measures text with it; every
 * measuring method returns 0 when the wrapped font is null, which the Font constructor allows.
 */
package unnamed;

import javax.microedition.lcdui.Font;

//wraps a MIDP font and maps the application's face/style/size codes to it
public final class FontWrapper
{
	public Font font; //MIDP font
	private int fontSize = 0;
	private int fontFace = 0;
	private int fontStyle = 0;
	
	public FontWrapper()
	{
		// Uses the fields' initial zeros for face, style and size.
		font = Font.getFont(fontFace, fontStyle, fontSize);
	}
	
	public FontWrapper(final Font f)
	{
		font = f;
	}
	
	public FontWrapper(final int face, final int style, final int size)
	{
		// Face 1 is proportional, 2 keeps the initial 0, and any other code is system. Style 2, 3
		// and 4 give bold, italic and underlined, with plain otherwise. Size 2 and 3 give medium
		// and large, with small otherwise, so (1, 2, 3) yields a large bold proportional font.
		switch (face)
		{
			case 1:
			{
				fontFace = Font.FACE_PROPORTIONAL;
				break;
			}
			case 2:
			{
				break;
			}
			default:
			{
				fontFace = Font.FACE_SYSTEM;
				break;
			}
		}
		switch (style)
		{
			case 2:
			{
				fontStyle = Font.STYLE_BOLD;
				break;
			}
			case 3:
			{
				fontStyle = Font.STYLE_ITALIC;
				break;
			}
			case 4:
			{
				fontStyle = Font.STYLE_UNDERLINED;
				break;
			}
			default:
			{
				fontStyle = Font.STYLE_PLAIN;
				break;
			}
		}
		switch (size)
		{
			case 2:
			{
				fontSize = Font.SIZE_MEDIUM;
				break;
			}
			case 3:
			{
				fontSize = Font.SIZE_LARGE;
				break;
			}
			default:
			{
				fontSize = Font.SIZE_SMALL;
				break;
			}
		}
		font = Font.getFont(fontFace, fontStyle, fontSize);
	}
	
	public final int charWidth(final char ch)
	{
		return (font != null) ? font.charWidth(ch) : 0;
	}
	
	public final int height()
	{
		return (font != null) ? font.getHeight() : 0;
	}
	
	public final int stringWidth(final String str)
	{
		return (font != null) ? font.stringWidth(str) : 0;
	}
}
