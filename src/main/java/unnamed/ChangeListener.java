/*
 * Command whose attached value is either a script function or text compiled by the page engine;
 * getValue returns the function's body or the compiled text, and target is the widget it acts on.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ChangeListener extends Command {
  private AppController context;
  
  private ScriptValue valueHolder;
  
  private Object cachedValue;
  
  public Widget target;
  
  public ChangeListener(String label, int type, 
                        int index, ScriptValue value, 
                        Widget target, AppController context) {
    super(label, type, index);
    this.target = target;
    this.context = context;
    setValue(value);
  }
  
  public final Widget getTarget() {
    return target;
  }
  
  public final Object getValue() {
    if (valueHolder != null) {
      // type 6 holds a script function
      if (valueHolder.getType() == 6) {
        return ((ScriptFunction)valueHolder.toJavaObject()).getBody();
      }
    }
    return cachedValue;
  }
  
  public final ScriptValue getValueHolder() {
    return valueHolder;
  }
  
  /**
   * A type-6 value is copied into valueHolder; anything else, null included, goes through setText,
   * so a null value still leaves a valueHolder present with cachedValue null.
   */
  public final void setValue(ScriptValue val) {
    if (val != null) {
      if (val.getType() == 6) {
        if (valueHolder == null) {
          valueHolder = new ScriptValue();
        }
        valueHolder.assign(val);
        cachedValue = null;
        return;
      }
    }
    setText(val == null ? null : val.toString());
  }
  
  private void setText(String text) {
    if (text != null) {
      if (valueHolder == null) {
        valueHolder = new ScriptValue();
      }
      valueHolder.setString(text);
      // Compiled once here so getValue returns the result without recompiling.
      cachedValue = context.getPageEngine().compile(text);
    } else if (valueHolder != null) {
      valueHolder.setNull();
      cachedValue = null;
    } else {
      valueHolder = new ScriptValue();
      cachedValue = null;
    }
  }
}
