package com.obdelio.xml.schematron;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.rng.validate.RNGLoaderImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Provides a grammar and a Schematron which may be used to validate
 * ISO Schematron schemas.
 */
public final class SchematronForSchematron
{
    /**
     * Holds only static accessors and is never instantiated.
     */
    private SchematronForSchematron() {}

    // -----------------------------------------------------------------------

    /**
     * Grammar (Relax NG compact syntax) for ISO Schematron.
     */
    private static SubDocumentType GRAMMAR = null;

    /**
     * Returns a grammar (loaded from a Relax NG schema) for ISO Schematron.
     * Returns null if this grammar cannot be loaded.
     */
    public static SubDocumentType getGrammar()
    {
        // Loaded lazily and cached; after a failure it stays null and the next call tries again.
        // Calls are not synchronized.
        if (GRAMMAR == null) {
            try {
                URL url = SchematronForSchematron.class.getResource("iso-schematron.rnc");
                if (url == null) {
                    throw new RuntimeException("'iso-schematron.rnc' not found");
                }

                RNGLoaderImpl i = new RNGLoaderImpl();
                GRAMMAR = i.loadSubDocumentType(url);

                // The loader returns null on schema errors; the first load error, if there is one,
                // becomes the reported reason.
                if (GRAMMAR == null) {
                    String reason = "'iso-schematron.rnc' has errors";

                    LoadError errors[] = i.getLoadErrors();
                    if (errors != null && errors.length > 0) {
                        reason = LoadErrorImpl.format(errors[0], false);
                    }

                    throw new RuntimeException(reason);
                }

            } catch (Exception e) {
                // Failures are printed to standard error instead of thrown, so callers only see a
                // null result.
                System.err.println("Internal error:cannot load 'iso-schematron.rnc':\n" +
                                   ThrowableUtil.detailedReason(e));
            }
        }

        return GRAMMAR;
    }

    // -----------------------------------------------------------------------

    /**
     * Schematron for ISO Schematron.
     */
    private static Schematron SCHEMATRON = null;

    /**
     * Returns a Schematron containing the rules for ISO Schematron.
     * Returns null if this Schematron cannot be loaded.
     */
    public static Schematron getSchematron()
    {
        // Same lazy, retry-on-failure caching as the grammar, with no synchronization.
        if (SCHEMATRON == null) {
            try {
                URL url = SchematronForSchematron.class.getResource("iso-schematron.sch");
                if (url == null) {
                    throw new RuntimeException("'iso-schematron.sch' not found");
                }

                SchematronLoader i = new SchematronLoader();
                SCHEMATRON = i.load(url);

                if (SCHEMATRON == null) {
                    String reason = "'iso-schematron.sch' has errors";

                    SchematronError errors[] = i.getErrors();
                    if (errors != null && errors.length > 0) {
                        // Only the first loader error is reported, including its location.
                        reason = errors[0].getMessageWithLocation();
                    }

                    throw new RuntimeException(reason);
                }

            } catch (Exception e) {
                System.err.println("Internal error: cannot load 'iso-schematron.sch':\n" +
                                   ThrowableUtil.detailedReason(e));
            }
        }

        return SCHEMATRON;
    }
}
