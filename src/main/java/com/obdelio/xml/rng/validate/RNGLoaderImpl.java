/*
 * Compiles a compact-syntax Relax NG grammar with Jing, collecting the errors Jing reports into a
 * list that getLoadErrors exposes after each load.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.validate.SubDocumentType;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.CompactSchemaReader;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Loads a Relax NG grammar written in the compact syntax, with Jing.
 */
public final class RNGLoaderImpl
{
    /**
     * Errors of the latest loadSubDocumentType call only, as each call clears them first.
     */
    private final ArrayList<LoadError> errors = new ArrayList<LoadError>();

    /**
     * A grammar loaded by Jing.
     */
    public static final class Grammar implements SubDocumentType
    {
        public final Schema schema;

        Grammar(Schema schema)
        {
            this.schema = schema;
        }
    }

    /**
     * Returns the grammar found at <code>url</code>; null if it has errors,
     * see {@link #getLoadErrors}.
     */
    public SubDocumentType loadSubDocumentType(URL url)
    {
        errors.clear();
        PropertyMapBuilder properties = new PropertyMapBuilder();
        properties.put(ValidateProperty.ERROR_HANDLER, new ErrorHandler() {
            // Warnings are discarded; only errors and fatal errors are recorded.
            public void warning(SAXParseException e)
            {
            }

            public void error(SAXParseException e)
            {
                errors.add(new LoadErrorImpl(e));
            }

            public void fatalError(SAXParseException e)
            {
                errors.add(new LoadErrorImpl(e));
            }
        });
        try {
            Schema schema = CompactSchemaReader.getInstance().createSchema(
                new InputSource(url.toExternalForm()), properties.toPropertyMap());
            // A schema is accepted only if the handler recorded no error while it was being
            // created.
            if (errors.isEmpty()) {
                return new Grammar(schema);
            }
        } catch (Exception e) {
            // When the handler has already recorded errors, those are kept as the report and the
            // exception adds nothing; otherwise the exception becomes one error for the whole
            // file, with line and column -1.
            if (errors.isEmpty()) {
                errors.add(new LoadErrorImpl(ThrowableUtil.reason(e),
                                             url.toExternalForm(), -1, -1));
            }
        }
        return null;
    }

    public LoadError[] getLoadErrors()
    {
        // Returns a new array, so callers cannot change the stored list.
        return errors.toArray(new LoadError[0]);
    }
}
