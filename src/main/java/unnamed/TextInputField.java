/*
 * Editable single-line text field drawn with a TextFont, with a blinking cursor, an optional
 * highlighted letter and masking for password type. handleKey routes keys: -5 clicks, -4 and -3
 * try navigation before moving the cursor right or left, -1 and -2 go to the superclass, and other
 * codes go to the abstract handleKeyCode. Edits go through insertChar, insertCharBefore,
 * replaceChar and backspace; each resets the blink, calls notifyParent and runs the onchange
 * action. getDisplayText computes the drawn string and the cursor's pixel position, which
 * paintContent uses to scroll. updateAnimation drives the blink and calls the abstract onTick.
 */
package unnamed;

public abstract class TextInputField extends InteractiveElement {

    /**
     * The index matches inputType: 0 text, 1 password, 2 number. It is used both to parse and to
     * report the type attribute.
     */
    private static final String[] inputTypes = {"text", "password", "number"};

    public StringBuffer text;
    public boolean alphaMode;
    public boolean upperCase;
    private ChangeListener changeListener;
    public int maxChars = 20;
    private int inputType;
    public int cursorPos;
    private int cursorX;
    private int scrollOffset;
    /**
     * Nonzero marks a letter being edited. That letter shows unmasked in password fields, can be
     * highlighted and is removed whole by backspace. Cursor moves clear it.
     */
    public int selectionAnchor;
    /**
     * Counts animation ticks. The cursor is drawn while the count is below 6, and the cycle
     * restarts after 12.
     */
    private int blinkCounter;
    public int idleTicks;
    public boolean cursorAfter = false;
    private boolean highlightLetter = false;
    public int minWidth;
    public int focusedIndex;
    private TextFont textStyle;
    public boolean waitingRelease;
    public boolean held;
    public char fontSize = 's';
    public char[] fontStyle = {'p'};
    public String fontFace = null;
    public boolean fontDirty = true;

    public TextInputField(AppController controller) {
        super(controller);
        text = new StringBuffer();
        hasBorder = true;
        borderColor = 3355443;
        selectionAnchor = 0;
        upperCase = false;
        alphaMode = true;
        inputType = 0;
        focusedIndex = 0;
        waitingRelease = false;
        held = false;
        scrollOffset = 0;
        textStyle = TextFont.create(1, 1, 1, this.host.getDialogFactory());
        resetBlink();
    }

    public final void paintContent(GraphicsContext gfx, int x, int y) {
        // A field narrower than 5 pixels is skipped with a message.
        if (width < 5) {
            System.err.println("Input field not drawn as width is < 5");
            return;
        }
        paintBackground(gfx, x, y);
        textStyle.color = textColor;
        String displayText = getDisplayText();
        if (focused) {
            int cursorPixel;
            // Scrolls so the cursor stays between 2 pixels from the left edge and one maximum
            // character width from the right edge, measured from the field's own left edge.
            if ((cursorPixel = cursorX + scrollOffset) > width - textStyle.maxCharWidth) {
                // E.g. width 100, maxCharWidth 10, cursorX 95 and offset 0 give 95 > 90, so the
                // offset becomes -5 and the cursor lands at 90.
                scrollOffset += width - textStyle.maxCharWidth - cursorPixel;
            } else if (cursorPixel < 2) {
                scrollOffset += 2 - cursorPixel;
            }
            // The offset applies only while focused, so an unfocused field draws from its start
            // but keeps the offset for the next focus.
            x += scrollOffset;
        }
        textStyle.drawString(gfx, displayText, 2 + x, 1 + y, 0);
        // In the first half of each blink cycle the cursor or highlight is drawn. In the second
        // half only a highlighted letter being edited stays visible.
        if (blinkCounter < 6 && focused) {
            drawSelectionImage(gfx, x, y);
            return;
        }
        if (highlightLetter && selectionAnchor != 0 && text.length() > 0) {
            paintText(gfx, x, y);
        }
    }

