package unnamed;

import java.util.Vector;

/**
 * Class to represent an arbitrary XML-style node
 *
 */
public final class ParsedNode {

    public String name = null;
    public String value = null;
    public Vector children = null;

    public ParsedNode() {
        children = new Vector();
    }
    
    /**
     * Add a child to this node
     * @param component child to add
     */
    public final void addChild(MmsPart component) {
        children.addElement(component);
    }
}
