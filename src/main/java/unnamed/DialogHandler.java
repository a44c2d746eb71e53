package unnamed;

import java.util.Vector;

/**
 * Base for the dialog back end. Calls that show a dialog block until the user answers, and
 * isConfirmed then reports how that dialog ended.
 */
public abstract class DialogHandler
{
    /**
     * Method callFunction
     *
     * @param    key                 a  String
     * @param    args                an array of    ScriptValues
     * @param    controller          an AppController, the caller.
     *
     */
    public abstract ScriptValue callFunction(String key, ScriptValue[] args, AppController controller);

    /**
     * Method showAlert
     *
     * @param    value               a  String
     * @param    title               a  String
     * @param    controller          an AppController, the caller.
     * @param    okLabel             a  String for the ok command label
     *
     */
    public abstract void showAlert(String value, String title, AppController controller, String okLabel);


    /**
     * Method showInfo
     *
     * @param    value               a  String
     * @param    title               a  String
     * @param    controller          an AppController, the caller.
     *
     */
    public abstract void showInfo(String value, String title, AppController controller);


    /**
     * Method showConfirm
     *
     * @param    value               a  String
     * @param    title               a  String
     * @param    controller          an AppController, the caller.
     * @param    okLabel             a  String for the ok command label
     * @param    cancelLabel         a  String for the cancel command label
     *
     */
    public abstract void showConfirm(String value, String title, AppController controller, String okLabel, String cancelLabel);


    /**
     * True when the last dialog shown was closed with its ok command. Before any dialog has been
     * shown it is false.
     */
    public abstract boolean isConfirmed();


    /**
     * utility method to parse key/labels in listselection
     *
     * @param choices a String containing key/labels
     * @param keys a Vector in which to add keys
     * @param labels a Vector in which to add labels
     * @param selection a String identifying which choice is selected
     *
     * @return the index of the selected element, or -1 if not found.
     *
     */

    public static int parseChoices(String choices, Vector keys, Vector labels,
                                   String selection)
    {
        // Stays -1 when no label matches the selection. If several labels match, the last one
        // wins.
        int selectedIndex = -1;
        int elemNum = 0;

        // An empty string yields no elements and returns -1. A null string throws before this
        // check.
        if (choices.length() > 0)
        {
            // parse elements into keys and values
            int pairStart = 0;
            int commaPos = 0, colonPos = 0;
            boolean continuing = true;

            while (continuing)
            {
                commaPos    = choices.indexOf(',', pairStart);
                colonPos   = choices.indexOf(':', pairStart);

                // Each pair is looked up from pairStart, so every remaining pair needs a colon. A
                // trailing comma, as in "a:b,", leaves an empty tail with no colon and throws.
                if (colonPos <= -1)
                {
                    throw new ErrorException(new ErrorInfo("Invalid argument - format should be key:value[,key:value]",
                                                           "dialog.listselection", 3));
                }

                String key, label;

                // The last pair runs to the end of the string and ends the loop.
                if (commaPos == -1)
                {
                    commaPos = choices.length();
                    continuing = false;
                }

                // Catches a pair with no colon of its own, where the colon found belongs to a
                // later pair. For example "a,b:c" gives comma 1 and colon 3, so it throws.
                if (colonPos > commaPos)
                {
                    throw new ErrorException(new ErrorInfo("Invalid argument - format should be key:value[,key:value]",
                                                           "dialog.listselection", 3));
                }

                // The key is taken up to the first colon. The label is everything after it,
                // including any further colons, so "k:a:b" gives key "k" and label "a:b".
                key = choices.substring(pairStart, colonPos);
                label = choices.substring(colonPos + 1, commaPos);

                // Matching is done on the label, not the key, and is case-sensitive.
                if (label.equals(selection))
                {
                    selectedIndex = elemNum;
                }

                keys.addElement(key);
                labels.addElement(label);

                pairStart = commaPos + 1;
                elemNum++;
            }
        }

        return selectedIndex;
    }
}
