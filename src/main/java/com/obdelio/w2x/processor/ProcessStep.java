package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * The abstract superclass of all the process steps.
 */
public abstract class ProcessStep
{
	/**
	 * Name of this step. Used for debugging purposes as well as for 
	 * grouping the parameters passed to this step.
	 */
	public final String stepName;

	boolean defaultStep;
	
	/**
	 * Constructs a process step.
	 */
	protected ProcessStep(String stepName)
	{
		this.stepName = stepName;
	}
	
	// +-----------------------------------------------------------------------
	// | Overriding Object
	// +-----------------------------------------------------------------------

	public int hashCode()
	{
		// Steps are equal when their names are equal, whatever their class.
		return stepName.hashCode();
	}
	
	public boolean equals(Object other)
	{
		if (other != null && (other instanceof ProcessStep))
			return stepName.equals(((ProcessStep) other).stepName);
		else 
			return false;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(stepName);
		sb.append(" (");
		sb.append(getClass().getName());
		sb.append(')');
		
		return sb.toString();
	}
	
	// +-----------------------------------------------------------------------
	// | Processing
	// +-----------------------------------------------------------------------

	/**
	 * Transforms the input objects received in parameter <code>state</code> 
	 * according to the features of this step and according to the options 
	 * given in <code>parameters</code>. Modifies <code>state</code> 
	 * in order to make the transformed object(s) available to the next step.
	 *
	 * @param state State of the conversion. Array of <code>Object</code>.
	 *  Replaced by the output objects resulting from this step.
	 *
	 * @param parameters Parameters of the conversion.
	 *
	 * @param progressState Current state of the <code>ProgressMonitor</code>.
	 *
	 * @param monitor <code>ProgressMonitor</code> in use.
	 *
	 * @throws CanceledException 
	 *  If method {@link com.obdelio.util.ProgressMonitor#step 
	 *  step} or {@link com.obdelio.util.ProgressMonitor#message 
	 *  message} returned <code>false</code>. 
	 *
	 * @throws Exception 
	 *  If an error occurs while transforming the input object to produce 
	 *  the output objects associated with this step.
	 */
	public abstract void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception;
	
	// +-----------------------------------------------------------------------
	// | Convenience
	// +-----------------------------------------------------------------------

	/**
	 * Calls <code>step</code> and <code>message</code> on progress 
	 * <code>monitor</code> according to the contract of 
	 * <code>ProgressMonitor</code>.
	 * 
	 * @throws CanceledException
	 *  If <code>step</code> or <code>message</code> returns false.
	 *
	 * @see com.obdelio.util.ProgressMonitor
	 */
	protected final void progress(String message, int[] progressState, 
		ProgressMonitor monitor)
		throws CanceledException
	{
		// step() receives the counter value before the increment. The counter is incremented even
		// when the step is canceled.
		if (!monitor.step(progressState[0]++) ||
		    !monitor.message(message, Console.MessageType.VERBOSE))
		{
			throw new CanceledException();
		}
	}

	/**
	 * Reports the parameters of this step as a debug message.
	 */
	protected final void debugParameters(Map<String,String> parameters,
		ProgressMonitor monitor)
		throws CanceledException
	{
		String msg = joinAllParameters(parameters, null, "=", " ");	
		if (msg != null) // no parameters for this step
		{
			if (!monitor.message(msg, Console.MessageType.DEBUG))
			{
				throw new CanceledException();
			}
		}
	}
	
	/*
	 * Joins the parameters of this step, each one as
	 * prefix name separator quoted_value suffix. Returns null if there are 
	 * no parameters for this step.
	 */
	protected final String joinAllParameters(Map<String,String> parameters, 
		String prefix, String separator, String suffix)
	{
		// The trailing dot keeps a step named "convert" from picking up parameters such as
		// "converter.x".
		String step_ = stepName + ".";
		int length = step_.length();

		StringBuilder sb = null;
	
		for (Map.Entry<String,String> entry : parameters.entrySet())
		{
			String name = entry.getKey();
			if (name.startsWith(step_))
			{
				if (sb == null)
					sb = new StringBuilder();

				if (prefix != null)
					sb.append(prefix);
				
				sb.append(name);

				if (separator != null)
					sb.append(separator);

				// With separator "=" and suffix " ", the entry convert.a=1 contributes
				// "convert.a=" followed by the quoted value and a space.
				sb.append(StringUtil.quoteArgument(entry.getValue()));
				
				if (suffix != null)
					sb.append(suffix);
			}
		}
		
		return (sb == null)? null : sb.toString();
	}
	
	// +-----------------------------------------------------------------------
	// | Facilities for accessing the state and the parameters passed to 
	// | this step.
	// |
	// | - state[0] contains the state of this step.
	// | - parameters contains the name-value pairs passed to this step.
	// +-----------------------------------------------------------------------
	
	/**
	 * Signals that <code>state[0]</code> does not contain an instance of 
	 * the expected class.
	 *
	 * @param stateClass Class expected for <code>state[0]</code>.
	 */
	protected final void illegalState(Class<?> stateClass)
		throws IllegalArgumentException
	{
		throw new IllegalArgumentException("step \"" + stepName + "\": " + 
			"state[0] expected to contain an instance of " + stateClass.getName());
	}

