package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.docx.toxhtml.ResourceDirectory;
import com.obdelio.w2x.docx.toxhtml.Translator;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.util.Map;

/**
 * Input state[0] must be the .docx File. Output state[0] is the XHTML Document.
 */
public class ConvertStep extends ProcessStep
{
	public static final Name RESOURCE_DIRECTORY_PROP = 
		Name.get("convert.resource-directory");

	/**
	 * Constructs a step for converting a .docx file to an XHTML document 
	 * represented as an <code>com.obdelio.xml.doc.Document</code>.
	 * 
	 * @param stepName Name of the step.
	 */
	public ConvertStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters, 
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		if (!(state[0] instanceof File))
			illegalState(File.class);
		File docxFile = (File) state[0];		
					
		// Null when the parameter is absent or blank. The translator then gets no main stylesheet
		// file and no source URL is set.
		File mainStylesheet = getFileParameter(parameters, "xhtml-file", null);
			
		progress(Msg.msg("convertStep", docxFile), progressState, monitor);
		
		// This runs before the removal below, so the debug output still lists xhtml-file.
		debugParameters(parameters, monitor);
		
		// Pass only the translator parameters to the translator.		
		parameters.remove(parameterName("xhtml-file"));
		
		Translator translator = new Translator();
		translator.setConsole(new ProgressMonitorConsole(monitor));		
		try
		{
			translator.parseParameters(getAllParameters(parameters));
		}
		catch (IllegalArgumentException e)
		{
			// Prefixes the step name so the user can tell which step's parameters were rejected.
			throw new IllegalArgumentException("step \"" + stepName + "\": " +
				ThrowableUtil.reason(e));
		}		
		
		ResourceDirectory resDir = new ResourceDirectory();
		
		Document doc = translator.translate(docxFile, mainStylesheet, resDir);
		
		// Stored on the document so that later steps working on this Document can reach the
		// resources collected during translation.
		doc.putProperty(RESOURCE_DIRECTORY_PROP, resDir);
		
		// Also set the XHTML file URL as the source URL of the document.
		if (mainStylesheet != null)
		{
			doc.putProperty(Constants.SOURCE_URL_PROPERTY, 
				FileUtil.fileToURL(mainStylesheet));
		}
				
		state[0] = doc;
	}
}
