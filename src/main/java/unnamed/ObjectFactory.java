/*
 * Builds the platform's image, font, text-input, menu, menu-item and progress-form objects with a
 * new instance per call, and returns the static MidpDialogs instance as the dialog handler. Text
 * input is served by ScreenImpl, menus by PageMenu and items by MenuItemBase.
 */
package unnamed;

import java.io.DataInputStream;

public final class ObjectFactory
{
    public final ImageHolder newImageHolder(DataInputStream stream)
    {
        // If Image.createImage cannot read the stream, the holder's image is null and its size
        // reads as 0 by 0.
        return new ImageHolder(stream);
    }

    public final FontWrapper newFont(int face, int style, int size)
    {
        return new FontWrapper(face, style, size);
    }

    public final TextInputField newTextInput(AppController controller)
    {
        return new ScreenImpl(controller);
    }

    public final Element newMenu(AppController controller)
    {
        return new PageMenu(controller);
    }

    public final Element newMenuItem(AppController controller)
    {
        return new MenuItemBase(controller);
    }

    public final DialogHandler getDialogs()
    {
        return MidpDialogs.getInstance();
    }

    public final ProgressForm newProgressForm(AppController controller)
    {
        return new ProgressForm(controller);
    }
}
