/*
 * Abstract base for a named agent command that fixes how many mandatory and optional parameters it
 * takes, leaving validation, the progress text and execution to subclasses. The constructor sets
 * the name and both counts through private setters, so they cannot change afterwards; each
 * abstract method receives the caller's actual parameter list.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import java.util.List;

public abstract class ScsCommand 
{
	private String mCommand;
	private int mNumOfMandatoryParams;
	private int mNumOfOptionalParams;
	
	public ScsCommand(String command, int numOfMandatoryParams, int numOfOptionalParams)
	{
		setCommand(command);
		setNumOfMandatoryParams(numOfMandatoryParams);
		setNumOfOptionalParams(numOfOptionalParams);
	}


	private void setCommand(String command)
	{
		this.mCommand = command;
	}

	public String getCommand()
	{
		return mCommand;
	}

	private void setNumOfMandatoryParams(int numOfMandatoryParams)
	{
		this.mNumOfMandatoryParams = numOfMandatoryParams;
	}

	public int getNumOfMandatoryParams()
	{
		return mNumOfMandatoryParams;
	}

	private void setNumOfOptionalParams(int numOfOptionalParams)
	{
		this.mNumOfOptionalParams = numOfOptionalParams;
	}

	public int getNumOfOptionalParams()
	{
		return mNumOfOptionalParams;
	}
	
	public abstract ScsResult executeCommand(ScsAgentService scs, ScsResultListener listener, int listenerReferenceNumber,
			List<String> actualParams);
	
	public abstract String prepareProgressDisplayableMessage(List<String> actualParams);
	
	public abstract boolean validateParams(List<String> actualParams);

}
