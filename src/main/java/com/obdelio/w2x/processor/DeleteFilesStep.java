package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * Deletes the files or folders named by parameter <tt>files</tt>, separated
 * by the path separator of the platform (':' or ';'). Those which do not
 * exist are ignored. state[0] is left as it is.
 */
public class DeleteFilesStep extends ProcessStep
{
	public DeleteFilesStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		String files = getParameter(parameters, "files", null);
		// There is no default: the step needs files to know what to delete.
		if (files == null)
			missingParameter("files");

		progress(Msg.msg("deleteStep", files), progressState, monitor);
		debugParameters(parameters, monitor);

		// Each entry is trimmed, and blank entries, e.g. from "a;;b" or a trailing separator, are
		// skipped.
		for (String path : StringUtil.split(files, File.pathSeparatorChar))
		{
			if (path.trim().length() > 0)
				FileUtil.deleteFileOrDir(new File(path.trim()));
		}
	}
}
