/*
 * Binds one ScsCommand to the actual parameter strings of a single invocation, forwards execution
 * and the progress message to that command with those strings, and renders the strings back as one
 * space-separated line.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import java.util.List;

public class ScsCommandInstance 
{
	private ScsCommand mCommand;
	private List<String> mActualCommandData;

	ScsCommandInstance(ScsCommand command, List<String> actualCommandData)
	{
		setActualCommandData(actualCommandData);
		setCommand(command);
	}

	public ScsResult executeCommand(ScsAgentService scs, ScsResultListener listener, int listenerReferenceNumber)
	{
		// A missing command or parameter list yields SCS_INVALID_PARAMS without calling the
		// command; validateParams is not called on this path.
		if ((mCommand != null) && (mActualCommandData != null))
		{
			return	mCommand.executeCommand(scs, listener, listenerReferenceNumber, mActualCommandData);
		}
		else
		{
			return ScsResult.SCS_INVALID_PARAMS;
		}
	}

	public void setActualCommandData(List<String> actualCommandData)
	{
		this.mActualCommandData = actualCommandData;
	}

	public List<String> getActualCommandData()
	{
		return mActualCommandData;
	}

	public String prepareProgressDisplayableMessage()
	{
		return mCommand.prepareProgressDisplayableMessage(mActualCommandData);
	}

	public void setCommand(ScsCommand command)
	{
		this.mCommand = command;
	}

	public ScsCommand getCommand()
	{
		return mCommand;
	}

	public String getActualCommandString()
	{
		String res = new String();

		if (mActualCommandData != null)
		{
			for (String aStr : mActualCommandData)
			{
				// A separator goes in only once res is non-empty, so ["dial", "12"] gives "dial
				// 12", while a leading empty string adds none: ["", "a"] gives "a".
				if (res.length() != 0)
				{
					res += " ";  // append whitespace as a separator between items
				}

				res += aStr;
			}
		}

		return res;
	}

}
