package com.obdelio.guiutil;

import java.awt.Image;

/**
 * Loads the images found beside a class.
 */
public final class ImageResource
{
    private ImageResource()
    {
    }

    public static Image get(Class<?> anchor, String name)
    {
        // Never null: a missing image gives a blank 16x16 image.
        return new IconResource(anchor, name).getImage();
    }
}