    private void drawSelectionImage(GraphicsContext gfx, int x, int y) {
        gfx.setColor(textColor);
        // Without highlightLetter the cursor is a vertical line one line height tall at cursorX.
        if (!highlightLetter) {
            gfx.drawLine(1 + x + cursorX, 1 + y, 1 + x + cursorX, y + textStyle.lineHeight + 1);
            return;
        }
        paintText(gfx, x, y);
    }

    private void paintText(GraphicsContext gfx, int x, int y) {
        gfx.setColor(textColor);
        int hasSelection = 0;
        int charWidth = 1;
        char[] chars = new char[1];
        // With a letter being edited, the block is as wide as that letter, and the letter is
        // redrawn on top in the background colour. Otherwise a one-pixel block is drawn.
        if (selectionAnchor != 0 && text.length() > 0) {
            if (cursorAfter) {
                chars[0] = text.charAt(cursorPos - 1);
            } else {
                chars[0] = text.charAt(cursorPos);
            }
            charWidth = textStyle.stringWidth(new String(chars));
            hasSelection = 1;
        }
        if (cursorAfter) {
            // With cursorAfter the letter lies left of the cursor, so the block ends at cursorX.
            gfx.fillRect(2 + x + cursorX - charWidth, 1 + y, charWidth, textStyle.lineHeight + 1);
        } else {
            gfx.fillRect(2 + x + cursorX, 1 + y, charWidth, textStyle.lineHeight + 1);
        }
        if (hasSelection != 0) {
            textStyle.color = bgColor;
            if (cursorAfter) {
                textStyle.drawString(gfx, new String(chars), 2 + x + cursorX - charWidth, 1 + y, 0);
            } else {
                textStyle.drawString(gfx, new String(chars), 1 + x + cursorX, 1 + y, 0);
            }
            textStyle.color = textColor;
        }
    }

    private String getDisplayText() {
        String displayed;
        if (inputType == 1) {
            // Password fields are masked, except for the character being edited
            int length;
            char[] chars = new char[length = text.length()];
            for (int i = 0; i < length; ++i) {
                chars[i] = '*';
            }
            if (selectionAnchor > 0) {
                // Only the character being edited is shown in clear: the one before the cursor
                // when cursorAfter is set, the one at the cursor otherwise.
                int edited = cursorAfter ? cursorPos - 1 : cursorPos;
                chars[edited] = text.charAt(edited);
            }
            displayed = new String(chars);
        } else {
            displayed = text.toString();
        }
        // The cursor is clamped to the displayed length here, which also pulls back a cursor that
        // setText placed past a shorter number. cursorX is then the pixel width of the text before
        // it, e.g. cursor 3 in "***" with 6-pixel asterisks gives 18.
        if (cursorPos > displayed.length()) {
            cursorPos = displayed.length();
        }
        cursorX = textStyle.stringWidth(displayed.substring(0, cursorPos));
        return displayed;
    }

    public synchronized boolean handleKey(int keyCode, int eventType) {
        // Returns true for every key it handles. Only -1 and -2 return the superclass result.
        switch (keyCode) {
            case -5:
                performClick();
                break;
            case -4:
                if (!navigate(-4)) {
                    moveRight();
                }
                break;
            case -3:
                if (!navigate(-3)) {
                    moveLeft();
                }
                break;
            case -2:
            case -1:
                return super.handleKey(keyCode, eventType);
            default:
                handleKeyCode(keyCode, eventType);
                break;
        }
        return true;
    }

    public abstract void handleKeyCode(int keyCode, int eventType);

    public final void onStateChange(int state) {
        // waitingRelease clears only when the state equals focusedIndex, while held clears on any
        // state change.
        if (focusedIndex == state) {
            waitingRelease = false;
        }
        held = false;
    }

    private void moveRight() {
        // Moving ends any letter edit, then steps right within 0..length. resetBlink makes the
        // cursor visible at once.
        if (selectionAnchor > 0) {
            selectionAnchor = 0;
        }
        if (cursorPos < text.length()) {
            ++cursorPos;
        }
        resetBlink();
    }

