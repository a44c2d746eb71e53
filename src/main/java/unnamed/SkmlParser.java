package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class SkmlParser implements DocumentLoader {

    private AppController context;
    private ScriptValue valueBuffer;
    /**
     * Open containers, innermost on top; the first one pushed is returned as the document root.
     */
    public Stack nodeStack = new Stack();
    public NodeList currentContainer;
    public NodeList rootContainer;
    public String documentName;
    public boolean hasRoot;
    /**
     * Takes the place of any element that cannot hold children, so every push still has a matching
     * pop.
     */
    public final NodeCollection defaultContainer;
    
    public SkmlParser(AppController context) {
        this.context = context;
        defaultContainer = new NodeCollection(context);
        valueBuffer = new ScriptValue();
    }
    
    
    /**
     * Parse an SKML definition from the supplied byte stream
     * @param stream stream to read from
     * @return root NodeList for the parsed document
     */
    public final synchronized NodeList parse(InputStream stream) {
        Reader r = null;
        
        try {
            r = new InputStreamReader(stream, "UTF-8");
        }
        catch(UnsupportedEncodingException exc) {
            // Platforms without UTF-8 fall back to the default encoding.
            r = new InputStreamReader(stream);
        }
        
        NodeList result = parse(r, stream);
        
        //cut references
        currentContainer = null;
        // Dropped after each parse so the parser keeps no parsed tree alive.
        rootContainer = null;
        
        return result;
    }
    
    private NodeList parse(Reader r, InputStream s) {
        SkmlReader y = new SkmlReader();
        
        y.handler = this;
        
        nodeStack.removeAllElements();
        currentContainer = null;
        rootContainer = null;
        hasRoot = false;
        documentName = "system.skml";
        
        try {
            // A read error is only printed; whatever root was completed, or null, is still
            // returned.
            y.read(r);
        }
        catch(IOException exc) {
            exc.printStackTrace();
        }
        finally {
            // Both reader and stream are closed and their close errors ignored.
            try { r.close(); }
            catch(Exception exc) { }
            
            try { s.close(); }
            catch(Exception exc) { }
        }

        //return root parsed document node
        return rootContainer;
    }
    
    /**
     * Add a new text node to the 'current' Container
     * @param data text to add
     */
    public final void addText(String data) {
        // Text is trimmed; with no open container it is dropped.
        TextNode node = new TextNode(data.trim(), context);
        
        if (currentContainer != null) {
            currentContainer.addNode(node);
        }
    }
    
    /**
     * Pop a Container from the top of the execution stack
     *
     */
    public final void popContainer() {
        //remove completed top-level container from the stack
        nodeStack.pop();
        
        //if stack is still valid, get parent node as new container
        if (nodeStack.size() > 0) {
            currentContainer = (NodeList)nodeStack.peek();
        }
        //stack is empty, close the document
        else {
            rootContainer = currentContainer;
            currentContainer = null;
        }
    }
    
    /**
     * Add a UI Component to the current document Container
     * @param name element type name
     * @param instanceName node name
     * @param attrs attributes of this node
     */
    public final void addElement(String name, String instanceName, Hashtable attrs) {
        Widget n = ComponentFactory.create(documentName, name, hasRoot, context);
        
        // Set by the first top-level element that is neither a UI component nor a channel, and
        // passed to the factory for later elements.
        if (nodeStack.size() == 0 && !(n instanceof UiComponent) && !(n instanceof Channel)) {
            hasRoot = true;
        }
        
        //set the instance name of this node
        valueBuffer.setString(instanceName);
        n.setProperty("nodeName", valueBuffer);
        
        Enumeration atts = attrs.keys();
        while(atts.hasMoreElements()) {
            String aname = atts.nextElement().toString();
            String aval = attrs.get(aname).toString();

            if ("text".equals(aname)) {
                // Only the text attribute has escapes undone.
                aval = StringEscapes.unescapeJava(aval);
            }
                    
            valueBuffer.setString(aval);
            
            n.setProperty(aname, valueBuffer);
        }
        
        //if this node can be a Container (i.e.: is NodeList),
        //push it as the current container
        Widget c = n.getNode();
        if (c != null) {
            // The node is added to its enclosing container before it becomes the current one.
            if (currentContainer != null) currentContainer.addNode(c);
            
            if (c instanceof NodeList) {
                currentContainer = (NodeList)c;
                nodeStack.push(c);
            }
            else {
                currentContainer = defaultContainer;
                nodeStack.push(defaultContainer);
            }
        }
        //node has no children, keep current container where it is
        else {
            currentContainer = defaultContainer;
            nodeStack.push(defaultContainer);
        }
    }
    
    /**
     * Set the context for subsequent parse calls
     * @param context context to set
     */
    public final void setContext(AppController context) {
        this.context = context;
    }    
}
