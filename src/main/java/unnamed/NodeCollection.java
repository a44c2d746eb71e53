/*
 * Keeps an ordered list of child widgets plus a table keyed by each child's type, and sets or
 * clears each child's document link as it joins or leaves. addNode, insertNode and addContents
 * fill both structures, while removeAt and removeByName take entries out of both. Static helpers
 * write a widget tree as XML text and gather nodes by name, and findAll searches the tree depth
 * first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NodeCollection extends PropertyObject implements NodeList {
    
    public Vector children = new Vector();
    /**
     * Holds one node per type: a later node with the same type replaces the earlier entry. A node
     * whose type is null is kept only in children.
     */
    public Hashtable byName = new Hashtable();
    
    public NodeCollection(AppController controller) {
        super(controller);
    }
  
    final public void addNode(Widget node) {
        if (node != null) {
            children.addElement(node);
            node.setDocument(this);
            
            String type;
            if ((type = node.getType()) != null)
                byName.put(type, node);
        }
    }
    
    /**
     * An out-of-range index, including a negative one, gives null instead of an exception.
     */
    final public Widget itemAt(int index) {
        try {
            return (Widget)children.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }
    
    public Widget removeAt(int index) {
    	Widget node;
        try {
            String type;
            
            if ((node = itemAt(index)) == null)
                return null;
            
            type = node.getType();
            children.removeElementAt(index);
            node.setDocument(null);
            
            if (type != null)
                byName.remove(type);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
        
        return node;
    }
    
    final public int size() {
        return children.size();
    }
    
    /**
     * Exposes the child count as the script property length; every other name goes to the
     * superclass.
     */
    public boolean getProperty(String name, ScriptValue dest) {
        if ("length".equals(name)) {
            dest.setInt(size());
            return true;
        }
        return super.getProperty(name, dest);
    }
    
    public String getName() {
        return "Collection";
    }
    
    public void clear() {
        children.removeAllElements();
    }
    
    final public void insertNode(int index, Widget node) {
        if (node != null) {
            children.insertElementAt(node, index);
            node.setDocument(this);
            
            String type;
            if ((type = node.getType()) != null)
                byName.put(type, node);
        }
    }

    final public Widget itemByName(String type) {
        return (Widget)byName.get(type);
    }
    
    public Widget removeByName(String type) {
        Widget child;
        if ((child = (Widget)byName.get(type)) != null) {
            byName.remove(type);
            children.removeElement(child);
            child.setDocument(null);
        }
        return child;
    }
    
    /**
     * Adds each node of object in order; every added node gets this collection as its document.
     */
    final public void addContents(NodeList object) {
        int count = object.size();
        for (int i=0; i<count; i++)
            addNode(object.itemAt(i));
    }
    
    public static ScriptValue toXml(Widget node) {
        StringBuffer buffer = new StringBuffer();
        appendXml(node, buffer);
        
        return new ScriptValue(buffer.toString());
    }
    
    /**
     * The tag is the nodeName property, or "object" when that is absent. Every other property with
     * a non-null string becomes an attribute with XML-escaped text; a name ending in "color" whose
     * value has type code 3 is written as "#" plus padded hex. Text children are appended as raw
     * text and other children are written recursively. A node that is not a list, or has no
     * children, closes as "<tag .../>".
     */
    public static void appendXml(Widget node, StringBuffer buffer) {
        // One ScriptValue is reused for every property read and is released at the end.
        ScriptValue attribName = new ScriptValue();
        String type = "object";
        
        if (node.getProperty("nodeName", attribName))
        	type = attribName.toString();
        
        buffer.append('<');
        buffer.append(type);
        
        Enumeration propertyNames = node.getPropertyNames();
        while (propertyNames.hasMoreElements()) {
            String propName = (String)propertyNames.nextElement();
            if ("nodeName".equals(propName) || !node.getProperty(propName, attribName)) {
            	continue;
            }
			String stringValue = attribName.toString();
            
            if (stringValue == null)
            	continue;
            	
            if (propName.endsWith("color") && attribName.getType() == 3) {
                stringValue = "#" + attribName.toPaddedHex();
            }
            
            buffer.append(' ');
            buffer.append(propName);
            
            buffer.append('=');
            buffer.append('"');
            buffer.append(StringEscapes.escapeXml(stringValue));
            buffer.append('"');
        }
        
        if (!(node instanceof NodeList) || ((NodeList)node).size() <= 0) {
            buffer.append("/>");
        } else {
            buffer.append('>');

            NodeList docNode = (NodeList)node;
            for (int i = 0; i < docNode.size(); i++) {
                Widget child;
                if ((child = docNode.itemAt(i)) instanceof TextNode)
                    buffer.append(child.toString());
                else
                    appendXml(child, buffer);
            }
            
            buffer.append("</");
            buffer.append(type);
            buffer.append('>');
        }
        
        attribName.release();
    }
    
    final public int indexOf(Widget node) {
        return children.indexOf(node);
    }
    
    /**
     * The destination index counts after the removal: for [A, B, C], moveNode(0, 2) takes A out to
     * give [B, C], then inserts it at 2 to give [B, C, A].
     */
    final public Widget moveNode(int src, int dest) {
        Widget node;
        
        node = itemAt(src);
        
        children.removeElementAt(src);
        children.insertElementAt(node, dest);

        return node;
    }
    
    /**
     * Results come in depth-first document order; the temporary vector is emptied once it has been
     * copied.
     */
    final public Widget[] findAll(String name, boolean searchValues) {
        Vector matches = new Vector();
        collectMatches(name, matches, searchValues);
        
        int count = matches.size();
        Widget[] results = new Widget[count];
        
        for (int i=0; i<count; i++)
            results[i] = (Widget)matches.elementAt(i);
        
        matches.removeAllElements();
        return results;
    }
    
    /**
     * A text node matches when its text contains name, and it is not searched further. With
     * searchValues, any other node matches when the string value of one of its properties contains
     * name, and it is added at most once. Nested collections are searched whether or not they
     * matched. With searchValues false, only text nodes are found. An empty name matches every
     * text node, since indexOf("") is 0.
     */
    private void collectMatches(String name, Vector matches, boolean searchValues) {
        ScriptValue value = new ScriptValue();
        
        Enumeration nodeEnum = children.elements();
        while (nodeEnum.hasMoreElements()) {
            Widget node;
            
            if ((node = (Widget)nodeEnum.nextElement()) instanceof TextNode &&
            	node.toString().indexOf(name) > -1) {
                matches.addElement(node);
                continue;
            }
            
            search : {
                if (searchValues) {
                    Enumeration properties = node.getPropertyNames();
                    
                    while (properties.hasMoreElements()) {
                        if (node.getProperty((String)properties.nextElement(), value) &&
                        	value.toString() != null && value.toString().indexOf(name) > -1) {
                            
                            matches.addElement(node);
                            break search;
                        }
                    }
                }
            }
            
            if (node instanceof NodeCollection)
                ((NodeCollection)node).collectMatches(name, matches, searchValues);
        }
        value.release();
    }
    
    /**
     * Builds a script array of the nodes at any depth whose nodeName, or "object" when there is
     * none, equals type. Two top-level matches plus one nested under the second get indices 0, 1
     * and 2.
     */
    public static ScriptValue selectByName(NodeList object, String type) {
        ScriptValue array = ScriptValue.newArray(0);
        collectByName(object, type, array, 0);

        return array;
    }
    
    /**
     * Returns the next free array index so that numbering continues through the recursion; name is
     * reused as the element key.
     */
    private static int collectByName(NodeList object, String type, ScriptValue array, int index) {
        ScriptValue name = new ScriptValue();
        String nodeName;
        
        Widget node;
        int count = object.size();
        for (int i=0; i<count; i++) {
            node = object.itemAt(i);

            if (node.getProperty("nodeName", name)) {
            	nodeName = name.toString();
            } else {
            	nodeName = "object";
            }
            if (nodeName.equals(type)) {
                name.setInt(index);
                array.setElement(name, new ScriptValue(node));
                ++index;
            }
            if (node instanceof NodeList) {
                index = collectByName((NodeList)node, type, array, index);
            }
        }
        name.release();
        
        return index;
    }
}
