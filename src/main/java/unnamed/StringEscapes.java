/*
 * Converts strings between plain text and XML entity, URL percent and Java backslash escapes,
 * matches text against star and question-mark wildcard patterns, and splits on a plain-text
 * separator. Public static methods forward to one instance made at class load, whose constructor
 * builds the tables the XML methods share: an entity name per special character and, per name
 * length, the characters whose name has that length. Malformed XML entities and unknown Java
 * escapes raise ErrorException. Wildcards are first parsed into PatternElement tokens, which a
 * recursive matcher walks.
 */
package unnamed;

import java.util.Vector;

/**
 * Handles various string escape conversions.
 *
 */
public final class StringEscapes {
    
    /**
     * Created when the class loads; every static method except decodeUrl and split works through
     * it.
     */
    public static StringEscapes instance = new StringEscapes();
    
    /**
     * Indexed directly by character code, so it covers only codes below 63; the five XML special
     * characters all fall in that range.
     */
    public String[] xmlEntityNames;
    public String xmlSpecialChars;
    /**
     * Slot i lists the special characters whose entity name has i+1 letters, so
     * unescapeXmlEntities compares only names of the right length.
     */
    private String[] xmlEntityTable;
    /**
     * javaEscapeChars and javaEscapeCodes are parallel: the character at an index in the first is
     * written as a backslash plus the code at the same index in the second, e.g. a newline as
     * backslash n.
     */
    public String javaEscapeChars = "\\\n\r\t\f\b'\"";
    public String javaEscapeCodes = "\\nrtfb'\"";
    private String urlSafeChars;
    
    private StringEscapes() {
        initTables();
    }
    
    private void initTables() {
        // XML entity names
        xmlEntityNames = new String[63];
        xmlEntityNames['"'] = "quot"; 
        xmlEntityNames['&'] = "amp";
        xmlEntityNames['<'] = "lt";
        xmlEntityNames['>'] = "gt";
        xmlEntityNames['\''] = "apos";
        char[] specialChars = new char[] { '"', '&', '\'', '<', '>' };
        xmlSpecialChars = String.valueOf(specialChars);
        xmlEntityTable = new String[6];
        // After the loop slot 1 holds the less-than and greater-than signs, slot 2 the ampersand,
        // slot 3 the double and single quote, and the others stay empty.
        for (int i=0; i<6; i++) {
            xmlEntityTable[i] = "";
            for (int s=0; s<specialChars.length; s++) {
                char c = specialChars[s];
                String entity = xmlEntityNames[c]; 
                if (entity.length() == i+1) {
                    StringBuffer buffer = new StringBuffer();
                    xmlEntityTable[i] = buffer.append(xmlEntityTable[i]).append(c).toString();
                }
            }
        }
        // URL safe strings (not percent-encoded)
        urlSafeChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$-_.+!*\'(),";
    }
    
