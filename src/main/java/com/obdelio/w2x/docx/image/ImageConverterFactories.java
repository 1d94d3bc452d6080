package com.obdelio.w2x.docx.image;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;

/**
 * Static entry point for image conversions.
 *
 * <p>Example:&nbsp;converting WMF file
 * <code>word/media/image1.wmf</code> to a more widely supported format.
 *
 * <pre>
 * File wmfFile = new File(directory, "word/media/image1.wmf");
 *
 * File svgFile = ImageConverterFactories.convertImage(wmfFile, null);
 * if (svgFile != null &amp;&amp; svgFile.canRead()) {
 *     ... write it back to the DOCX zip file
 * } else {
 *     ... whatever
 * }
 * </pre>
 *
 * <p>More image conversions can be registered using {@link #register}.
 */
public final class ImageConverterFactories
{
    /**
     * True if <code>System.getProperty("W2X_TRACE")</code> contains
     * "image" or "all".
     */
    public static final boolean trace;

    /**
     * Guards both the replacement of the factories array in register and the scans in get.
     */
    private static final Object LOCK = new Object();

    /**
     * Never modified in place. register installs a new, longer copy.
     */
    private static ImageConverterFactory[] factories =
        new ImageConverterFactory[0];

    static {
        String traceOptions = System.getProperty("W2X_TRACE");
        // Plain substring match, so "image" anywhere in the value, e.g. "foo,image", enables
        // tracing.
        trace = (traceOptions != null) &&
            ((traceOptions.indexOf("image") >= 0) ||
             (traceOptions.indexOf("all") >= 0));

        // Runs once, on first use of this class, after trace is set so that auto-registration
        // failures can be reported.
        AutoRegisterFactories.registerAll(trace);
    }

    // cannot instantiate
    private ImageConverterFactories()
    {}

    /**
     * Registers the specified ImageConverterFactory. Built-in image
     * conversions are registered automatically. Use this method to register
     * other eventual image conversions.
     *
     * @param factory add this factory to the end of the list of registered
     * factories
     */
    public static void register(ImageConverterFactory factory)
    {
        synchronized (LOCK) {
            trace("registering ImageConverterFactory \"" +
                  toString(factory) + "\"...");

            int n = factories.length;

            // Grows by one per registration, so each call copies all existing entries.
            ImageConverterFactory[] temp = new ImageConverterFactory[n + 1];
            System.arraycopy(factories, 0, temp, 0, n);
            temp[n] = factory;

            factories = temp;
        }
    }

    private static void trace(String message)
    {
        if (trace) {
            System.err.println("ImageConverterFactories>>> " + message);
        }
    }

    private static String toString(ImageConverterFactory factory)
    {
        // Requires an even-length array of input/output pairs, otherwise reading i + 1 fails.
        StringBuilder buf = new StringBuilder(factory.getClass().getName());

        buf.append('[');
        String[] imageConversions = factory.getImageConversions();
        for (int i = 0; i < imageConversions.length; i += 2) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(imageConversions[i]);
            buf.append("->");
            buf.append(imageConversions[i + 1]);
        }
        buf.append(']');

        return buf.toString();
    }

    /**
     * Scans from the last registered factory, so later registrations take precedence over earlier
     * ones for the same pair. Extensions match case-insensitively. Returns null when nothing
     * matches.
     */
    public static ImageConverterFactory get(String extension, String outExt)
    {
        synchronized (LOCK) {
            for (int i = factories.length - 1; i >= 0; --i) {
                ImageConverterFactory factory = factories[i];

                String[] imageConversions = factory.getImageConversions();
                for (int j = 0, n = imageConversions.length; j < n; j += 2) {
                    String e1 = imageConversions[j];
                    String e2 = imageConversions[j + 1];

                    if (e1.equalsIgnoreCase(extension) &&
                        e2.equalsIgnoreCase(outExt)) {

                        return factory;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Converts an image file to a more widely supported format, preferably
     * to one of the specified preferredExtensions. For example,
     * <code>word/media/image7.wmf</code> may be converted to
     * <code>word/media/image7.svg</code>.
     *
     * @param imageFile referring to the image file to convert. Nothing is
     * converted if its extension is missing or is gif, png, jpg, jpeg or svg.
     *
     * @param preferredExtensions the method tries converting the input image
     * to one of these extensions, in order. The first one for which a
     * conversion is available is selected.
     *
     * <p>Default (when null):&nbsp;<code>{ "svg", "png", "jpeg" }</code>.
     *
     * @return File referring to new file produced by this method. Null if the
     * conversion failed or was not performed.
     */
    public static File convertImage(File imageFile, String[] preferredExtensions)
    {
        String inputExt = FileUtil.getExtension(imageFile);

        if (inputExt == null || inputExt.length() == 0) {
            return null;
        }

        // Formats already widely supported are left unconverted.
        if ("gif".equalsIgnoreCase(inputExt) ||
            "png".equalsIgnoreCase(inputExt) ||
            "jpg".equalsIgnoreCase(inputExt) ||
            "jpeg".equalsIgnoreCase(inputExt) ||
            "svg".equalsIgnoreCase(inputExt)) {
            // Do not convert.
            return null;
        }

        ImageConverterFactory factory = null;
        String outputExt = null;

        if (preferredExtensions == null) {
            preferredExtensions = DEFAULT_PREFERRED_EXTENSIONS;
        }

        // The first preferred extension that has a factory wins. With the defaults, "wmf" is tried
        // as svg, then png, then jpeg.
        for (String pe : preferredExtensions) {
            factory = get(inputExt, pe);

            if (factory != null) {
                outputExt = pe;
                break;
            }
        }

        if (factory == null) {
            // No conversion found.
            return null;
        }

        // Output goes beside the input with the same base name, e.g. image7.wmf gives image7.svg.
        File outputFile = FileUtil.setExtension(imageFile, outputExt);

        // At this point:
        // factory: NonNull
        // inputExt: wmf
        // outputExt: svg
        // outputFile: word/media/image7.svg

        trace("converting \"" + imageFile + "\" to \"" + outputFile + "\"...");

        // Any failure from creating or running the converter yields null. The cause is only
        // traced.
        try {
            ImageConverter converter =
                factory.createImageConverter(inputExt, outputExt);

            converter.convertImage(imageFile, outputFile);

            return outputFile;
        } catch (Exception e) {
            trace("cannot convert \"" + imageFile + "\" to \"" +
                  outputFile + "\": " + ThrowableUtil.detailedReason(e));
            return null;
        }
    }

    /**
     * Used when the caller passes null. The order sets the preference.
     */
    private static final String[] DEFAULT_PREFERRED_EXTENSIONS =
    {
        "svg",
        "png",
        "jpeg"
    };
}
