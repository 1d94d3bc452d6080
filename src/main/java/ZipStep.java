/*
 * Archives the directory holding the file passed as first argument into the zip named by
 * "out-file", then deletes that directory and puts the archive in its place in the arguments. A
 * source directory that does not match the output path stops the step before anything is written.
 */
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.Zip;
import com.obdelio.w2x.processor.CanceledException;
import com.obdelio.w2x.processor.ProcessStep;

import java.io.File;
import java.util.Map;

public class ZipStep extends ProcessStep
{
    public ZipStep(String name)
    {
        super(name);
    }

    public void process(
        Object[] arguments,
        Map<String,String> parameters,
        int[] state, ProgressMonitor monitor) throws Exception
    {
        // Without an "include-top-dir" parameter, the top directory is included.
        boolean includeTopDir = getBooleanParameter(parameters, "include-top-dir",
                                                    true);
        File outFile = getFileParameter(parameters, "out-file", null);
        if (outFile == null)
            missingParameter("out-file");

        if (!(arguments[0] instanceof File))
            illegalState(File.class);

        // The source directory must be the output file without its extension.
        File inDir = ((File) arguments[0]).getParentFile();
        // For example, an out-file of "book.zip" requires the argument's parent to be an existing
        // directory "book".
        if (inDir == null || !inDir.isDirectory() ||
            !inDir.equals(FileUtil.setExtension(outFile, null))) {

            throw new RuntimeException(
                "internal error: '" + inDir +
                "', not the expected source directory");
        }

        progress("Archiving '" + inDir + "' to '" + outFile + "'...",
                 state, monitor);
        debugParameters(parameters, monitor);

        Zip.zip(inDir, includeTopDir, null, outFile);

        // A false return means cancellation, so the archive exists but the directory is kept.
        if (!monitor.message( "Deleting '" + inDir + "'...", 
                              Console.MessageType.DEBUG))
            throw new CanceledException();

        FileUtil.deleteDir(inDir);
        // Later steps receive the archive instead of the original input file.
        arguments[0] = outFile;
    }
}
