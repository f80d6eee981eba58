/*
 * Tracks a request to set a user's avatar and holds the target JID and image bytes for the caller
 * to read back. The JID is also put on the result Intent under the same key the vCard lookup uses.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

public class SetUserAvatarResponseProcessor extends AsyncResponseProcessor
{
    private String mJid;
    private byte[] mBitmap;

    public SetUserAvatarResponseProcessor(ScsResultListener listener, int handle, String jid, byte[] bitmap)
    {
        super(listener, handle, "SetUserAvatarResult");
        this.mJid = jid;
        this.mBitmap = bitmap;
        getIntent().putExtra("user_vcard_jid", mJid);
    }

    public String getJid()
    {
        return mJid;
    }

    public byte[] getBitmap()
    {
        return mBitmap;
    }
}