	/**
	 * Signals a missing parameter.
	 */
	protected final void missingParameter(String param)
		throws IllegalArgumentException
	{
		throw new IllegalArgumentException("step \"" + stepName + "\": " + 
			"required parameter \"" + parameterName(param) + "\" is missing"); 		
	}
	
	/**
	 * Returns the full name of parameter <code>param</code> of this step.
	 */
	protected final String parameterName(String param)
	{
		StringBuilder sb = new StringBuilder(stepName);
		sb.append('.');
		sb.append(param);

		return sb.toString();
	}
	
	/**
	 * Returns the name-value pairs passed to this step as an 
	 * array of strings.
	 */
	protected final String[] getAllParameters(Map<String,String> parameters)
	{
		String step_ = stepName + ".";
		int length = step_.length();

		ArrayList<String> result = new ArrayList<String>();
		
		for (Map.Entry<String,String> entry : parameters.entrySet())
		{
			String name = entry.getKey();
			if (name.startsWith(step_))
			{
				// Strip the stepName prefix.
				String suffix = name.substring(length);

				result.add(suffix);
				result.add(entry.getValue());
			}
		}
		
		return result.toArray(StringUtil.EMPTY_LIST);
	}
	
	/**
	 * Returns the value of parameter <code>name</code> or 
	 * <code>defaultValue</code> (which may be <code>null</code>) if 
	 * the parameter <code>name</code> was not passed to this step.
	 */
	protected final String getParameter(Map<String,String> parameters,
		String name, String defaultValue)
	{
		name = parameterName(name);
		String value = parameters.get(name);
		if (value == null)
			value = defaultValue;
		
		return value;
	}
	
	/**
	 * Returns the value of a boolean parameter.
	 */
	protected final boolean getBooleanParameter(Map<String,String> parameters,
		String name, boolean defaultValue)
	{
		boolean result = defaultValue;
		
		name = parameterName(name);
		String value = parameters.get(name);
		if (value != null)
		{
			// Matching is case-sensitive. Any other value, such as "True", leaves the default.
			if ("true".equals(value) || "yes".equals(value) || 
			    "on".equals(value) || "1".equals(value))
			{
				result = true;
			}
			else if ("false".equals(value) || "no".equals(value) ||
				     "off".equals(value) || "0".equals(value))
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the value of an integer parameter.
	 *
	 * @param fromIncl Inclusive lower bound for legal values.
	 * @param toIncl Inclusive upper bound for legal values.
	 * @param defaultValue default value returned when the parameter
	 *  <code>name</code> was not found or was not in the range 
	 * <code>[fromIncl...toIncl]</code>.
	 */
	protected final int getIntParameter(Map<String,String> parameters,
		String name, int fromIncl, int toIncl, int defaultValue)
	{
		int result = defaultValue;
		
		name = parameterName(name);
		String value = parameters.get(name);
		if (value != null)
		{
			try
			{
				// Non-numeric and out-of-range values both fall back to defaultValue rather than
				// failing.
				int candidate = Integer.parseInt(value);
				if (candidate >= fromIncl && candidate <= toIncl)
					result = candidate;
			}
			catch (NumberFormatException e)
			{
				// noop
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the {@link java.io.File file} associated with a filename 
	 * parameter.
	 */
	protected final File getFileParameter(Map<String,String> parameters, 
		String name, File defaultValue)
	{
		File result = defaultValue;
		
		name = parameterName(name);
		String value = parameters.get(name);
		if (value != null)
		{
			value = value.trim();
			// A blank value counts as absent and returns defaultValue.
			if (value.length() > 0)
				result = new File(value);
		}
		
		return result;
	}
	
	/**
	 * Returns the {@link java.net.URL URL} associated with a parameter 
	 * interpreted either as a URL or as a file depending on which
	 * interpretation results into a legal URL.
	 */
	protected final URL getURLParameter(Map<String,String> parameters,
		String name, URL defaultValue)
	{
		URL result = defaultValue;

		name = parameterName(name);
		String value = parameters.get(name);
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
				result = urlOrFile(value, null);
		}
		
		return result;
	}
	
	/*
	 * Returns the URL obtained by resolving text (using 
	 * XMLCatalogs.resolveURI()), or the URL of the file referenced by text 
	 * if the URL interpretation fails and this file exists. Returns null 
	 * otherwise.
	 *
	 * base is supposed to be an absolute URL.
	 */
	public static final URL urlOrFile(String text, URL base)
	{
		URL result = null;
		
		if (text != null)
		{
			text = text.trim();
			if (text.length() > 0)
			{
				try
				{
					result = XMLCatalogs.resolveURI(text, base);
				}
				catch (MalformedURLException e)
				{
					// noop
				}
		
				if (result == null)
				{
					// Forward slashes are converted so that a path written with '/' is also found
					// as a file where the separator differs.
					if (text.indexOf('/') >= 0 && File.separatorChar != '/')
						text = text.replace('/', File.separatorChar);
			
					File file = new File(text);
					if (file.exists())
						result = FileUtil.fileToURL(file);
				}
			}
		}
		
		return result;
	}
}
