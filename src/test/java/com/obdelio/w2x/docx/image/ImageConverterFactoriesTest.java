package com.obdelio.w2x.docx.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageConverterFactoriesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tiffBecomesPngBesideIt()
        throws Exception
    {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        File tiff = tmp.newFile("image1.tiff");
        ImageIO.write(image, "tiff", tiff);

        File png = ImageConverterFactories.convertImage(tiff, null);
        assertEquals(new File(tmp.getRoot(), "image1.png"), png);
        BufferedImage read = ImageIO.read(png);
        assertEquals(20, read.getWidth());
        assertEquals(Color.RED.getRGB(), read.getRGB(2, 2));
        assertEquals(image.getRGB(15, 5), read.getRGB(15, 5));

        assertNull(ImageConverterFactories.convertImage(png, null));
    }
}
