/*
 * Offers every conversion the Java Image I/O runtime can perform from a readable format to PNG or
 * JPEG. The constructor scans the default IIORegistry once. Reader providers supply lowercased
 * input suffixes, and writer providers are checked by MIME type for PNG and JPEG. The resulting
 * pairs form the flat in/out list that ImageConverterFactories matches against. Each converter
 * reads the whole image with ImageIO, looks up a writer that can encode that image type under the
 * output suffix, and writes the file.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageOutputStream;

public final class ImageConverterFactoryImpl
    implements ImageConverterFactory
{
    /**
     * Flat input/output extension pairs, with inputs at even indices; set once in the constructor.
     */
    private final String[] conversions;

    public ImageConverterFactoryImpl()
    {
        //////////////////////////////////////////////////////////////////////
        // Determine available image format conversions.
        //////////////////////////////////////////////////////////////////////

        final IIORegistry registry = IIORegistry.getDefaultInstance();

        HashSet/*<String>*/ readableFormats = new HashSet();

        Iterator iter = null;
        try {
            // getServiceProviders throws IllegalArgumentException for an unregistered category;
            // iter then stays null and no readable formats are collected.
            iter = registry.getServiceProviders(ImageReaderSpi.class, true);
        } catch (IllegalArgumentException ignored) {
        }

        if (iter != null) {
            while (iter.hasNext()) {
                ImageReaderSpi spi = (ImageReaderSpi) iter.next();

                String[] fileSuffixes = spi.getFileSuffixes();
                if (fileSuffixes != null) {
                    for (int i = 0; i < fileSuffixes.length; ++i) {
                        String suffix = fileSuffixes[i];

                        // Suffixes are stored without a leading dot and in lowercase, so '.BMP'
                        // and 'bmp' become one set entry.
                        if (suffix.startsWith(".")) {
                            suffix = suffix.substring(1);
                        }

                        if (suffix.length() > 0) {
                            readableFormats.add(suffix.toLowerCase());
                        }
                    }
                }
            }
        }

        // Writers are detected by MIME type, and only PNG and JPEG matter, because those are the
        // only outputs this factory offers.
        boolean writablePng = false;
        boolean writableJpeg = false;

        iter = null;
        try {
            iter = registry.getServiceProviders(ImageWriterSpi.class, true);
        } catch (IllegalArgumentException ignored) {
        }

        if (iter != null) {
            while (iter.hasNext()) {
                ImageWriterSpi spi = (ImageWriterSpi) iter.next();

                String[] mimeTypes = spi.getMIMETypes();
                if (mimeTypes != null) {
                    for (int i = 0; i < mimeTypes.length; ++i) {
                        String mimeType = mimeTypes[i].toLowerCase();

                        if ("image/png".equals(mimeType)) {
                            writablePng = true;
                        } else if ("image/jpeg".equals(mimeType)) {
                            writableJpeg = true;
                        }
                    }
                }
            }
        }

        ArrayList conversions = new ArrayList();

        String[] formats = (String[])
            readableFormats.toArray(StringUtil.EMPTY_LIST);
        // Sorting gives the conversions a fixed order that HashSet iteration would not.
        Arrays.sort(formats);

        // With formats {bmp, jpeg, png} and both writers present, this yields bmp->jpg, bmp->jpeg,
        // bmp->png, jpeg->png, png->jpg and png->jpeg. No format is paired with its own type, and
        // jpg and jpeg count as one.
        for (String readable : formats) {
            if (writableJpeg) {
                if (!"jpg".equals(readable) && !"jpeg".equals(readable)) {
                    conversions.add(readable);
                    conversions.add("jpg");

                    conversions.add(readable);
                    conversions.add("jpeg");
                }
            }

            if (writablePng) {
                if (!"png".equals(readable)) {
                    conversions.add(readable);
                    conversions.add("png");
                }
            }
        }

        this.conversions = (String[])
            conversions.toArray(StringUtil.EMPTY_LIST);
    }

    /**
     * Parameters are accepted and discarded; getParameter always returns null.
     */
    public void setParameter(String name, String value)
    {}

    public String getParameter(String name)
    {
        return null;
    }

    public String[] getImageConversions()
    {
        // Returns the internal array itself, not a copy.
        return conversions;
    }

    public ImageConverter createImageConverter(
        final String inExt, final String outExt)
        throws Exception
    {
        return new ImageConverter() {
            public void convertImage(File file, File outFile)
                throws Exception
            {
                // ImageIO.read returns null when no installed reader accepts the file. Exceptions
                // propagate, and ImageConverterFactories.convertImage catches them and returns
                // null.
                BufferedImage image = ImageIO.read(file);

                ImageWriter writer = ImageConverterFactoryImpl.getImageWriter(
                    ImageTypeSpecifier.createFromRenderedImage(image), outExt);

                if (writer == null) {
                    throw new RuntimeException(
                        "don't know how to convert the image read from " +
                        file + " to format " + outExt.toUpperCase());
                }

                try {
                    // FileImageOutputStream opens the file without truncating it, so an older,
                    // longer file would otherwise keep its trailing bytes.
                    outFile.delete();
                    FileImageOutputStream output = new FileImageOutputStream(outFile);
                    try {
                        writer.setOutput(output);
                        writer.write(image);
                        output.flush();
                    } finally {
                        output.close();
                    }
                } finally {
                    // The writer is disposed even if opening the stream or writing fails; the
                    // inner finally closes the stream first.
                    writer.dispose();
                }
            }
        };
    }

    /**
     * Returns a new writer from the first provider, in registry order, that can encode imageType
     * and lists fileSuffix among its suffixes, compared ignoring case. Returns null if none
     * matches or the category is missing.
     */
    private static ImageWriter getImageWriter(
        final ImageTypeSpecifier imageType, final String fileSuffix)
        throws IOException
    {
        ImageWriter writer = null;

        IIORegistry registry = IIORegistry.getDefaultInstance();

        Iterator iter = null;
        try {
            iter = registry.getServiceProviders(ImageWriterSpi.class,
                new ServiceRegistry.Filter() {
                    public boolean filter(Object provider)
                    {
                        ImageWriterSpi spi = (ImageWriterSpi) provider;

                        if (!spi.canEncodeImage(imageType)) {
                            return false;
                        }

                        String[] fileSuffixes = spi.getFileSuffixes();
                        for (int i = 0; i < fileSuffixes.length; ++i) {
                            if (fileSuffixes[i].equalsIgnoreCase(fileSuffix)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }, true);
        } catch (IllegalArgumentException ignored) {
        }

        if (iter != null && iter.hasNext()) {
            writer = ((ImageWriterSpi) iter.next()).createWriterInstance();
        }

        return writer;
    }
}
