/*
 * A labelled item whose label, click handler, visibility and icon are set and read by attribute
 * name. Setting an icon requests it from host storage with this item as receiver, and a type 3
 * message naming it refreshes the item under the same lock.
 */
package unnamed;

public abstract class Element extends UiComponent implements
		AttributeHolder {
	public String label="";
	public int state=0;
	public ScriptValue onClickValue=new ScriptValue();
	public ChangeListener onClickHandler=null;
	public String icon;
	/**
	 * Keeps the refresh after an icon request and the refresh on its arrival from running at once.
	 */
	public Object lock;

	public Element(AppController api) {
		super(api);
		parent=null;
		this.icon="";
		this.lock=new Object();
	}

	public boolean applyAttribute(String name,ScriptValue value){
		if ("label".equals(name)){
			this.label=value.toString();
			this.refresh(false);
			return true;
		} else if ("onclick".equals(name)){
			// Copied into the existing holder, then passed to the handler if one is attached.
			onClickValue.assign(value);
			if (onClickHandler!=null){
				onClickHandler.setValue(onClickValue);
			}
			return true;
		} else if ("visible".equals(name)){
			if (value.toBoolean()){
				this.visible=true;
				this.refresh(false);
			} else {
				this.visible=false;
				this.hide();
			}
			return true;
		} else if ("icon".equals(name)){
			this.icon = value.toString();
			if (icon != null) { 
				// start an async
				// operation to get the
				// icon
				synchronized (lock) {
					this.host.getStorage()
							.getResource(this.icon, this, 1);
					this.refresh(false);
				}
			}
			return true;
		}
		return super.applyAttribute(name, value);
	}

	/**
	 * Fills r and returns true, or false for unknown names; onclick reads from the handler, so it
	 * is empty without one.
	 */
	public boolean applySubclassAttribute(String name, ScriptValue r) {
		if ("label".equals(name)){
			r.setString(this.label);
			return true;
		} else if ("onclick".equals(name)){
			if (onClickHandler!=null){
				r.assign(onClickHandler.getValueHolder());
			} else {
				r.setString("");
			}
			return true;
		} else if ("icon".equals(name)){
			r.setString(this.icon);
			return true;
		}
		return false;
	}

	public abstract void hide();

	public abstract void refresh(boolean forceResize);

	public String getName() {
		return "MenuItem";
	}

	public final void paintContent(GraphicsContext gc, int width, int height) {
	}

	public final void onMessage(byte type, String spec, Object data) {
		switch (type) { 
		case 3: {
			if (spec.equals(icon)) {
				synchronized (lock){
					this.refresh(false);
				}
			} 
			break;
		}
		default:
			break;
		}
	}

}
