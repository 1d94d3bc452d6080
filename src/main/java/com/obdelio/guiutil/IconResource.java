package com.obdelio.guiutil;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon loaded from an image found beside a class. A missing image gives
 * a blank 16x16 icon.
 */
public class IconResource extends ImageIcon
{
    /**
     * @param anchor the image is looked up relative to the package of this
     * class
     * @param resourceName the name of the image file, e.g. "help.png"
     */
    public IconResource(Class<?> anchor, String resourceName)
    {
        // Class.getResource resolves a name not starting with '/' against the package of anchor.
        URL url = anchor.getResource(resourceName);
        if( url != null )
        {
            setImage(new ImageIcon(url).getImage());
        }
        else
        {
            // A transparent blank keeps the 16x16 size layouts expect, instead of an icon with no
            // image.
            setImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        // The description is the resource name whether or not the image was found.
        setDescription(resourceName);
    }
}
