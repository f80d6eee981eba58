/*
 * Pairs the app's two directory kinds with the PAUC parser's DirectoryTypeEnum, ENTERPRISE with
 * corporate and PERSONAL with personal, and converts in both directions.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import org.renratro.commons.paucparser.messages.complextypes.DirectoryType.DirectoryTypeEnum;

public enum ScsDirectoryType 
{	ENTERPRISE	(DirectoryTypeEnum.corporate),
	PERSONAL	(DirectoryTypeEnum.personal);
	
	private DirectoryTypeEnum mCorrespondingPaucValue;
	
	private ScsDirectoryType(DirectoryTypeEnum correspondingPaucValue)
	{
		mCorrespondingPaucValue = correspondingPaucValue;
	}
	
	public DirectoryTypeEnum toPaucDirectoryType()
	{
		return mCorrespondingPaucValue;
	}

	/**
	 * Linear scan over both constants; any PAUC value other than corporate or personal, including
	 * null, throws instead of returning a default.
	 */
	public static ScsDirectoryType fromPaucDirectoryType(
			DirectoryTypeEnum directoryTypeEnum) throws Exception
	{
        for(ScsDirectoryType scsDirectoryType: values())
        {
            if (scsDirectoryType.toPaucDirectoryType() == directoryTypeEnum )
            {
                return scsDirectoryType;
            }
        }
        throw new Exception("No ScsDirectoryType corresponding to PAUC DirectoryTypeEnum "  + directoryTypeEnum);
	}

	
}
