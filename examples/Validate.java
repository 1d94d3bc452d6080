import com.obdelio.misc.DateUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.schematron.Schematron;
import com.obdelio.xml.schematron.SchematronError;
import com.obdelio.xml.schematron.SchematronLoader;
import com.obdelio.xml.validate.Diagnostic;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Example of the Schematron library: validates an XML file against a
 * Schematron schema, in a phase if one is given, and prints the diagnostics.
 * Run it against the built jar:
 * <pre>
 * java -cp target/w2x.jar examples/Validate.java schema.sch doc.xml [phase]
 * </pre>
 */
public class Validate
{
    public static void main(String[] args)
        throws Exception
    {
        SchematronLoader loader = new SchematronLoader();
        // The schema path is the first argument. A null schema means loading failed, and the
        // loader then holds the errors to print.
        Schematron schema = loader.load(new File(args[0]).toURI().toURL());
        if (schema == null) {
            for (SchematronError error : loader.getErrors()) {
                System.err.println(error.getMessageWithLocation());
            }
            System.exit(1);
        }

        // The document path is the second argument.
        Document doc = LoadDocument.load(new File(args[1]).toURI().toURL(), 8*1024,
                                         null, null, null);
        // The optional third argument names the phase. Without it null is passed, and the schema
        // is validated without a phase.
        Diagnostic[] diagnostics = schema.validate(doc, (args.length > 2) ? args[2] : null, null);
        for (Diagnostic diagnostic : diagnostics) {
            System.out.println(diagnostic.getElement().getName().localPart + ": " +
                               diagnostic.getMessage());
        }

        // Truncated to whole seconds, so the ISO-8601 string has no fractional part.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        System.out.println(diagnostics.length + " problem(s), " + DateUtil.format(now));
        // The exit status is 0 only when there were no diagnostics.
        System.exit(diagnostics.length == 0 ? 0 : 1);
    }
}
