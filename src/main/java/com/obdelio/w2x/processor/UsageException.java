package com.obdelio.w2x.processor;

import com.obdelio.util.URLUtil;

import java.net.URL;

/**
 * Thrown when the options of the processor are wrong. Carries what is needed
 * to print the usage of the w2x command.
 */
public final class UsageException extends Exception
{
	/**
	 * The documentation of the options.
	 */
	public final String optionsDoc;

	/**
	 * The error; may be null.
	 */
	public final String error;

	/**
	 * The options file containing the error; may be null.
	 */
	public final URL errorURL;

	public UsageException(String optionsDoc, String error, URL errorURL)
	{
		// No usage text here, so the message holds only the error part, or is empty when error is
		// null.
		super(joinMessage(null, error, errorURL));
		this.optionsDoc = optionsDoc;
		this.error = error;
		this.errorURL = errorURL;
	}

	/**
	 * Returns the error, prefixed by the options file containing it, if any,
	 * followed by the usage text, if any.
	 */
	public static String joinMessage(String usageText, String error, URL errorURL)
	{
		StringBuilder sb = new StringBuilder();
		if (error != null)
		{
			sb.append("Error: ");
			if (errorURL != null)
			{
				sb.append(URLUtil.toLabel(errorURL));
				sb.append(": ");
			}
			sb.append(error);
		}
		if (usageText != null)
		{
			// For error "x", no URL and usage "u" this gives "Error: x\n\nu".
			if (sb.length() > 0)
				sb.append("\n\n");
			sb.append(usageText);
		}
		return sb.toString();
	}
}
