/*
 * Signals a canceled conversion, carrying the localized cancellation message.
 */
package com.obdelio.w2x.processor;

public final class CanceledException extends Exception
{
	public CanceledException()
	{
		super(Msg.msg("conversionCanceled"));
	}
}
