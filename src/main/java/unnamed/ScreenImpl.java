package unnamed;

/**
 * The MIDP input field: digits take letters by multi-tap in alpha mode ('0'..'9' cycle through
 * their letters while the same key is pressed again before the letter is committed), '#' toggles
 * the case and '*' is backspace. selectionAnchor is the position (from 1) of the letter being
 * edited in its key's cycle, 0 when no letter is being edited; focusedIndex is that key.
 */
public final class ScreenImpl extends TextInputField {
	private static final String[] LETTERS = { " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	/** Animation ticks without a key press after which the edited letter is committed. */
	private static final int COMMIT_TICKS = 14;

	public ScreenImpl(AppController controller) {
		super(controller);
	}

	/** The key's own code comes second: digits, '*' and '#' map to no application key (0). */
	public void handleKeyCode(int mappedKey, int keyCode) {
		if (keyCode == '#') {
			commitLetter();
			toggleCase();
		} else if (keyCode == '*') {
			backspace();
		} else if (keyCode >= '0' && keyCode <= '9') {
			if (!alphaMode) {
				commitLetter();
				if (text.length() < maxChars) {
					insertChar((char) keyCode);
				}
				return;
			}
			String letters = LETTERS[keyCode - '0'];
			// The same key again while its letter is still open moves on in that key's cycle.
			if (selectionAnchor != 0 && focusedIndex == keyCode) {
				// Wraps round after the last letter. For '2' ("abc2") the anchor goes 1→2→3→4→1,
				// giving a, b, c, 2, a; 4 % 4 + 1 = 1.
				selectionAnchor = selectionAnchor % letters.length() + 1;
				replaceChar(letters.charAt(selectionAnchor - 1));
				return;
			}
			commitLetter();
			// With the field full, the key only commits the open letter.
			if (text.length() >= maxChars) {
				return;
			}
			focusedIndex = keyCode;
			selectionAnchor = 1;
			if (cursorAfter) {
				insertChar(letters.charAt(0));
			} else {
				insertCharBefore(letters.charAt(0));
			}
		}
	}

	public void onTick() {
		// The open letter is committed after 15 ticks without a key press.
		if (selectionAnchor != 0 && idleTicks > COMMIT_TICKS) {
			commitLetter();
		}
	}

	private void commitLetter() {
		if (selectionAnchor != 0) {
			selectionAnchor = 0;
			// A letter inserted before the cursor left it in place, so committing steps the cursor
			// past the letter.
			if (!cursorAfter) {
				cursorPos++;
			}
		}
	}
}
