package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Softkey menu that holds MenuItemBase children. It may only be attached to a Page, and it
 * registers its own command plus the commands of its items.
 */
public final class PageMenu extends MenuItemBase implements NodeList
{
    private String positionValue = "";

    /**
     * Vector with all the menu items
     */
    public Vector items = new Vector();

    /**
     * Constructor
     *
     * @param controller
     */
    public PageMenu(AppController controller)
    {
        super(controller);
    }

    /**
     * Add a menu item
     *
     * @param child
     */
    private void addItem(UiComponent child)
    {
        // Anything that is not a MenuItemBase is silently dropped, so size() and indices count
        // only accepted items.
        if (child instanceof MenuItemBase)
        {
            ((MenuItemBase)child).setParent(this);
            items.addElement(child);
            // The vector is trimmed after every change, which keeps memory low at the cost of a
            // reallocation on the next add.
            items.trimToSize();
        }
    }

    /**
     * Insert a menu item
     *
     * @param child
     * @param index
     */
    private void insertItem(UiComponent child, int index)
    {
        if (child instanceof MenuItemBase)
        {
            ((MenuItemBase)child).setParent(this);
            // An index outside 0..size() throws ArrayIndexOutOfBoundsException; the
            // ClassCastException catch in insertNode does not catch it.
            items.insertElementAt(child, index);
            items.trimToSize();
        }
    }

    /**
     * Sets a property of this menu. "position" is handled here and
     * re-registers the softkey; any other property is passed on to the
     * superclass.
     *
     * @param propName a String containing the property name
     * @param value a ScriptValue to use for the property value.
     *
     * @return a boolean value indicating if this method has handled the request.
     */
    public final boolean applyAttribute(String propName, ScriptValue value)
    {
        if ("position".equals(propName))
        {
            this.positionValue = value.toString();

            // The number is the command type: "left" maps to 8, "right" maps to 3, and any other
            // value maps to 4.
            if (positionValue.equals("left"))
            {
                this.state = 8;
            }
            else if (positionValue.equals("right"))
            {
                this.state = 3;
            }
            else
            {
                this.state = 4;
            }

            // Passing false re-registers the softkey only if one already exists. This lets
            // position be set before the menu is attached.
            refresh(false);

            return true;
        }

        return super.applyAttribute(propName, value);
    }

    /**
     * Gets a property of this menu. "position" is handled here; any
     * other property is passed on to the superclass.
     *
     * @param propName a String containing the name of the property required.
     * @param value a ScriptValue that will be used to return a value.
     *
     * @return true if the property was converted successfully, otherwise false.
     */
    public final boolean applySubclassAttribute(String propName, ScriptValue value)
    {
        if ("position".equals(propName))
        {
            value.setString(positionValue);
            return true;
        }

        return super.applySubclassAttribute(propName, value);
    }

    /**
     * Add the node to the menu if node is a MenuItemBase. If not, ignore.
     *
     * @param node
     */
    public final void addNode(Widget node)
    {
        // A node that is not a UiComponent raises ClassCastException here and is ignored on
        // purpose.
        try
        {
            addItem((UiComponent)node);
        }
        catch (ClassCastException cce)
        {
        }
    }

