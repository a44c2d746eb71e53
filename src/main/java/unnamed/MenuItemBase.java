package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A menu entry. It starts at command type 8, takes the parent menu's type when attached, and
 * registers against the current screen canvas.
 */
public class MenuItemBase extends Element
{
    public ScreenCanvas page;

    public MenuItemBase(AppController controller)
    {
        super(controller);

        commandType = 8;
        // The page is fixed when the item is built, from whatever screen the toolkit holds at that
        // moment.
        page = ((ScreenCanvas)toolkit.getScreen().canvas);
    }

    public final void removeSoftkey()
    {
        // The reference is kept, so a later updateCommand re-creates the command.
        if (command != null)
        {
            page.removeCommand((Command)command);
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
    public void updateCommand(boolean updateLevel)
    {
        if (updateLevel)
        {
            // Forcing an update clears any suppression, so the command registers again.
            suppressed = false;
        }

        if (command != null)
        {
            page.removeCommand((Command)command);
        }

        // A hidden item loses its command but keeps the reference.
        if (visible
         && ((command != null)
          || (updateLevel
           || !suppressed)))
        {
            command = toolkit.createCommand(label, commandType,
                        getMenuDepth(),
                        priority, this);
            page.addCommand((Command)command);
        }
    }


    public final int getLevel()
    {
        return commandType;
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
            removeSoftkey();
            return;
        }

        // if the main menu is our parent, get its level
        this.commandType = parent.getLevel();

        // if the menu is attached to a container, update the softkeys.
        if (parent.container != null)
        {
            updateCommand(true);
        }
    }
}
