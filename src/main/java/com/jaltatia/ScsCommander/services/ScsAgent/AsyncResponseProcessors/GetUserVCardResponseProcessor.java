/*
 * Reports the result of a vCard lookup for one JID. The JID goes on the Intent at construction,
 * processResult stores the fetched card, and sendResponse attaches the card before the base
 * broadcast.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors;

import android.content.Context;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;

public class GetUserVCardResponseProcessor extends AsyncResponseProcessor
{
    private UserVCard mVCard;
    private String mJid;

    public GetUserVCardResponseProcessor(ScsResultListener listener, int handle, String jid)
    {
        super(listener, handle, "GetUserVCardResult");
        this.mJid = jid;
        getIntent().putExtra("user_vcard_jid", mJid);
    }

    @Override
    public void sendResponse(Context context, ScsResult scsResult)
    {
        // If processResult was never called, the card extra is null.
        getIntent().putExtra("user_vcard", mVCard);

        super.sendResponse(context, scsResult);
    }

    public String getJid()
    {
        return mJid;
    }

    public void processResult(UserVCard vCard)
    {
        mVCard = vCard;
    }
}