    /**
     * Insert the node at the specified index if it is a MenuItemBase.
     * If not, ignore it.
     *
     * @param index
     * @param node
     */
    public final void insertNode(int index, Widget node)
    {
        try
        {
            insertItem((UiComponent)node, index);
        }
        catch (ClassCastException cce)
        {
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public final Widget itemAt(int index)
    {
        try
        {
            return (Widget)items.elementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
        }

        return null;
    }

    /**
     * return the item with the specified name, or null if none is found.
     *
     * @param    name                a  String
     *
     * @return   a Widget (or subclass)
     */
    public final Widget itemByName(String name)
    {
        return findChildByName(name);
    }

    /**
     * remove the item at the specified index.
     *
     * @param    index               a  int
     *
     * @return   a Widget (or subclass)
     */
    public final Widget removeAt(int index)
    {
        UiComponent child;

        // elementAt throws on a bad index before the null test is reached.
        if ((child = (UiComponent)items.elementAt(index)) != null)
        {
            detachChild(child);
        }

        return child;
    }

    /**
     * remove the item with the specified name.
     *
     * @param    name                a  String
     *
     * @return   a Widget (or subclass), or null if none is found
     */
    public final Widget removeByName(String name)
    {
        UiComponent child;

        if ((child = findChildByName(name)) != null)
        {
            detachChild(child);
        }

        return child;
    }

    /**
     * @return   a String containing the MiniScript name for this Widget type.
     */
    public final String getName()
    {
        return "Menu";
    }


    /*****************************************************************
     *
     *  Private methods
     *
     *****************************************************************/

    /**
     * return the first MenuItem with the specified name.
     *
     * @param name a String for the name of the child to find.
     *
     * @return the UiComponent found or null if none were found.
     */
    private UiComponent findChildByName(String name)
    {
        for (int i = 0; i < items.size() ; i++)
        {
            UiComponent child = (UiComponent)items.elementAt(i);

            // Compares against displayName, so a name of null throws NullPointerException.
            if (name.equals(child.displayName))
            {
                return child;
            }
        }

        return null;
    }


    /**
     * detach the specified child UiComponent from this MenuItem.
     *
     * @param child the UiComponent to detach
     */
    private void detachChild(UiComponent child)
    {
        // The vector entry is removed first, and then the item's softkey is removed through
        // setParent(null).
        items.removeElement(child);
        ((MenuItemBase)child).setParent((PageMenu)null);

        items.trimToSize();
    }


    /**
     * Clears the items from the menu
     */
    public final void clear()
    {
        // Each child is detached so its softkey is removed before the list is emptied.
        for (int i = 0; i < items.size(); i++)
        {
            MenuItemBase mib = (MenuItemBase)items.elementAt(i);
            mib.setParent((PageMenu)null);
        }

        items.removeAllElements();
        items.trimToSize();
    }

    /**
     * A null parent unregisters the softkey. Any parent other than a Page throws, but only after
     * super.setParent has already stored it.
     */
    public final void setParent(ScrollContainer parent)
    {
        super.setParent(parent);

        if (parent == null)
        {
            hide();
            return;
        }
        else if (parent instanceof Page)
        {
            refresh(true);

            return;
        }

        throw new RuntimeException("Softkeys can only be added to the top-level Page");
    }

    /**
     * Updates the softkey for this menu.
     * Any existing command for this menu is removed; if there was one,
     * or if position is true, a new command is created and registered.
     * The commands of all menu items are then updated.
     *
     */
    public final void refresh(boolean position)
    {
        // The old command is always removed first, so the same menu never appears twice on the
        // page.
        if (onClickHandler != null)
        {
            page.removeCommand((Command)onClickHandler);
        }

        // A command is created only when one already existed or when the menu is being placed.
        // This keeps an unattached menu from registering itself.
        if ((onClickHandler != null) || position)
        {
            onClickHandler = host.createAction(label, state, 0, onClickValue, this);

            // only a single main softkey can be registered, so remove any thing with that softkey type.
            page.removeCommandsOfType(state);

            page.addCommand((Command)onClickHandler);
        }

        // update all the commands in the menu items
        for (int i = 0; i < items.size(); i++)
        {
            ((MenuItemBase)items.elementAt(i)).refresh(position);
        }
    }

    /**
     * return the Widget found to match the specified widgetName
     * or null if nothing found
     *
     * @param    widgetName          a  String
     *
     * @return   a Widget (or subclass)
     */
    public final UiComponent findChild(String widgetName) {
        return findChildByName(widgetName);
    }


    /**
     * return the index of the specified contained Element, or -1 if not found.
     *
     * @param    child               a  Widget (or subclass)
     *
     * @return   an int, the child's index.
     */
    public final int indexOf(Widget child) {
        return items.indexOf(child);
    }

    /**
     * move the child at the specified index to the position specified
     * by the second index.
     *
     * @param    oldIndex            a  int for the old index
     * @param    newIndex            an int for the new index
     *
     * @return The child that changed index.
     */
    public final Widget moveNode(int oldIndex, int newIndex)
    {
        // A bad oldIndex makes itemAt return null, and removeElementAt then throws. newIndex
        // refers to positions after the removal.
        Widget base = itemAt(oldIndex);

        items.removeElementAt(oldIndex);
        items.insertElementAt(base, newIndex);

        return base;
    }


    /**
     * A menu always returns an empty array here.
     *
     * @param    widgetName          a  String
     * @param    recursive           a  boolean
     *
     * @return   an array of Widget
     */
    public final Widget[] findAll(String widgetName, boolean recursive)
    {
        // Menus take no part in widget search, so the result is always empty.
        Widget[] result = new Widget[0];

        return result;
    }


    /**
     * adds the nodes of another NodeList to this menu
     *
     * @param    src                 a  NodeList containing the nodes to be copied
     */
    public final void addContents(NodeList src)
    {
        int srcSize = src.size();

        // Only MenuItemBase nodes from src are added. src keeps its own entries, and each added
        // item gets this menu as its parent.
        for (int i = 0; i < srcSize ; i++)
        {
            try
            {
                addItem((UiComponent)src.itemAt(i));
            }
            catch (ClassCastException cce)
            {
            }
        }
    }

    /**
     * @return   an int, the number of items in this menu.
     *
     */
    public final int size()
    {
        return items.size();
    }
}
