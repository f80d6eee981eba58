/*
 * Lists the XMPP connection states, each tied to a string resource, so getLocalizedString can
 * return user-facing text through the ScsCommander application's resources.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;

public enum ScsXmppConnectionState
{
	XMPP_NOT_CONNECTED(R.string.app_disconnected),
	XMPP_OPERATIONAL(R.string.app_operational),
	XMPP_CONNECTED(R.string.app_connected),
	XMPP_CONNECTING(R.string.app_connecting),
	XMPP_CONNECTION_FAILED(R.string.app_failed);


	  private int mLocalizedScsResultResourceId;

	  private ScsXmppConnectionState(int localizedScsResultResourceId)
	  {
		    mLocalizedScsResultResourceId = localizedScsResultResourceId;
	  }
	  /**
	   * Looks up the string on every call instead of caching it, so the ScsCommander instance must
	   * be available whenever this is called.
	   */
	  public String getLocalizedString()
	  {
		    return ScsCommander.getInstance().getResources().getString(mLocalizedScsResultResourceId);
	  }
}
