package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.load.LoadDocument;

import java.io.File;
import java.util.Map;

/**
 * Input state[0] must be an XML File. Output state[0] is the Document loaded
 * from it. Mainly used to test XED scripts.
 */
public class LoadStep extends ProcessStep
{
	public LoadStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		// The File is checked before any progress is reported.
		if (!(state[0] instanceof File))
			illegalState(File.class);
		File file = (File) state[0];

		progress(Msg.msg("loadStep", file), progressState, monitor);
		debugParameters(parameters, monitor);

		// state[0] now holds the Document; later steps no longer see the File.
		state[0] = LoadDocument.load(FileUtil.fileToURL(file), 64*1024, 
			null, null, null);
	}
}
