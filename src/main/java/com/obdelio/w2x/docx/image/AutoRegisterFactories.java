/*
 * Builds a ';'-separated list of image conversions from the W2X_IMAGE_CONVERSIONS system property
 * or a built-in default list, then parses each entry and registers a factory for it with
 * ImageConverterFactories. An entry is a leading '.', dot-separated input/output extension pairs,
 * a space, then either 'java:' with a factory class name and optional name/value parameters, or
 * any other text, which goes to ExternalImageConverter. Malformed entries are skipped silently,
 * and load or registration failures are printed to standard error only when trace is on.
 */
package com.obdelio.w2x.docx.image;

import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;

final class AutoRegisterFactories
{
    /**
     * Default entries in the same syntax registerAll parses; the EMF/WMF-to-PNG entry is present
     * only on Windows.
     */
    public static final String DEFAULT_IMAGE_CONVERSIONS;

    static
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(".wmf.svg java:com.obdelio.w2x_ext.wmf_converter.WMFConverterFactory");

        if (SystemUtil.IS_WINDOWS) {
            buffer.append(";.emf.png.wmf.png");
            buffer.append(" java:com.obdelio.w2x_ext.emf2png.EMF2PNG resolution 0");
        }

        buffer.append(";.tiff.png java:com.obdelio.w2x.docx.image.ImageConverterFactoryImpl");

        DEFAULT_IMAGE_CONVERSIONS = buffer.toString();
    }

    AutoRegisterFactories()
    {}

    public static void registerAll(boolean trace)
    {
        ////////////////////////////////////////////////////////////////////////
        // Determine what must be registered.
        ////////////////////////////////////////////////////////////////////////

        String specs =
            System.getProperty("W2X_IMAGE_CONVERSIONS");

        // The property value is trimmed in place, and a missing or blank value takes the default
        // branch. '-' registers nothing, and a '+' entry at the start, end or middle expands to
        // the default list, so '.a.b X;+' becomes '.a.b X;' followed by the defaults. Any other
        // value replaces the defaults entirely.
        if (specs != null && ((specs = specs.trim()).length() != 0)) {
            if ("-".equals(specs)) {
                // Register nothing.
                return;
            } else if (specs.startsWith("+;")) {
                // Insert DEFAULT_IMAGE_CONVERSIONS at beginning.
                specs = DEFAULT_IMAGE_CONVERSIONS + ";" + specs.substring(2);
            } else if (specs.endsWith(";+")) {
                // Append DEFAULT_IMAGE_CONVERSIONS.
                specs = specs.substring(0, specs.length() - 2) +
                    ";" + DEFAULT_IMAGE_CONVERSIONS;
            } else {
                int i = specs.indexOf(";+;");
                if (i >= 0) {
                    // Insert DEFAULT_IMAGE_CONVERSIONS at middle.
                    specs = specs.substring(0, i) +
                        ";" + DEFAULT_IMAGE_CONVERSIONS +
                        ";" + specs.substring(i + 3);
                } else {
                    // Replace DEFAULT_IMAGE_CONVERSIONS.
                }
            }
        } else {
            // Use DEFAULT_IMAGE_CONVERSIONS.
            specs = DEFAULT_IMAGE_CONVERSIONS;
        }

        ////////////////////////////////////////////////////////////////////////
        // Register factories. Note that things are registered in reverse order
        // of their appearance in specs, so that the factories specified first
        // are the ones found first by ImageConverterFactories.get.
        ////////////////////////////////////////////////////////////////////////

        String[] factorySpecs = StringUtil.split(specs, ';');

        // register appends and ImageConverterFactories.get scans from the end, so walking
        // backwards here makes the earliest entry win when two claim the same conversion.
        for (int i = factorySpecs.length - 1; i >= 0; --i) {
            String spec = factorySpecs[i].trim();

            // Empty entries and those without a leading '.', such as a '+' in an unsupported
            // position, are ignored. The check runs before URI decoding, so the dot must be
            // literal.
            if (spec.length() == 0 || !spec.startsWith(".")) {
                continue;
            }

            spec = URIComponent.decode(spec, "UTF-8");

            // The first space separates the extension list from the converter type; an entry
            // without one is skipped.
            int j = spec.indexOf(' ');
            if (j < 0) {
                continue;
            }

            String[] imageConversions = StringUtil.split(spec.substring(1, j), '.');
            String type = spec.substring(j + 1).trim();

            // At this point:
            //
            // imageConversions: input/output extension pairs, e.g.
            //     { "emf", "png", "wmf", "png" };
            // type: java:my_package.MyImageConverterFactory; java:my_package.MyImageConverterFactory arg1 arg2 arg3.

            if (imageConversions.length < 2 ||
                (imageConversions.length % 2) != 0) {
                // Must be at least 1 conversion.

                continue;
            }

            if (type.length() == 0) {
                continue;
            }

            if (type.startsWith("java:")) {
                // Explicitly specified ImageConverterFactory.

                String className = type.substring(5);

                // Look for any parameters following class name.
                String[] parameterPairs = null;

                // Only the first space splits the class name from its parameters, so 'X resolution
                // 0' gives className 'X' and parameters 'resolution 0'.
                int k = className.indexOf(' ');
                if (k > 0) {
                    String parameters = className.substring(k + 1).trim();
                    className = className.substring(0, k);

                    if (parameters.length() > 0) {
                        parameterPairs = StringUtil.splitArguments(parameters);
                            // Array containing parameter names and values.
                    }
                }

                // Try loading the ImageConverterFactory.

                ImageConverterFactory factory;

                // Catching Throwable means that a missing class, a class of the wrong type, a
                // missing no-arg constructor or a failing setParameter each just skips this entry.
                // The factory is registered only after every parameter has been set.
                try {
                    factory = (ImageConverterFactory)
                        Class.forName(className).getDeclaredConstructor().newInstance();

                    if (parameterPairs != null) {
                        // Rounds down to an even count so that an unmatched trailing name is
                        // ignored: 3 elements give 2, one name/value pair.
                        int numParams = (parameterPairs.length / 2) * 2;

                        for (k = 0; k < numParams; k += 2) {
                            factory.setParameter(
                                parameterPairs[k],
                                parameterPairs[k + 1]);
                        }
                    }

                    // Register it.
                    ImageConverterFactories.register(factory);
                } catch (Throwable e) {
                    if (trace) {
                        System.err.println("AutoRegisterFactories>>> cannot register '" + spec + "': " +
                            ThrowableUtil.reason(e));
                    }
                }
            } else {
                // Externally specified ImageConverter.
                try {
                    // Register it.
                    ImageConverterFactories.register(
                        new ExternalImageConverter(imageConversions, type));
                } catch (Exception e) {
                    if (trace) {
                        System.err.println("AutoRegisterFactories>>> cannot register '" + spec + "': " +
                            ThrowableUtil.reason(e));
                    }
                }
            }
        }
    }
}
