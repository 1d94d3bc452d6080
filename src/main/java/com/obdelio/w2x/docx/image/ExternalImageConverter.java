package com.obdelio.w2x.docx.image;

import com.obdelio.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Converts images by running an external command, as specified in system
 * property W2X_IMAGE_CONVERSIONS, e.g. <code>.emf.png convert %I %O</code>.
 * In the command, <code>%I</code> is replaced by the path of the input file
 * and <code>%O</code> by the path of the output file; when the command contains
 * neither, both paths are appended to it. The conversion fails when the
 * command exits with a non-zero status or writes no output file.
 */
public final class ExternalImageConverter
    implements ImageConverterFactory, ImageConverter
{
    private final String[] imageConversions;
    private final String[] command;

    public ExternalImageConverter(String[] imageConversions, String command)
    {
        this.imageConversions = imageConversions;
        // The command is split into arguments once here, so an empty command fails at construction
        // rather than at each conversion.
        this.command = StringUtil.splitArguments(command);
        if (this.command.length == 0) {
            throw new IllegalArgumentException("empty command");
        }
    }

    public void setParameter(String name, String value)
    {}

    public String getParameter(String name)
    {
        return null;
    }

    public String[] getImageConversions()
    {
        return imageConversions;
    }

    /**
     * The extensions are ignored: this one instance performs every pair listed in
     * imageConversions.
     */
    public ImageConverter createImageConverter(String inExt, String outExt)
    {
        return this;
    }

    public void convertImage(File inFile, File outFile)
        throws Exception
    {
        ArrayList<String> args = new ArrayList<String>();
        boolean substituted = false;
        for (String arg : command) {
            // Placeholders may sit inside an argument, e.g. "-o%O". Only when no argument has
            // either placeholder are the input and then the output path appended.
            if (arg.indexOf("%I") >= 0 || arg.indexOf("%O") >= 0) {
                substituted = true;
                arg = StringUtil.replaceAll(arg, "%I", inFile.getPath());
                arg = StringUtil.replaceAll(arg, "%O", outFile.getPath());
            }
            args.add(arg);
        }
        if (!substituted) {
            args.add(inFile.getPath());
            args.add(outFile.getPath());
        }

        // Deleting first means an output file left by an earlier run cannot pass the isFile check
        // below.
        outFile.delete();
        Process process = new ProcessBuilder(args)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the child's standard input gives a command that reads it end of input instead of
        // a wait.
        process.getOutputStream().close();
        int status = process.waitFor();
        // Exit status 0 without an output file still counts as a failure.
        if (status != 0 || !outFile.isFile()) {
            throw new RuntimeException("command '" + String.join(" ", args) +
                                       "' failed with status " + status);
        }
    }
}
