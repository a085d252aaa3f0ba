package com.garvenor.android.vlcrstreamer;

/**
 * The outcome of Command.SendCommandWithAuth.
 */
public class CommandResult 
{
	public int HttpCode;		// 0 when no answer came
	public String response;		// the body; "timeout" when a poll timed out
	public String etag;			// the answer's ETag header

	@Override
	public String toString()
	{
		return String.format("[%d] etag=%s %s", HttpCode, etag, response);
	}
}
