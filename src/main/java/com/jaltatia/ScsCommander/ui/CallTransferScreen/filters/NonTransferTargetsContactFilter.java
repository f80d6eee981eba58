/*
 * Keeps only contacts that are not contact-group entries and that support call operations.
 */
package com.jaltatia.ScsCommander.ui.CallTransferScreen.filters;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;

public class NonTransferTargetsContactFilter extends UniversalContactFilter {
	
	@Override
	protected boolean doMatchTest(UniversalContactDescriptor i_ContactToMatch) {
		// Both tests must hold: a group contact fails even if calls are supported.
		return !i_ContactToMatch.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)
				&& i_ContactToMatch.isCallOperationSupported();
	}

}