    private void moveLeft() {
        // Same as moveRight but steps left, stopping at 0.
        if (selectionAnchor > 0) {
            selectionAnchor = 0;
        }
        if (cursorPos > 0) {
            --cursorPos;
        }
        resetBlink();
    }

    public final void insertChar(char character) {
        if (upperCase) {
            character = Character.toUpperCase(character);
        }
        // Inserts at the cursor, or appends at the end, and moves past the new character, e.g.
        // "ac" with cursor 1 and 'b' becomes "abc" with cursor 2.
        if (cursorPos < text.length()) {
            text.insert(cursorPos, character);
        } else {
            text.append(character);
        }
        ++cursorPos;
        resetBlink();
        fireChange();
    }

    /**
     * Same insertion, but the cursor stays put, so the new character sits at the cursor.
     */
    public final void insertCharBefore(char character) {
        if (upperCase) {
            character = Character.toUpperCase(character);
        }
        if (cursorPos < text.length()) {
            text.insert(cursorPos, character);
        } else {
            text.append(character);
        }
        resetBlink();
        fireChange();
    }

    public final void replaceChar(char character) {
        if (upperCase) {
            character = Character.toUpperCase(character);
        }
        // Overwrites the letter at the cursor, or the one before it with cursorAfter. That
        // position must already exist in the text.
        if (cursorAfter) {
            text.setCharAt(cursorPos - 1, character);
        } else {
            text.setCharAt(cursorPos, character);
        }
        resetBlink();
        fireChange();
    }

    public final void resetBlink() {
        // Restarting the count at 0 shows the cursor at once, since paintContent draws it while
        // the count is below 6.
        blinkCounter = 0;
        idleTicks = 0;
        if (parent != null) {
            parent.notifyParent(this, width, height);
        }
    }

    public final void setText(String newText) {
        // Longer text is cut to maxChars. In number type the cut text is parsed and stored in
        // canonical form, and anything unparsable becomes 0, e.g. "007" becomes "7" and "abc"
        // becomes "0".
        if (newText.length() > maxChars) {
            newText = newText.substring(0, maxChars);
        }
        if (inputType == 2) {
            int value;
            try {
                value = Integer.parseInt(newText);
            } catch (NumberFormatException _e) {
                value = 0;
            }
            text.setLength(0);
            text.append(String.valueOf(value));
        } else {
            text.setLength(0);
            text.append(newText);
        }
        // The cursor is set from the cut input length, which can be longer than the stored number
        // text. getDisplayText clamps it later.
        cursorPos = newText.length();
    }

    public final boolean applyAttribute(String name, ScriptValue value) {
        if (name.equals("value")) {
            setText(value.toString());
            return true;
        }
        if (name.equals("maxchars")) {
            // If toInt throws NumberFormatException, the old limit stays.
            try {
                maxChars = value.toInt();
            } catch (NumberFormatException _e) {
            }
            return true;
        }
        if (name.equals("type")) {
            // Unknown type names fall back to plain text. Number turns alpha mode off, and the
            // other types turn it on.
            if (inputTypes[1].equals(value.toString())) {
                inputType = 1;
                alphaMode = true;
            } else if (inputTypes[2].equals(value.toString())) {
                inputType = 2;
                alphaMode = false;
            } else {
                inputType = 0;
                alphaMode = true;
            }
            return true;
        }
        if ("onchange".equals(name)) {
            // The onchange value becomes an action that fireChange runs after each edit.
            changeListener = host.createAction(displayName, -1, 0, value, this);
            return true;
        }
        if ("isalphamode".equals(name)) {
            // Number fields stay numeric, so isalphamode takes effect only for other types.
            if (inputType != 2) {
                alphaMode = value.toBoolean();
            }
            return true;
        }
        if (name.equals("cursorlocation")) {
            if (value.toString().equals("after")) {
                cursorAfter = true;
            } else {
                cursorAfter = false;
            }
            return true;
        }
        if (name.equals("highlightletter")) {
            if (value.toBoolean()) {
                highlightLetter = true;
            } else {
                highlightLetter = false;
            }
            return true;
        }
        if (name.equals("cyclekey")) {
            value.toBoolean();
            return true;
        }
        if ("fontstyle".equals(name)) {
            // Font attributes only mark the font dirty, and onAttributesApplied rebuilds it once.
            fontStyle = value.toString().toCharArray();
            fontDirty = true;
            return true;
        }
        if ("fontsize".equals(name)) {
            char[] sizeChars;
            if ((sizeChars = value.toString().toCharArray()).length > 0) {
                fontSize = sizeChars[0];
            }
            fontDirty = true;
            return true;
        }
        if ("font".equals(name)) {
            fontFace = value.toString();
            fontDirty = true;
            return true;
        }
        return super.applyAttribute(name, value);
    }

