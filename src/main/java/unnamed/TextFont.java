package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The font that labels, inputs and the busy box draw with: a MIDP font chosen from the
 * application's name, size and style codes, with the colour to draw in.
 */
public final class TextFont {

	/** Set from the SupportArabic setting. */
	public static boolean arabicSupport = false;

	public int color = 0;
	public int height;
	public int lineHeight;
	public int maxCharWidth;
	private final FontWrapper font;

	private TextFont(FontWrapper font) {
		this.font = font;
		// Height and line height start equal; callers may widen lineHeight afterwards.
		height = lineHeight = font.height();
		// Taken from 'W' as one wide glyph, not measured over every character.
		maxCharWidth = font.charWidth('W');
	}

	/**
	 * Face, style and size codes as FontWrapper reads them (1 proportional; 2 bold, 3 italic,
	 * 4 underlined; 1 small, 2 medium, 3 large).
	 */
	public static TextFont create(int face, int style, int size, ObjectFactory factory) {
		return new TextFont(factory.newFont(face, style, size));
	}

	/**
	 * Size 's', 'm' or 'l'; style characters 'p', 'b', 'i', 'u', combined. The name of a font
	 * that is not on the device falls back to the system face.
	 */
	public static TextFont create(String name, char size, char[] style, AppController host, ObjectFactory factory) {
		int midpStyle = Font.STYLE_PLAIN;
		// A null style array means plain; 'p' and unknown characters add nothing.
		for (int i = 0; style != null && i < style.length; i++) {
			if (style[i] == 'b') {
				midpStyle |= Font.STYLE_BOLD;
			} else if (style[i] == 'i') {
				midpStyle |= Font.STYLE_ITALIC;
			} else if (style[i] == 'u') {
				midpStyle |= Font.STYLE_UNDERLINED;
			}
		}
		// Any size code other than 'l' or 'm' gives small.
		int midpSize = size == 'l' ? Font.SIZE_LARGE : size == 'm' ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		// The face is always FACE_SYSTEM, whatever the name.
		return new TextFont(new FontWrapper(Font.getFont(Font.FACE_SYSTEM, midpStyle, midpSize)));
	}

	public int stringWidth(String text) {
		// Null text measures 0 wide.
		return text == null ? 0 : font.stringWidth(text);
	}

	/** Anchor 2 centres the text on x, 3 right-aligns it, anything else is left; y is the top. */
	public void drawString(GraphicsContext g, String text, int x, int y, int anchor) {
		g.setColor(color);
		g.setFont(font);
		g.drawText(text, x, y, anchor);
	}

	/** Splits the text at line breaks and, when wrap is set, between words to fit the width. */
	public String[] wrap(String text, int width, boolean wrap) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			// Text must not be null. Each '\n' starts a line, so a trailing '\n' gives an empty
			// last line.
			int end = text.indexOf('\n', start);
			String line = end < 0 ? text.substring(start) : text.substring(start, end);
			// A single character is never split, even when wider than the width, so the loop
			// always ends.
			while (wrap && line.length() > 1 && stringWidth(line) > width) {
				int cut = line.length() - 1;
				// Shortens until the prefix fits, but never below one character.
				while (cut > 1 && stringWidth(line.substring(0, cut)) > width) {
					cut--;
				}
				// Breaks at the last space at or before the cut and drops that space. Example: "ab
				// cd" with room for three characters cuts at 3 ("ab "), moves back to the space at
				// 2, and gives "ab" then "cd". Without a space the word is cut mid-word.
				int space = line.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(line);
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