    /**
     * Replaces each entity running from an ampersand to the next semicolon and copies the text
     * between entities unchanged; every ampersand must begin a valid entity, otherwise an
     * ErrorException is thrown.
     */
    private String unescapeXmlEntities(String input) {
        int pos = 0;
        int amp = 0;
        StringBuffer buffer = new StringBuffer();
        // locate '&'
        while ((amp=input.indexOf('&', pos)) > -1) {
            // no ';' found, this is malformed, fail
            int eref = input.indexOf(';', amp);
            if (eref == -1) {
                throw new ErrorException(new ErrorInfo("Invalid XML entity", "", 3));
            }
            // Length of the entity name, which selects the slot in xmlEntityTable. For example,
            // "&lt;" gives 2 and slot 1.
            int nameLength = eref-amp-1;
            String entityName = input.substring(amp+1, eref);
            if (entityName.charAt(0) == '#' && entityName.length() > 1) {
                // numeric character entity
                try {
                    int radix = 10;
                    String number;
                    // Only a lowercase 'x' marks hexadecimal. "&#x41;" and "&#65;" both give 'A'.
                    if (entityName.charAt(1) == 'x') {
                        radix = 16;
                        number = entityName.substring(2);
                    }
                    else {
                        number = entityName.substring(1);
                    }
                    // Failing parses, such as &#xZZ; or &#X41; with an uppercase X, are reported
                    // as an ErrorException naming the entity.
                    int charCode = Integer.parseInt(number, radix);
                    buffer.append(input.substring(pos, amp));
                    buffer.append((char)charCode);
                    pos = eref+1;
                }
                catch (NumberFormatException x) {
                    throw new ErrorException(
                        new ErrorInfo("Invalid numeric XML entity:" + entityName, "", 3)
                    );
                }
            }
            else if (nameLength > 6) { // the entity table covers names of up to 6 chars
                throw new ErrorException(new ErrorInfo("Unknown XML entity", "", 3));
            }
            else { // literal entity 
                boolean found = false;
                // Only characters with a name of this length are compared, e.g. a two-letter name
                // is checked against lt and gt alone.
                int literals = xmlEntityTable[nameLength-1].length();
                for (int i=0; i<literals; i++) {
                    String surrogate = xmlEntityNames[xmlEntityTable[nameLength-1].charAt(i)];
                    if (surrogate.equals(entityName)) {
                        buffer.append(input.substring(pos, amp));
                        buffer.append(xmlEntityTable[nameLength-1].charAt(i));
                        pos = eref+1;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new ErrorException(new ErrorInfo("Unknown XML entity", "", 3));
                }
            }
        }
        // append the remaining characters
        buffer.append(input.substring(pos));
        return buffer.toString();
    }
    
    /**
     * Writes each XML special character as its named entity and anything outside printable ASCII
     * as a decimal reference; escapeXml passes utf8 as false.
     */
    private String escapeXmlChars(String input, boolean utf8) {
        StringBuffer buffer = new StringBuffer();
        int strLen = input.length();
        for (int i=0; i<strLen; i++) {
            char charAt = input.charAt(i);
            // check special characters
            if (xmlSpecialChars.indexOf(charAt) > -1) {
                // process special character, process charAt > 127 condition
                // only if utf8 was passed as true
                if (!utf8 || charAt <= 127) {
                   buffer.append('&');
                   buffer.append(xmlEntityNames[charAt]);
                   buffer.append(';');
                }
                else {
                   buffer.append(charAt);
                }
            }
            // check printable ASCII range
            else if (charAt > '\u001F' && charAt <= '\u007F') {
                // Codes 32 to 127 are copied unchanged.
                buffer.append(charAt);
            }
            // non-printable characters
            else { 
                // Characters outside the printable ASCII range become decimal references. For
                // example, é (233) becomes "&#233;".
                buffer.append('&');
                buffer.append('#');
                buffer.append((int)charAt);
                buffer.append(';');
            }
        }
        return buffer.toString();
    }
    
    /**
     * Decodes percent escapes of exactly two hex digits and turns each plus into a space, handling
     * whichever comes first; a percent sign not followed by two hex digits makes the parse or the
     * substring throw.
     */
    private static String decodeUrlEscapes(String url) {
        int amp = -1;
        int plus = -1;
        int eref = 0;
        StringBuffer buffer = new StringBuffer();
        // look up both '%' and '+' on every pass
        while ((amp=url.indexOf('%', eref)) > -1 | (plus=url.indexOf('+', eref)) > -1) {
            // A missing plus is treated as infinitely far so it cannot win the comparison below.
            // For a+b%41 the plus comes first, then %41, giving a bA.
            if (plus == -1) {
                plus = Integer.MAX_VALUE;
            }
            if (amp < plus && amp != -1) {
                int charCode = Integer.parseInt(url.substring(amp+1, amp+3), 16);
                buffer.append(url.substring(eref, amp));
                buffer.append((char)charCode);
                eref = amp+3;
            }
            else {
                buffer.append(url.substring(eref, plus));
                buffer.append(' ');
                eref = plus+1;
            }
        }
        // append remaining characters
        buffer.append(url.substring(eref));
        return buffer.toString();
    }
    
    /**
     * Keeps letters, digits and the listed punctuation and writes every other character as a
     * percent sign plus lowercase hex from Integer.toHexString, padded to two digits below 16: a
     * space becomes %20, a tab %09, and a code of 256 or more gets three or four digits.
     */
    private String encodeUrlChars(String url) {
        StringBuffer buffer = new StringBuffer();
        int strLen = url.length();
        for (int i=0; i<strLen; i++) {
            char charAt = url.charAt(i);
            // append URL-safe characters directly, percent-encode
            // everything else
            if (urlSafeChars.indexOf(charAt) == -1) {
                buffer.append('%');
                if (charAt < 16) {
                    buffer.append('0');
                }
                buffer.append(Integer.toHexString(charAt));
            }
            // character A-Z,a-z,0-9,$-_.+!*'(),
            else {
                buffer.append(charAt);
            }
        }
        return buffer.toString();
    }
    
    /**
     * Writes known control and quote characters as two-character backslash escapes, copies codes
     * 32 to 127, and writes the rest as backslash, the letter u and four lowercase hex digits,
     * e.g. é as u00e9 after the backslash.
     */
    private String escapeJavaChars(String input) {
        StringBuffer buffer = new StringBuffer();
        int strLen = input.length();
        for (int i=0; i<strLen; i++) {
            char charAt = input.charAt(i);
            int eref = javaEscapeChars.indexOf(charAt);
            // is a known escape, process
            if (eref > -1) {
                buffer.append('\\');
                buffer.append(javaEscapeCodes.charAt(eref));
            }
            // check printable ASCII range
            else if (charAt > '\u001F' && charAt <= '\u007F') {
                buffer.append(charAt);
            }
            // non-printable characters
            else {
                int hexDigit;
                char[] digits = new char[4];
                // Fills the four digits from the last backwards, shifting out one nibble per pass;
                // a char has 16 bits, so four digits hold any value.
                for (int c=4; --c>=0; charAt>>>=4) {
                    hexDigit = charAt & 0xF;
                    digits[c] = "0123456789abcdef".charAt(hexDigit);
                }
                buffer.append('\\');
                buffer.append('u');
                buffer.append(digits);
            }
        }
        return buffer.toString();
    }
    
    /**
     * Reverses escapeJavaChars: each backslash must be followed by a known code letter, or by the
     * letter u and four hex digits, otherwise an ErrorException or a parse or index exception is
     * raised.
     */
    private String unescapeJavaChars(String input) {
        int backslash = 0;
        int pos = 0;
        StringBuffer buffer = new StringBuffer();
        // locate '\'
        while ((backslash=input.indexOf('\\', pos)) > -1) {
            char escapeCode = input.charAt(backslash+1); 
            int eref = javaEscapeCodes.indexOf(escapeCode);
            if (eref > -1) {
                buffer.append(input.substring(pos, backslash));
                buffer.append(javaEscapeChars.charAt(eref));
                pos = backslash+2;
            }
            else if (escapeCode == 'u') {
                // Java Unicode escape
                int charCode = Integer.parseInt(input.substring(backslash+2, backslash+6), 16);
                buffer.append(input.substring(pos, backslash));
                buffer.append((char)charCode);
                pos = backslash+6;
            }
            else { // no known escape code, fail
                throw new ErrorException(new ErrorInfo("Invalid escape code: \\" + escapeCode, "", 3));
            }
        }
        // append rest
        buffer.append(input.substring(pos));
        return buffer.toString();
    }
    
    /**
     * Parses the wildcard on every call and returns what matchElements gives from input position 0
     * and the first token.
     */
    private int matchWildcard(String input, String wildcard) {
        PatternElement[] elements = parsePattern(wildcard);
        return matchElements(input, 0, elements, 0);
    }
    
    /**
     * Returns the input position where the first literal matched, or -1. A pattern without
     * literals returns 0. After a literal or at the start, the next literal must follow
     * immediately. After '*', it may appear anywhere further on where the rest of the pattern
     * matches.
     */
    private static int matchElements(String input, int strPos, PatternElement[] tokens, int idx) {
        int pos;
        // assume strictly continuous search until star matching
        // wasn't required yet
        boolean strictWindow = true;
        PatternElement token;
        int firstFound = 0;
        boolean firstIsClear = true;
        while (idx < tokens.length) {
            if ((token = tokens[idx]).kind == PatternElement.STAR) {
                idx++;
                strictWindow = false;
            }
            else if (token.kind == PatternElement.UNKNOWN) {
                // A question mark advances the position by one character and accepts whatever
                // character is there.
                strPos++;
                idx++;
            }
            else {
                pos = input.indexOf(token.literal, strPos);
                // After '*', a later occurrence is taken when the rest does not match after this
                // one.
                while (!strictWindow && pos > -1
                        && matchElements(input, pos + token.literal.length(), tokens, idx + 1) < 0) {
                    pos = input.indexOf(token.literal, pos + 1);
                }
                // With no star before it the literal must start exactly at strPos.
                if (strictWindow) {
                    if (pos == strPos) {
                        if (firstIsClear) {
                            firstFound = pos;
                            firstIsClear = false;
                        }
                        strPos += token.literal.length();
                        idx++;
                    }
                    else {
                        return -1;
                    }
                }
                else if (pos > -1) {
                    if (firstIsClear) {
                        firstFound = pos;
                        firstIsClear = false;
                    }
                    strPos = pos+token.literal.length();
                    idx++;
                    // A star covers only the gap before the next literal, so matching turns strict
                    // again.
                    strictWindow = true;
                }
                else {
                    return -1;
                }
            }
        }
        // When the pattern does not end with a star, the whole input must be consumed. For *b on
        // abc, the recursive call after b at 1 fails here because c is left, so -1 results; *c on
        // abc returns 2.
        if (strictWindow && strPos != input.length()) {
            return -1;
        }
        else {
            return firstFound;
        }
    }
    
    /**
     * Splits the pattern at each star and question mark, giving each its own token and turning the
     * text between them into literal tokens; runs of wildcards make no empty literals, so a*?b
     * gives a, STAR, UNKNOWN, b, and an empty pattern gives no tokens.
     */
    private PatternElement[] parsePattern(String pattern) {
        Vector elements = new Vector();
        int ti = 0;
        int len = pattern.length();
        // literal tokens remain intact all other characters can be catched
        // this way as they should be escaped anyway
        for (int i=0; i<len; i++) {
            char token = pattern.charAt(i);
            if (token == '*') {
                if (ti < i) {
                    elements.addElement(
                        new PatternElement(pattern.substring(ti, i))
                    );
                }
                ti = i+1;
                elements.addElement(
                    new PatternElement(
                        PatternElement.STAR
                    )
                );
            }
            else if (token == '?') {
                if (ti < i) {
                    elements.addElement(
                        new PatternElement(pattern.substring(ti, i))
                    );
                }
                ti = i+1;
                elements.addElement(
                    new PatternElement(
                        PatternElement.UNKNOWN
                    )
                );
            }
        }
        if (ti<len) {
            elements.addElement(
                new PatternElement(pattern.substring(ti))
            );
        }
        int eCount = elements.size();
        PatternElement[] elementArray = new PatternElement[eCount];
        for (int i=0; i<eCount; i++) {
            elementArray[i] = (PatternElement)elements.elementAt(i);
        }
        return elementArray;
    }
    
    public static String unescapeXml(String str) {
        return StringEscapes.instance.unescapeXmlEntities(str);
    }
    
    public static String escapeXml(String str) {
        return StringEscapes.instance.escapeXmlChars(str, false);
    }
    
    public static String decodeUrl(String url) {
        return decodeUrlEscapes(url);
    }
    
    public static String encodeUrl(String url) {
        return StringEscapes.instance.encodeUrlChars(url);
    }
    
    public static String escapeJava(String str) {
        return StringEscapes.instance.escapeJavaChars(str);
    }
    
    public static String unescapeJava(String str) {
        return StringEscapes.instance.unescapeJavaChars(str);
    }
    
    public static int matches(String input, String wildcard) {
        return StringEscapes.instance.matchWildcard(input, wildcard);
    }
    
    /**
     * Splits at each occurrence of regex taken as plain text, not as a regular expression; the
     * piece after the last separator is always added, so adjacent or trailing separators yield
     * empty strings, e.g. a,,b, split on a comma gives a, an empty string, b and an empty string.
     */
    public static String[] split(String str, String regex) {
        Vector splits = new Vector();
        int len = regex.length();
        int ll = 0;
        int cpos = str.indexOf(regex);
        
        while (cpos > 0) {
            String tmp = str.substring(ll, cpos);
            splits.addElement(tmp);
            ll = cpos+len;
            cpos = str.indexOf(regex, ll);
        }
        splits.addElement(str.substring(ll, str.length()));
        String[] out = new String[splits.size()];
        splits.copyInto(out);
        return out;
    }
    
}