    public final boolean applySubclassAttribute(String name, ScriptValue value) {
        if (name.equals("value")) {
            value.setString(text.toString());
            return true;
        }
        if ("isalphamode".equals(name)) {
            value.setBoolean(alphaMode);
            return true;
        }
        if (name.equals("maxchars")) {
            value.setInt(maxChars);
            return true;
        }
        if (name.equals("type")) {
            value.setString(inputTypes[inputType]);
            return true;
        }
        return super.applySubclassAttribute(name, value);
    }

    public final String getName() {
        return "Input";
    }

    public final synchronized boolean updateAnimation(long elapsedTime) {
        // Per tick, the parent is notified when the counter reaches 6, hiding the cursor, and when
        // it passes 12 and wraps to 0, showing it. A full blink cycle therefore spans 13 ticks.
        ++blinkCounter;
        ++idleTicks;
        if (blinkCounter > 12) {
            blinkCounter = 0;
            if (parent != null) {
                parent.notifyParent(this, width, height);
            }
        } else if (blinkCounter == 6 && parent != null) {
            parent.notifyParent(this, width, height);
        }
        onTick();
        return super.updateAnimation(elapsedTime);
    }

    public abstract void onTick();

    public final void backspace() {
        // Nothing happens at position 0. Without a letter edit, the character before the cursor is
        // deleted and the cursor steps back. With one, the edited letter is deleted (before the
        // cursor with cursorAfter, at it otherwise) and the edit ends.
        if (cursorPos > 0) {
            if (selectionAnchor == 0) {
                --cursorPos;
            } else {
                if (cursorAfter) {
                    --cursorPos;
                }
                selectionAnchor = 0;
            }
            text.deleteCharAt(cursorPos);
            resetBlink();
            fireChange();
        }
    }

    public final void toggleCase() {
        upperCase = !upperCase;
    }

    public final void execute(Statement statement) {
        String type = statement.type;
        // The script commands backspace, cursorleft and cursorright map to the editing methods,
        // and others go to the superclass.
        if ("backspace".equals(type)) {
            backspace();
            return;
        }
        if ("cursorleft".equals(type)) {
            moveLeft();
            return;
        }
        if ("cursorright".equals(type)) {
            moveRight();
            return;
        }
        super.execute(statement);
    }

    private void fireChange() {
        if (changeListener != null) {
            evaluateCondition(changeListener);
        }
    }

    public final synchronized void onAttributesApplied() {
        // Skipped while layout is suspended. The font is rebuilt only after a font attribute
        // changed. Then getDisplayText refreshes the cursor position, and the height follows the
        // line height unless fixed.
        if (layoutSuspended) {
            return;
        }
        if (fontDirty) {
            reloadFont();
            fontDirty = false;
        }
        getDisplayText();
        fitHeight();
    }

    public final void fitHeight() {
        if (!hasFixedHeight) {
            height = textStyle.lineHeight;
        }
    }

    public final void reloadFont() {
        // The new font takes the current text colour so it draws correctly before the next paint
        // sets the colour again.
        textStyle = TextFont.create(fontFace, fontSize, fontStyle, host, host.getDialogFactory());
        textStyle.color = textColor;
    }
}
