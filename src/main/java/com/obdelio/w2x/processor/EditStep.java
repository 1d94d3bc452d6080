package com.obdelio.w2x.processor;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.xed.Script;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Input state[0] must be a Document. Edits it in place with the XED script
 * <tt>xed-url-or-file</tt>, which gets all the other parameters of the step,
 * without their "STEP_NAME." prefix. Output state[0] is the same Document.
 */
public class EditStep extends ProcessStep
{
	public EditStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		// The input type is checked before the parameters, so a wrong state is reported first.
		if (!(state[0] instanceof Document))
			illegalState(Document.class);

		URL scriptURL = getURLParameter(parameters, "xed-url-or-file", null);
		if (scriptURL == null)
			missingParameter("xed-url-or-file");

		progress(Msg.msg("editStep", scriptURL), progressState, monitor);
		debugParameters(parameters, monitor);

		HashMap<String,String> scriptParameters = new HashMap<String,String>();
		// params alternates names and values, so its length is even and params[i+1] always exists.
		String[] params = getAllParameters(parameters);
		for (int i = 0; i < params.length; i += 2)
			scriptParameters.put(params[i], params[i+1]);

		// state[0] is not reassigned; the next step gets the same, now edited, Document.
		new Script(scriptURL).execute((Document) state[0], scriptParameters,
			new ProgressMonitorConsole(monitor));
	}
}
