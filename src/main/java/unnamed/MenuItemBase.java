package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A menu entry. It starts at command type 8, takes the parent menu's type when attached, and
 * registers against the current screen canvas.
 */
public class MenuItemBase extends Element
{
    public ScreenCanvas page;

    /** Until the item is attached to a menu, it registers no softkey of its own. */
    public boolean suppressed = true;

    public MenuItemBase(AppController controller)
    {
        super(controller);

        state = 8;
        // The page is fixed when the item is built, from whatever screen the host holds at that
        // moment.
        page = ((ScreenCanvas)host.getScreen().canvas);
    }

    public final void hide()
    {
        // The reference is kept, so a later updateCommand re-creates the command.
        if (onClickHandler != null)
        {
            page.removeCommand((Command)onClickHandler);
        }
    }

    /**
     * Updates the softkey for this command.
     * Any existing command is removed; if the item is visible, a new
     * command is created and registered when there was one before,
     * when forced, or when registration is not suppressed.
     *
     * @param updateLevel if true, clear the suppression and force the command to be registered
     */
    public void refresh(boolean updateLevel)
    {
        if (updateLevel)
        {
            // Forcing an update clears any suppression, so the command registers again.
            suppressed = false;
        }

        if (onClickHandler != null)
        {
            page.removeCommand((Command)onClickHandler);
        }

        // A hidden item loses its command but keeps the reference.
        if (visible
         && ((onClickHandler != null)
          || (updateLevel
           || !suppressed)))
        {
            onClickHandler = host.createAction(label, state,
                        getMenuDepth(),
                        onClickValue, this);
            page.addCommand((Command)onClickHandler);
        }
    }


    /** The Command priority of the item; the menu itself registers with 0. */
    public final int getMenuDepth()
    {
        return 1;
    }

    public final int getLevel()
    {
        return state;
    }

    /**
     * set the parent of the command.
     *
     * @param parent a PageMenu that is the parent of this item
     */
    public final void setParent(PageMenu parent)
    {
        // check to see if the parent is null

        if (parent == null)
        {
            hide();
            return;
        }

        // if the main menu is our parent, get its level
        this.state = parent.getLevel();

        // if the menu is attached to a container, update the softkeys.
        if (parent.parent != null)
        {
            refresh(true);
        }
    }
}
