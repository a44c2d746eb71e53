/*
 * Holds one dynamically typed script value. A one-byte flags field keeps a type code in its low
 * seven bits and a constant marker in its top bit, while intValue and objectValue carry the
 * payload for that type. Codes used here include 0 for null, 2 string, 3 and 11 int, 4 boolean, 6
 * function, 7 array, 8 widget, 9 byte array and 10 NaN. Arithmetic, bitwise, method-call and
 * property operations overwrite the receiver in place and usually return it, so its earlier
 * content is lost. readValue decodes values from a stream, possibly chained through next.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptValue {
    /**
     * Every constructor chains to the no-argument one, which increments this count, and release
     * decrements it. The count therefore tracks live values only as far as callers release them.
     */
    public static int instanceCount = 0;

    /**
     * Links to a following value. readValue fills it when the type byte has bit 0x40 set, and
     * equals and hashCode follow the chain recursively.
     */
    public ScriptValue next = null;

    /**
     * Int payload for type 3 and 11. A boolean stores -1 for true and 0 for false, and readers
     * only test whether it is zero.
     */
    public int intValue;

    /**
     * Holds the String, Widget, ScriptFunction, ValueTable or byte array that matches the type
     * code, and is null for ints, booleans and null values.
     */
    public Object objectValue;

    /**
     * Bit 0x80 marks a constant, and bits 0x00 to 0x7f hold the type code. Both are packed into
     * one byte, so setType and setConstant each preserve the other part.
     */
    private byte flags;

    /**
     * The shared boolean and undefined instances are handed out by getTrue, getFalse and
     * getUndefined. Because they are marked constant, the mutating setters throw instead of
     * changing a value every holder sees.
     */
    private static final ScriptValue TRUE_VALUE = new ScriptValue();

    private static final ScriptValue FALSE_VALUE = new ScriptValue();

    private static final ScriptValue UNDEFINED_VALUE = new ScriptValue();

    /**
     * Built through the int constructor, so it carries intValue 0, and the static block then
     * retypes it to 10.
     */
    public static final ScriptValue NAN = new ScriptValue(0);

    static {
        ScriptValue.NAN.setType((byte) 10);

        // setBoolean must run before setConstant, because setBoolean calls checkMutable and would
        // throw once the constant bit is set.
        ScriptValue.TRUE_VALUE.setBoolean(true);
        ScriptValue.FALSE_VALUE.setBoolean(false);

        ScriptValue.TRUE_VALUE.setConstant(true);
        ScriptValue.FALSE_VALUE.setConstant(true);

        ScriptValue.UNDEFINED_VALUE.setConstant(true);
    }

    /**
     * When true, each construction prints a stack trace, which shows where values are being
     * created.
     */
    public static boolean debug = false;

    public final void setType(final byte type) {
        // The constant bit is kept and the new code is ORed in. For example, flags 0x84 (a
        // constant boolean) with setType(3) becomes 0x83.
        flags = (byte) (flags & 0x80 | type);
    }

    public final byte getType() {
        // Masks off the constant bit, so a constant boolean with flags 0x84 reports type 4.
        return (byte) (flags & 0x7f);
    }

    private boolean isConstant() {
        if ((flags & 0x80) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setConstant(final boolean constant) {
        flags = (byte) (constant ? flags | 0x80 : flags & 0x7f);
    }

    /**
     * Compares raw flags, so a constant and a non-constant value with the same type and payload
     * are unequal. For example, TRUE_VALUE (0x84) differs from a fresh setBoolean(true) value
     * (0x04). The next chains must match too.
     */
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        } else {
            final ScriptValue other = (ScriptValue) obj;
            if ((other.flags != this.flags) || (other.intValue != this.intValue) ||
                    (!equalObjects(other.objectValue, this.objectValue)) || (!equalObjects(other.next, this.next))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Combines the same four fields that equals compares, so equal values hash alike.
     */
    public final int hashCode() {
        int result = 465 + this.flags;
        result = result * 31 + this.intValue;
        result = result * 31 + (this.objectValue == null ? 0 : this.objectValue.hashCode());
        result = result * 31 + (this.next == null ? 0 : this.next.hashCode());
        return result;
    }

    /**
     * Null-safe equality: two nulls match, and otherwise the first object's equals decides.
     */
    private static boolean equalObjects(final Object a,final Object b) {
        if (a == null) {
            if (b == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return a.equals(b);
        }
    }

    public final static ScriptValue getFalse() {
        return ScriptValue.FALSE_VALUE;
    }

    public final static ScriptValue getTrue() {
        return ScriptValue.TRUE_VALUE;
    }

    public final static ScriptValue getUndefined() {
        return ScriptValue.UNDEFINED_VALUE;
    }

    /**
     * Codes 3 and 10 both report "number". A widget reports its own name, and codes 0, 5 and 11
     * fall through to "undefined".
     */
    public final String getTypeName() {
        switch (this.getType()) {
            case 3:
            case 10:
                return "number";
            case 9:
                return "byteArray";
            case 4:
                return "boolean";
            case 2:
                return "string";
            case 7:
                return "array";
            case 6:
                return "function";
            case 8:
                // Casts the payload to Widget, so a type-8 value with a null payload throws a
                // NullPointerException here.
                return ((Widget) objectValue).getName();
            default:
                return "undefined";
        }
    }

    /**
     * Writes flags directly, replacing the type 3 set by the int constructor with 11 and leaving
     * the constant bit clear, without any mutability check.
     */
    public static ScriptValue fromInt(final int val) {
        final ScriptValue result = new ScriptValue(val);
        result.flags = 11;
        return result;
    }

    /**
     * The exception is thrown and caught at once only so that its stack trace shows the creation
     * site when debug is on.
     */
    public ScriptValue() {
        instanceCount++;
        if (ScriptValue.debug) {
            try {
                throw new RuntimeException("Created VarStore");
            } catch (final Exception err) {
                err.printStackTrace();
            }
        }

        objectValue = null;
        flags = 0;
    }

    /**
     * assign copies the type, payload reference and int but not next. Since this() starts with
     * flags 0 and assign keeps the receiver's constant bit, a copy of TRUE_VALUE is a mutable
     * boolean. An array copy shares the same ValueTable.
     */
    public ScriptValue(final ScriptValue other) {

        this();
        assign(other);
    }

    /**
     * Sets flags directly to type 8 without calling setObject, so no mutability check is needed on
     * the new instance.
     */
    public ScriptValue(final Widget node) {

        this();
        objectValue = node;
        flags = 8;
    }

    public ScriptValue(final ScriptFunction script) {

        this();
        objectValue = script;
        flags = 6;
    }

    /**
     * A null string gives a type-0 (null) value rather than an empty string.
     */
    public ScriptValue(final String str) {
        this();
        setString(str);
    }

    public ScriptValue(final int val) {

        this();
        setInt(val);
    }

    /**
     * Creates a type-7 value backed by a new ValueTable sized by the argument.
     */
    public static ScriptValue newArray(final int size) {
        final ScriptValue result = new ScriptValue();
        result.objectValue = new ValueTable(size);
        result.setType((byte) 7);
        return result;

    }

    public static ScriptValue arrayOf(final ScriptValue[] values) {
        final ScriptValue result = new ScriptValue();
        result.objectValue = new ValueTable(values);
        result.setType((byte) 7);
        return result;

    }

    /**
     * Only arrays accept elements. Any other type raises ErrorException with code 3.
     */
    public final void setElement(final ScriptValue key,
                                 final ScriptValue value) {
        if (getType() == 7) {
            ((ValueTable) objectValue).put(key, value);
        } else {
            throw new ErrorException(new ErrorInfo(
                    "Error: variable is not an array", "", 3));
        }
    }

    /**
     * A key with no entry yields the shared undefined singleton rather than null, so callers can
     * use the result without a null check.
     */
    public final ScriptValue getElement(final ScriptValue key) {
        if (getType() == 7) {
            final ScriptValue result = ((ValueTable) objectValue).get(key);
            if (result != null) {
                return result;
            } else {
                return getUndefined();
            }
        } else {
            throw new ErrorException(new ErrorInfo(
                    "Error: variable is not an array", "", 3));
        }
    }

    public final void setString(final String str) {

        // Throws on constant values such as the shared TRUE_VALUE, and the same check guards every
        // other setter.
        this.checkMutable();

        if (str == null) {
            objectValue = null;
            setType((byte) 0);
        } else {
            objectValue = str;
            setType((byte) 2);

        }
    }

    private void checkMutable() {
        if (this.isConstant()) {
            throw new RuntimeException("Attempt to alter value of constant");
        }
    }

    /**
     * The object payload is cleared so that a former string or widget reference does not linger
     * behind an int.
     */
    public final void setInt(final int val) {

        this.checkMutable();

        intValue = val;
        objectValue = null;
        setType((byte) 3);
    }

    public final void setBoolean(final boolean val) {

        this.checkMutable();

        // True is stored as -1. toIntImpl still converts any nonzero boolean to 1.
        intValue = val ? -1 : 0;
        objectValue = null;
        setType((byte) 4);
    }

    public final void setObject(final Widget node) {

        this.checkMutable();

        // intValue is left as it was, because widget values never read it.
        setType((byte) 8);
        objectValue = node;
    }

    /**
     * Copies type, payload and int from v while keeping this value's constant bit and next. A null
     * argument gives type 0 but leaves intValue untouched, unlike setNull.
     */
    public final void assign(final ScriptValue v) {

        this.checkMutable();

        if (v != null) {
            setType(v.getType());
            objectValue = v.objectValue;
            intValue = v.intValue;
        } else {
            setType((byte) 0);
            objectValue = null;
        }

    }

    /**
     * Types 3 and 11 print as decimal numbers, and booleans print as "true" or "false" by
     * zero-ness. Strings, widgets and functions use their payload's toString. A type-0 value has a
     * null payload, so it returns Java null rather than the text "null".
     */
    public final String toString() {

        switch (getType()) {
            case 3:
            case 11:
                return String.valueOf(intValue);
            case 9:
                return "(ByteArray)";
            case 4:
                if (intValue == 0) {
                    return "false";
                } else {
                    return "true";
                }
            case 10:
                return "NaN";
            case 7:
                return "(Array)";
        }

        if (objectValue != null) {
            return objectValue.toString();
        }

        return null;
    }

    public final int toInt() {
        return toIntImpl(false);
    }

    public final int toIntStrict() {
        return toIntImpl(true);
    }

    /**
     * Booleans become 0 or 1, ints return as stored, and strings and widgets parse their text. For
     * example, "42" gives 42, while "4x" gives 0, or throws in strict mode. NaN gives 0 unless
     * strict. Null, function, array, byte array and type 11 all give 0 in both modes.
     */
    private int toIntImpl(final boolean strict) {
        switch (getType()) {
            case 4:
                if (intValue == 0) {
                    return 0;
                } else {
                    return 1;
                }
            case 3:
                return intValue;
            case 10:
                if (strict) {
                    throw new ConversionException(
                            "Cannot convert value to an int:" + this);
                }
                return 0;
            case 2:
            case 8:
                try {
                    return Integer.parseInt(objectValue.toString());
                } catch (final Exception err) {
                    if (strict) {
                        throw new ConversionException(
                                "Cannot convert value to an int:" + this);
                    }
                    // Leaving the switch reaches the final return, so an unparseable string counts
                    // as 0 in lenient mode.
                    break;
                }

        }
        return 0;
    }

    /**
     * Ints and booleans are true when nonzero, strings follow UiComponent.parseBoolean, and arrays
     * and widgets are always true. Every other type, including NaN and null, is false.
     */
    public final boolean toBoolean() {
        switch (getType()) {
            case 3:
            case 4:
                if (intValue != 0) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                return UiComponent.parseBoolean((String) objectValue);
            case 7:
            case 8:
                return true;
        }
        return false;
    }

    /**
     * Result is written into the receiver, so a constant receiver makes setInt or setString throw.
     * A null operand returns the receiver unchanged. Ints wrap on overflow, so 2147483647 + 1
     * gives -2147483648.
     */
    public final ScriptValue arithmetic(final ScriptValue op1, final byte opcode) {
        final ScriptValue returnVal = this;

        if (op1 == null) {
            return returnVal;
        }

        // Any string or widget operand switches to text mode. Opcode 18 concatenates both toString
        // results, so "a" + 3 gives "a3", and every other opcode, even an unknown one, turns the
        // receiver into NaN.
        if (getType() == 2 || op1.getType() == 2 || getType() == 8
                || op1.getType() == 8) {
            // only addition is defined on strings (concatenation)
            if (opcode == 18) {
                returnVal.setString(toString() + op1.toString());
            } else {
                returnVal.setType((byte) 10);
            }
        } else {
            try {
                // Strict conversion lets NaN propagate: NaN + 1 throws ConversionException here
                // and ends as NaN. Booleans count as 0 or 1, so true + 1 gives 2, and a null
                // operand counts as 0.
                final int a = toIntStrict();
                final int b = op1.toIntStrict();
                switch (opcode) {
                    case 18:
                        returnVal.setInt(a + b);
                        break;
                    case 19:
                        returnVal.setInt(a - b);
                        break;
                    case 20:
                        returnVal.setInt(a * b);
                        break;
                    case 21:
                        // Integer division truncates toward zero (7 / 2 gives 3); a zero divisor
                        // gives NaN, as for modulo.
                        returnVal.setInt(a / b);
                        break;
                    case 22:
                        returnVal.setInt(a % b);
                        break;
                    default:
                        throw new ErrorException(new ErrorInfo(
                                "Unsupported arith bytecode" + opcode, "", 3));
                }
            } catch (final ConversionException err) {
                returnVal.setType((byte) 10);
            } catch (final ArithmeticException err) {
                returnVal.setType((byte) 10);
            }
        }
        return returnVal;
    }

    /**
     * Result is written into the receiver. Lenient conversion means NaN and unparseable strings
     * count as 0, and a numeric string works: "12" & 10 gives 8 (binary 1100 & 1010). Shift
     * distances use only the low five bits, so 1 << 33 gives 2.
     */
    public final ScriptValue bitwise(final ScriptValue op1,final byte opcode) {
        final ScriptValue returnVal = this;

        if (op1 == null) {
            return returnVal;
        }
        final int a = toInt();
        final int b = op1.toInt();
        switch (opcode) {
            case 26:
                returnVal.setInt(a & b);
                break;
            case 27:
                returnVal.setInt(a | b);
                break;
            case 28:
                returnVal.setInt(a ^ b);
                break;
            case 30:
                returnVal.setInt(a << b);
                break;
            case 31:
                returnVal.setInt(a >> b);
                break;
            case 32:
                returnVal.setInt(a >>> b);
                break;
            default:
                throw new ErrorException(new ErrorInfo(
                        "Unsupported bitwise bytecode " + opcode, "", 3));
        }
        return returnVal;
    }

    /**
     * Returns the shared constant TRUE or FALSE instance, so callers must not mutate the result.
     * NaN on either side gives false for all four comparisons, and a null op1 throws
     * NullPointerException on the first line.
     */
    public final ScriptValue compare(final ScriptValue op1,final byte comparison) {

        if (getType() == 10 || op1.getType() == 10) {
            return ScriptValue.getFalse();
        }

        try {
            switch (comparison) {
                case 15: // greater than
                    if (op1.lessThan(this)) {
                        return ScriptValue.getTrue();
                    }
                    return ScriptValue.getFalse();
                case 14: // less than
                    if (lessThan(op1)) {
                        return ScriptValue.getTrue();
                    }
                    return ScriptValue.getFalse();
                // Less-or-equal is computed as "op1 is not less than this". For 3 <= 3,
                // op1.lessThan(this) is false, so the result is true.
                case 16: // less than or equal
                    if (op1.lessThan(this)) {
                        return ScriptValue.getFalse();
                    }
                    return ScriptValue.getTrue();
                case 17: // greater than or equal
                    if (lessThan(op1)) {
                        return ScriptValue.getFalse();
                    }
                    return ScriptValue.getTrue();
            }
        } catch (final ConversionException err) {
            return ScriptValue.getFalse();
        }
        // Reached only for an opcode outside 14 to 17.
        throw new ErrorException(new ErrorInfo(
                "Unknown Comparison bytecode! " + comparison, "", 3));
    }

    /**
     * When both sides are strings or widgets, their text is compared. If this starts with the
     * argument, including equal text, the result is false. If the argument starts with this, the
     * result is true, so "ab" < "abc". Otherwise the first differing UTF-16 unit decides, which
     * puts "B" (66) before "a" (97). Mixed types compare strict ints, so "10" vs 9 gives false.
     */
    private boolean lessThan(final ScriptValue val) {
        if ((getType() == 2 || getType() == 8)
                && (val.getType() == 2 || val.getType() == 8)) {
            final String thisObj = objectValue.toString();
            final String argObj = val.objectValue.toString();

            if (thisObj.startsWith(argObj)) {
                return false;
            }

            if (argObj.startsWith(thisObj)) {
                return true;
            }

            int length = thisObj.length();
            if (argObj.length() < length) {
                length = argObj.length();
            }

            char a;
            char b;
            for (int i = 0; i < length; i++) {
                a = thisObj.charAt(i);
                b = argObj.charAt(i);
                if (a != b) {
                    if (a < b) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } else if (toIntStrict() < val.toIntStrict()) {
            return true;
        }
        return false;
    }

    /**
     * The equals flag selects between == (true) and != (false) results. Widgets are treated as
     * strings, so they compare by their text.
     */
    public final boolean isEqual(final ScriptValue op1, final boolean equals) {
        byte type1 = getType();

        byte type2 = op1.getType();

        if (type1 == 8) {
            type1 = 2;
        }

        if (type2 == 8) {
            type2 = 2;
        }

        // NaN never equals anything
        if ((type1 == 10) || (type2 == 10)) {
            if (equals) {
                return false;
            } else {
                return true;
            }
        }

        // If the two values are of the same type, you can compare
        // them in the normal way. Else compare them in a laxer
        // fashion
        if (type1 == type2) {
            // Two null values are the same
            if ((type1 == 0)) {
                if (equals) {
                    return true;
                } else {
                    return false;
                }
            } else if (type1 == 3) {
                if (intValue == op1.intValue) {
                    if (equals) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (!equals) {
                    return true;
                } else {
                    return false;
                }
            } else if (type1 == 4) {
                // Booleans match by zero-ness, so stored values -1 and 1 both count as true.
                if ((intValue == 0 && op1.intValue == 0)
                        || (intValue != 0 && op1.intValue != 0)) {
                    if (equals) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (!equals) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Every other same-type pair, such as strings, widgets or arrays, compares the
                // toString text of its payloads.
                if (objectValue.toString().equals(op1.objectValue.toString())) {
                    if (equals) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (!equals) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (((type1 == 3) || (type1 == 4))
                && ((type2 == 2) || (type2 == 4))) {
            try {
                final int one = toIntStrict();
                final int two = op1.toIntStrict();
                if (one == two) {
                    if (equals) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (!equals) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (final ConversionException err) {
                if (!equals) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (((type2 == 3) || (type2 == 4))
                && ((type1 == 2) || (type1 == 4))) {
            try {
                final int one = toIntStrict();
                final int two = op1.toIntStrict();
                if (one == two) {
                    if (equals) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (!equals) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (final ConversionException err) {
                if (!equals) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Values of other differing types are never equal
        else if (!equals) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on the receiver's type and usually overwrites the receiver with the result before
     * returning it. String method names are matched case-insensitively, while widget and node-list
     * names must match exactly, such as "getElementsByTagName" or lowercase "addcontents".
     * Unsupported names are reported through parent.handleError and yield undefined.
     */
    public final ScriptValue callMethod(final String method,
                                        final ScriptValue[] args,
                                        final AppController parent) {

        // A null argument array short-circuits before any type check, even for methods that take
        // no arguments.
        if (args == null) {
            return getUndefined();
        }

        if (getType() == 2) {
            final String value = objectValue.toString();
            if ("length".equals(method.toLowerCase())) {
                setInt(value.length());
                return this;
            } else if ("substr".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 1, 2, "string", "substr");
                try {
                    if (args.length > 1) {
                        // A length that runs past the end is clipped to the remaining characters,
                        // and the argument value is overwritten. For "hello", substr(1, 5) clips
                        // the length to 4 and gives "ello".
                        if (args[0].toInt() + args[1].toInt() > value.length()) {
                            // Start positions outside the string make substring throw before
                            // setString runs, so the receiver keeps its text and the call yields
                            // undefined.
                            args[1].setInt(value.length() - args[0].toInt());
                        }
                        setString(value.substring(args[0].toInt(), args[0]
                                .toInt()
                                + args[1].toInt()));
                    } else {
                        setString(value.substring(args[0].toInt()));
                    }
                    return this;
                } catch (final IndexOutOfBoundsException err) {
                    return getUndefined();
                }
            } else if ("indexof".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 1, 2, "string", "indexof");
                if (args.length > 1) {
                    // Returns -1 when the text is absent, searching from the optional start index.
                    setInt(value.indexOf(args[0].toString(), args[1].toInt()));
                } else {
                    setInt(value.indexOf(args[0].toString()));
                }
                return this;
            } else if ("charat".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 1, 1, "string", "charat");
                final int index = args[0].toInt();
                try {
                    // An index outside the string gives an empty string instead of an error.
                    setString(value.substring(index, index + 1));
                } catch (final IndexOutOfBoundsException err) {
                    setString("");
                }
                return this;
            } else if ("tolowercase".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 0, 0, "string", "tolowercase");
                setString(value.toLowerCase());
                return this;
            } else if ("touppercase".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 0, 0, "string", "touppercase");
                setString(value.toUpperCase());
                return this;
            } else if ("split".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 1, 1, "string", "split");
                int index;
                final Vector results = new Vector();
                String remaining = toString();
                // The separator is matched literally with indexOf, not as a pattern. "a,b,,c"
                // split on "," gives "a", "b", "", "c", and a trailing separator leaves a trailing
                // empty piece, so "a," gives "a" and "".
                final String sep = args[0].toString();

                // An empty separator splits between characters: it is looked for from index 1, and
                // the last character is left for the final piece.
                while ((index = remaining.indexOf(sep, sep.length() == 0 ? 1 : 0)) > -1
                        && index < remaining.length()) {
                    results.addElement(remaining.substring(0, index));
                    // skip the whole separator
                    remaining = remaining.substring(index + sep.length(), remaining
                            .length());
                }
                results.addElement(remaining.substring(0, remaining.length()));
                // The receiver serves as the holder passed to setElement for each piece, and the
                // key value i is reused and then released. assign finally replaces the receiver
                // with the array's ValueTable reference.
                final ScriptValue resultVar = ScriptValue
                        .newArray(results.size());
                final ScriptValue i = new ScriptValue();
                for (int idx = 0; idx < results.size(); idx++) {
                    setString((String) results.elementAt(idx));
                    i.setInt(idx);
                    resultVar.setElement(i, this);
                }
                i.release();
                assign(resultVar);
                return this;
            } else {
                parent.handleError(new ErrorInfo(
                        "Error: Unsupported string method: " + method,
                        objectValue + "." + method, 3));
            }
        }
        // array methods
        else if (getType() == 7) {
            // Only "length" and "filter" exist for arrays. filter passes the whole argument array
            // to ValueTable.select and assigns its result.
            final ValueTable target = (ValueTable) objectValue;
            if ("length".equals(method.toLowerCase())) {
                setInt(getArrayLength());
                return this;
            } else if ("filter".equals(method.toLowerCase())) {
                AppController.checkArgs(args, 1, 1, "array", "filter");
                assign(target.select(args));
                return this;
            } else {
                parent.handleError(new ErrorInfo(
                        "Error: Unsupported array method: " + method,
                        objectValue + "." + method, 3));
            }
        }
        // Widget methods
        else if (getType() == 8) {
            final Widget node = (Widget) objectValue;
            // Node-list methods are tried first, and names they don't match fall through to the
            // generic widget methods below.
            if (node instanceof NodeList) {
                final NodeList list = (NodeList) node;
                if ("item".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "item");
                    Widget ref;
                    // Only a type-3 argument counts as a position. Anything else, including the
                    // numeric string "2", is looked up as a name.
                    if (args[0].getType() == 3) {
                        ref = list.itemAt(args[0].toInt());
                    } else {
                        ref = list.itemByName(args[0].toString());
                    }
                    if (ref == null) {
                        // A missing item turns the receiver into null rather than undefined.
                        setNull();
                    } else {
                        setObject(ref);
                    }
                    return this;
                } else if ("size".equals(method)) {
                    setInt(list.size());
                    return this;
                } else if ("add".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "add");
                    // When the receiver holds a Channel, the call is skipped. Add, insert, clear
                    // and addcontents return Java null, not a script value.
                    if (objectValue instanceof Channel) {
                        return null;
                    }
                    // The argument must hold a Widget, or the cast throws ClassCastException.
                    list.addNode((Widget) args[0].objectValue);
                    return null;
                } else if ("addString".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "addString");
                    if (objectValue instanceof Channel) {
                        return null;
                    }
                    list.addNode(new TextNode(args[0].toString(), parent));
                    return null;
                } else if ("insert".equals(method)) {
                    AppController.checkArgs(args, 2, 2, "Object", "insert");
                    if (objectValue instanceof Channel) {
                        return null;
                    }
                    list.insertNode(args[0].toInt(), (Widget) args[1].objectValue);
                    return null;
                } else if ("insertString".equals(method)) {
                    AppController.checkArgs(args, 2, 2, "Object", "insertString");

                    if (objectValue instanceof Channel) {
                        return null;
                    }
                    list.insertNode(args[0].toInt(), new TextNode(args[1].toString(),
                            parent));
                    return null;
                } else if ("remove".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "remove");
                    Widget ref;
                    if (args[0].getType() == 3) {
                        ref = list.removeAt(args[0].toInt());
                    } else {
                        ref = list.removeByName(args[0].toString());
                    }

                    if (ref == null) {
                        setNull();
                    } else {
                        setObject(ref);
                    }
                    return this;
                } else if ("clear".equals(method)) {
                    list.clear();
                    return null;
                } else if ("addcontents".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "addcontents");
                    if (objectValue instanceof Channel) {
                        return null;
                    }
                    list.addContents((NodeList) args[0].objectValue);
                    return null;
                } else if ("getElementsByTagName".equals(method)) {
                    AppController.checkArgs(args, 1, 1, "Object", "find");
                    assign(NodeCollection.selectByName(list, args[0].toString()));
                    return this;
                } else if ("find".equals(method)) {
                    AppController.checkArgs(args, 1, 2, "Object", "find");
                    boolean shallow = false;
                    if (args.length > 1) {
                        shallow = args[1].toBoolean();
                    }
                    // shallow is false unless a second argument is given. Matches are copied into
                    // a new array through the receiver, as in split.
                    final Widget[] result = list.findAll(args[0].toString(), shallow);
                    final ScriptValue resultVar = ScriptValue.newArray(result.length);
                    final ScriptValue i = new ScriptValue();
                    for (int idx = 0; idx < result.length; idx++) {
                        setObject(result[idx]);
                        i.setInt(idx);
                        resultVar.setElement(i, this);
                    }
                    i.release();
                    assign(resultVar);
                    return this;
                }
            }
            // actually, all widgets can support getXML
            if ("getxml".equals(method)) {
                assign(NodeCollection.toXml((Widget)objectValue));
                return this;
            } else if ("moveto".equals(method)) {
                AppController.checkArgs(args, 1, 1, "Object", "moveto");
                final Widget thisObj = (Widget) objectValue;
                // A widget with no document, or with index -1, is left where it is. The call
                // returns undefined in every case.
                final NodeList doc = thisObj.getDocument();
                if (doc != null) {
                    final int index = thisObj.getIndex();
                    if (index > -1) {
                        doc.moveNode(index, args[0].toInt());
                    }
                }
                return getUndefined();
            }
            // Any other name becomes a Statement executed by the widget itself. Its value field is
            // the result, which the widget may leave null.
            final Statement stmt = new Statement("Object", method, args, this);
            if (node == null) {
                return getUndefined();
            }

            node.execute(stmt);
            return stmt.value;
        }

        else if (getType() == 0) {
            parent.handleError(new ErrorInfo(
                    "Error: Cannot call a method on null variable", objectValue
                            + "." + method, 3));
            return getUndefined();
        } else {
            parent.handleError(new ErrorInfo(
                    "Error: Cannot call a method on this variable",
                    objectValue + "." + method, 3));
        }
        return getUndefined();
    }

    /**
     * Widgets, arrays, functions and byte arrays return their payload. Every other type goes
     * through toString, so 5 becomes "5", NaN becomes "NaN" and a null value becomes Java null.
     */
    public final Object toJavaObject() {
        switch (getType()) {
            case 8:
            case 7:
            case 6:
            case 9:
                return objectValue;
        }
        return toString();
    }

    /**
     * For widgets, "parent" swaps the payload to the widget's document, which is itself a widget,
     * and "index" turns the receiver into an int. Other names let the widget fill this value and
     * report whether it knew the property. Arrays and byte arrays support only "length", and a
     * null byte array reports 0.
     */
    public final ScriptValue getProperty(final String prop) {
        final byte type = getType();

        if (type == 8 && (objectValue != null)) {
            if ("parent".equals(prop)) {
                final NodeList doc = ((Widget) objectValue).getDocument();
                if (doc == null) {
                    return getUndefined();
                }

                // Writing objectValue directly keeps type 8, which still fits because NodeList
                // extends Widget.
                objectValue = doc;
            } else if ("index".equals(prop)) {
                setInt(((Widget) objectValue).getIndex());
            } else if (!((Widget) objectValue).getProperty(prop, this)) {
                return getUndefined();
            }
        } else if (type == 7 && "length".equals(prop)) {
            setInt(getArrayLength());
        } else if (type == 9 && "length".equals(prop)) {
            if (objectValue != null) {
                setInt(((byte[]) objectValue).length);
            } else {
                setInt(0);
            }
        } else {
            return getUndefined();
        }
        return this;
    }

    public final int getArrayLength() {
        if (getType() == 7) {
            // Reads the ValueTable's size field directly, and every non-array gives 0.
            return ((ValueTable) objectValue).size;
        }
        return 0;
    }

    /**
     * Returns only the shared constants, so the result must not be mutated. Text accepted by
     * parseBoolean gives true, and "false" or "0" in any case gives false. Everything else,
     * including null, gives undefined.
     */
    public static ScriptValue fromString(final String val) {
        ScriptValue result = ScriptValue.getUndefined();
        if (val != null) {
            if (UiComponent.parseBoolean(val)) {
                result = ScriptValue.getTrue();
            } else if (val.toLowerCase().equals("false")
                    || val.toLowerCase().equals("0")) {
                result = ScriptValue.getFalse();
            }
        }
        return result;
    }

    public final String toPaddedHex() {
        // Lenient int conversion, lowercase hex, left-padded with zeros to at least six digits.
        // 255 gives "0000ff", while -1 gives the full "ffffffff" without truncation.
        String result = Integer.toHexString(toInt());
        for (int i = result.length(); i < 6; i++) {
            result = "0" + result;
        }
        return result;
    }

    public final void decrement() {
        // Only type 3 counts down, wrapping at the int limit. Every other type, including type 11,
        // booleans and numeric strings, becomes NaN.
        if (getType() == 3) {
            intValue--;
        } else {
            setType((byte) 10);
        }
    }

    public final void increment() {
        // Only type 3 counts up, so 2147483647 wraps to -2147483648. Every other type becomes NaN.
        if (getType() == 3) {
            intValue++;
        } else {
            setType((byte) 10);
        }
    }

    /**
     * The low six bits of the leading byte pick the form. Codes 5 and 6 both read text and become
     * type 5. Booleans return the shared constants. An unknown code yields an empty null value
     * without reading more. stringTable and dictionaries are only passed down the chain.
     */
    public static ScriptValue readValue(final DataInputStream in,
                                        final ArgList stringTable, final ArgList dictionaries) throws IOException {
        ScriptValue v = null;
        final byte b = in.readByte();
        switch (b & 0x3f) {
            case 2:
                v = new ScriptValue(in.readUTF());
                break;
            case 5:
                v = new ScriptValue(in.readUTF());
                v.setType((byte) 5);
                break;
            case 6:
                v = new ScriptValue(in.readUTF());
                v.setType((byte) 5);
                break;
            case 4:
                if (in.readInt() != 0) {
                    v = ScriptValue.getTrue();
                } else {
                    v = ScriptValue.getFalse();
                }
                break;
            case 3:
                v = new ScriptValue(in.readInt());
                break;
            case 11:
                v = new ScriptValue(in.readInt());
                v.setType((byte) 11);
                break;
            default:
                v = new ScriptValue();
        }

        if ((b & 0x40) != 0) {
            // The next byte defines the next value in this chain.
            v.next = readValue(in, stringTable, dictionaries);
        }

        return v;
    }

    /**
     * Clears this value and decrements the instance count.
     * Must not be called on a constant value (e.g. ScriptValue.TRUE_VALUE).
     */
    public final void release() {
        // Zeroing flags also clears the constant bit and leaves type 0.
        flags = 0;
        intValue = 0;
        objectValue = null;
        next = null;
        ScriptValue.instanceCount--;
    }

    /**
     * Unlike assign(null), this also zeroes intValue and drops the next chain.
     */
    public final void setNull() {
        checkMutable();
        setType((byte) 0);
        intValue = 0;
        objectValue = null;
        next = null;
    }

    /** Thrown by strict int conversion when a value has no int form. */
    private static final class ConversionException extends RuntimeException {
        ConversionException(final String message) {
            super(message);
        }
    }

}
