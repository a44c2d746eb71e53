/*
 * One token of a wildcard pattern as built by StringEscapes: a star (STAR), a question mark
 * (UNKNOWN) or a run of text (LITERAL), with text only in literal tokens.
 */
package unnamed;

public final class PatternElement {
    
    public int kind;
    public String literal;
    
    public PatternElement(String literal) {
        this.kind = PatternElement.LITERAL;
        this.literal = literal;
    }
    
    public PatternElement(int type) {
        kind = type;
        literal = null;
    }
    
    public final String toString() {
        return new StringBuffer("PatternElement{")
            .append(kind)
            .append(", ")
            .append(literal)
            .append("}")
            .toString();
    }
    
    public final static int STAR = 0;
    public final static int UNKNOWN = 1;
    public final static int LITERAL = 2;
    
}
