/*
 * Directory contact backed by the server's enterprise directory; the inherited code does the work,
 * and this subclass only names which directory type applies.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsDirectoryType;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.List;

/**
 * A descriptor capable of dealing with corporate contact type. 
 * 
 */
public class CorporateDirectoryContactDescriptor extends ServerBasedDiretoryContactDescriptor {
	
    private static ScsLog Log = new ScsLog(CorporateDirectoryContactDescriptor.class);
    
	public CorporateDirectoryContactDescriptor(UniversalContactType type,
			String key, String displayName, XmppPresence presence,
			String avatarUrl, Trit userBlocked, Trit userRegistered,
			Trit assignableToContactGroup, List<String> multimediaTypes) {
		super(type, key, displayName, presence, avatarUrl, userBlocked,
				userRegistered, assignableToContactGroup, multimediaTypes);
	}
	
	@Override
	protected ScsDirectoryType getCorrespondingScsDirectoryType() {
    	// Supplies ENTERPRISE as the directory type to the inherited
    	// ServerBasedDiretoryContactDescriptor code.
    	return ScsDirectoryType.ENTERPRISE;
    }
}
