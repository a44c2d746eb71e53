package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Wraps an Image that may be null. Size methods report 0 when no image is held.
 */
public final class ImageHolder
{
    public Image image = null;

    public ImageHolder(InputStream inputStream)
    {
        try
        {
            image = Image.createImage(inputStream);
        }
        catch (IOException e)
        {
            // An undecodable stream leaves a holder with no image instead of throwing.
            image = null;
        }
    }

    public ImageHolder(Image originalImage)
    {
        image = originalImage;
    }

    /**
     * Construct an ImageHolder based on a specified integer array of ARGB pixels.
     *
     * @param width The width of the image in pixels
     * @param height The height of the image in pixels
     * @param pixels The array of pixels
     */
    public ImageHolder(int width, int height, int[] pixels)
    {
        // Pixels are read as ARGB, but with alpha processing off they are treated as opaque.
        // pixels must hold at least width*height values.
        image = Image.createRGBImage(pixels, width, height, false);
    }

    public final int getHeight()
    {
        if (image != null)
        {
            return image.getHeight();
        }

        return 0;
    }

    public final int getWidth()
    {
        if (image != null)
        {
            return image.getWidth();
        }

        return 0;
    }
}
