/*
 * Script object that keeps named properties as ScriptValue holders in a Hashtable. A constructor
 * statement copies every readable property from a widget argument. Any other statement name is
 * looked up as a property, and if it holds a function, that function is invoked with this object
 * and the statement's parameters, the result going into the statement's value. getId walks the
 * property names one per call through the shared iterator field.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyObject implements Widget {

    public Hashtable properties;
    private NodeList owner;
    public AppController context;
    public Enumeration iterator = null;

    public PropertyObject(AppController context) {
        properties = new Hashtable();
        owner = null;
        this.context = context;
    }

    public void execute(Statement statement) {
        // A constructor call without parameters leaves the object empty.
        if ("<<constructor>>".equals(statement.type)) {
            if (statement.params.length > 0) {
                copyProperties(statement.params[0]);
                return;
            }
        } else {
            ScriptValue value;
            // Only a property of type 6 is called, with its objectValue used as the
            // ScriptFunction. Other statement names do nothing.
            if ((value = (ScriptValue) properties.get(statement.type)) != null &&
                    value.getType() == 6) {
                statement.value.assign(context.getPageEngine()
                        .invoke((ScriptFunction) value.objectValue,
                                statement.params, this));
            }
        }
    }

    private void copyProperties(ScriptValue source) {
        // Only a type-8 source, whose objectValue is a Widget, is copied. One scratch ScriptValue
        // is reused for each name and released at the end.
        if (source.getType() == 8) {
            ScriptValue copy = new ScriptValue();
            Widget widget;
            Enumeration enumeration = (widget = (Widget) source.objectValue)
                    .getPropertyNames();
            while (enumeration.hasMoreElements()) {
                String name = (String) enumeration.nextElement();
                if (widget.getProperty(name, copy)) {
                    setProperty(name, copy);
                }
            }
            copy.release();
        }
    }

    public String getName() {
        return "Object";
    }

    public boolean getProperty(String name, ScriptValue value) {
        ScriptValue found;
        // A missing name sets the out value to null and returns false.
        if ((found = (ScriptValue) properties.get(name)) == null) {
            value.setNull();
            return false;
        }
        value.assign(found);
        return true;
    }

    public void setProperty(String name, ScriptValue value) {
        ScriptValue existing;
        // Each name owns one holder that is assigned into, so later sets update the same holder
        // instead of replacing it.
        if ((existing = (ScriptValue) properties.get(name)) == null) {
            existing = new ScriptValue();
            properties.put(name, existing);
        }
        existing.assign(value);
    }

    public Widget getNode() {
        return this;
    }

    public String getType() {
        Object nameValue;
        // The type is the text of the name property, or null without one.
        if ((nameValue = properties.get("name")) != null) {
            return nameValue.toString();
        }
        return null;
    }

    public final Enumeration getPropertyNames() {
        return properties.keys();
    }

    public final NodeList getDocument() {
        return owner;
    }

    public final void setDocument(NodeList document) {
        this.owner = document;
    }

    public final int getIndex() {
        if (owner != null) {
            return owner.indexOf(this);
        }
        return -1;
    }

    public final String getId() {
        // Each call returns the next key of a walk that starts on the first call. After the last
        // key it returns null once and resets, so the next call starts over.
        if (iterator == null) {
            iterator = properties.keys();
        }
        if (iterator.hasMoreElements()) {
            return (String) iterator.nextElement();
        }
        iterator = null;
        return null;
    }
}
