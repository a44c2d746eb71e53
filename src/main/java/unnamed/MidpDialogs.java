package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP dialogs. Every dialog call blocks the calling thread by polling until the command listener
 * sets result, so it must never run on the UI event thread.
 */
public final class MidpDialogs extends DialogHandler
    implements CommandListener
{
    /**
     * These are static and are replaced by showConfirm and showAlert. The later enter and list
     * dialogs then use those custom labels.
     */
    private static Command okCommand = new Command("Ok", Command.OK, 1);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    // 1 if Ok selected, 2 if cancel selected, 0 while waiting. Updated by the CommandListener
    private int result = 0;


    /**
     * Shared instance. callFunction routes through it, and any concurrent dialogs share the same
     * result field.
     */
    public static MidpDialogs instance = new MidpDialogs();


    /**
     * Method callFunction
     *
     * @param    key                 a  String
     * @param    args                an array of    ScriptValues
     * @param    controller          an AppController, the caller.
     *
     */
    public final ScriptValue callFunction(String key, ScriptValue[] args, AppController controller)
    {
        final String DIALOG = "dialog";

        final String INFOPOPUP = "infopopup";

        if ("enternumber".equals(key))
        {
            AppController.checkArgs(args, 1, 2, DIALOG, key);

            // Returns the entered text or "-1" on cancel, so a typed "-1" cannot be told apart
            // from cancel.
            return new ScriptValue(instance.enterText(args, controller, TextField.NUMERIC));
        }
        else if ("enterphonenumber".equals(key))
        {
            AppController.checkArgs(args, 1, 2, DIALOG, key);

            return new ScriptValue(instance.enterText(args, controller, TextField.PHONENUMBER));
        }
        else if ("enterstring".equals(key))
        {
            AppController.checkArgs(args, 1, 2, DIALOG, key);

            return new ScriptValue(instance.enterText(args, controller, TextField.ANY));
        }
        else if ("listselection".equals(key))
        {
            AppController.checkArgs(args, 3, 3, DIALOG, key);

            return new ScriptValue(instance.chooseFromList(args, controller));
        }
        else if (INFOPOPUP.equals(key))
        {
            AppController.checkArgs(args, 1, 2, DIALOG, key);

            // The popup does not block. Any command on it calls showPage, while a timeout alone
            // does not.
            showInfoPopup(args[0].toString(),
                          (args.length > 1) ? args[1].toString() : null,
                          controller);

            return null;
        }

        controller.handleError(new ErrorInfo("Invalid/unknown dialog function: " + key,
                                        DIALOG + "." + key,
                                        3));

        return null;
    }


    /**
     * Function showInfoPopup
     *
     * @param    text                a  String the text to display
     * @param    duration            a String either "short" or "long"
     * @param    controller          an AppController, the caller.
     *
     */
    private void showInfoPopup(String text, String duration, final AppController controller)
    {
        final Alert alert = new Alert("Info", text, null, AlertType.INFO);

        if ("long".equals(duration))
        {
            alert.setTimeout(5000);
        }
        else
        {
            alert.setTimeout(1500);
        }

        alert.setCommandListener(new CommandListener()
        {
            /* (non-Javadoc)
             * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
             */
            public void commandAction(Command arg0, Displayable arg1)
            {
                controller.showPage();
            }
        });


        MIDlet midlet = controller.getMidlet();
        Display.getDisplay(midlet).setCurrent(alert);
    }


    /**
     * Asks the user for text
     *
     * @param args the ScriptValues containing the arguments to the
     *             instruction.
     *
     * @return a string containing the text entered, or "-1" if cancelled.
     */
    private String enterText(ScriptValue[] args, AppController controller,
                                int textType)
    {
        String result = "-1";

        // title
        String headerText = args[0].toString();

        // default
        String defaultText = "";

        if (args.length > 1)
        {
            defaultText = args[1].toString();
        }

        // Capacity is 25 characters for number and phone entry, and 255 for free text. A default
        // text longer than this makes TextBox throw.
        int horizontal = 25;

        if (textType == TextField.ANY)
        {
            horizontal = 255;
        }

        TextBox entry = new TextBox(headerText, defaultText, horizontal, textType);

        entry.addCommand(okCommand);
        entry.addCommand(cancelCommand);

        showAndWait(controller, entry);

        // wait for the dialog to be closed and return the
        // result.
        if (this.result == 1)
        {
            result = entry.getString();
        }

        return result;
    }


    /**
     * Function chooseFromList
     *
     * @param    args                an array of    ScriptValues
     * @param    controller          an AppController, the caller.
     *
     * @return   a String
     *
     */
    private String chooseFromList(ScriptValue[] args, AppController controller)
    {
        String result = "-1";

        String title = args[0].toString();
        // The second argument is matched against labels, not keys, by parseChoices.
        String selectedKey = args[1].toString();
        String choices = args[2].toString();

        Vector keys = new Vector();
        Vector labels = new Vector();

        int selectedIndex = parseChoices(choices, keys, labels, selectedKey);

        // Create the options array for the List
        String[] strArray = new String[labels.size()];

        for (int i = 0; i < strArray.length; i++)
        {
            strArray[i] = (String)labels.elementAt(i);
        }

        // An IMPLICIT list fires its select command when an item is chosen.
        List myList = new List(title, Choice.IMPLICIT, strArray, null);

        if (selectedIndex > -1)
        {
            myList.setSelectedIndex(selectedIndex, true);
        }

        myList.setSelectCommand(okCommand);
        myList.addCommand(cancelCommand);

        showAndWait(controller, myList);

        if (this.result == 1)
        {
            int selected = myList.getSelectedIndex();

            if (selected > -1)
            {
                // The key at the same index as the chosen label, or "-1" if cancelled or nothing
                // is selected.
                result = (String)keys.elementAt(selected);
            }
        }

        return result;
    }


    /**
     * Method commandAction
     *
     * @param    c                   a  Command
     * @param    s                   a  Displayable
     *
     */
    public final void commandAction(Command c, Displayable s)
    {
        // Commands are compared by identity. Commands from an earlier label set that were already
        // added will match nothing once the statics have been replaced.
        if (c == okCommand)
        {
            result = 1;
        }
        else if ((c == cancelCommand)
              || (c == Alert.DISMISS_COMMAND))
        {
            // An Alert with its own commands does not fire DISMISS_COMMAND. It is caught here for
            // alerts that have none, such as showInfo.
            result = 2;
        }
    }


    /**
     * Shows the user an information screen. The dialogue is modal,
     * it does not return until the user has dismissed it.
     *
     * @param message the string to display in the message area of
     * the dialog.
     *
     * @param title a String containing the dialogue title.
     */
    public final void showInfo(String message, String title, AppController controller)
    {
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);

        showAndWait(controller, alert);
    }


    /**
     * Shows the user a modal confirmation screen with ok/yes and
     * cancel/no values.
     *
     * @param controller the AppController for the application
     *
     * @param message a String containing the message to display in
     * the dialogue.
     *
     * @param title a String containing the dialogue title.
     */
    public final void showConfirm(String message, String title, AppController controller,
        String okLabel, String cancelLabel)
    {
        Alert alert = new Alert(title, message, null, AlertType.INFO);

        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);


        alert.setTimeout(Alert.FOREVER);

        showAndWait(controller, alert);
    }


    /**
     * Shows the user a modal alert. The dialogue does not have a
     * cancel choice.
     *
     * @param message the string to display in the message area of
     * the dialog.
     *
     * @param title a String containing the dialogue title.
     */
    public final void showAlert(String message, String title, AppController controller,
        String okLabel)
    {
        Alert alert = new Alert(title, message, null, AlertType.INFO);

        okCommand = new Command(okLabel, Command.OK, 1);
        alert.addCommand(okCommand);

        alert.setTimeout(Alert.FOREVER);

        showAndWait(controller, alert);
    }


    /**
     * Method showAndWait
     *
     * @param    midlet              an AppController
     * @param    displayable         a  Displayable
     *
     */
    private void showAndWait(AppController midlet, Displayable displayable)
    {
        displayable.setCommandListener(this);
        // Reset after the listener is set but before display, so a stale result cannot end the
        // wait early.
        this.result = 0;

        Display display = Display.getDisplay(midlet.getMidlet());
        display.setCurrent(displayable);

        // Polls every 200 ms with no timeout. If no recognised command ever arrives, this never
        // returns.
        while (result == 0)
        {
            try
            {
                // Check every 200ms
                Thread.sleep(200);
            }
            catch (InterruptedException ie)
            {}
        }

        // Called once the dialog closes, presumably to hand the screen back to the controller.
        midlet.showPage();
    }


    /**
     * getInstance
     *
     * @return   a reference to the MidpDialog instance
     *
     */
    public final static MidpDialogs getInstance()
    {
        return instance;
    }


    /**
     * isConfirmed
     *
     * @return   true if the last dialog was confirmed with Ok
     *
     */
    public final boolean isConfirmed()
    {
        if (result == 1)
        {
            return true;
        }

        return false;
    }
}
