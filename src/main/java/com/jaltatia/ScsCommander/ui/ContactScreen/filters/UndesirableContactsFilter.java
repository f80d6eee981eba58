/*
 * Hides the user's own bare JID for every contact type, and the buddy JID for roster contacts,
 * comparing case-insensitively. Both JIDs are read from the agent service at construction and on
 * each later call to inititalizeUndesirableContactJids. While no agent is bound, both are null and
 * every contact passes.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen.filters;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;

/**
 * Filter that removes undesirable contacts out of result
 */
public class UndesirableContactsFilter extends UniversalContactFilter
{
    private String mMyBuddyJid;
    private String mOurBareJid;

    public UndesirableContactsFilter()
    {
        inititalizeUndesirableContactJids();
    }

    /**
     * Always notifies, even when the re-read JIDs are unchanged, so listeners re-filter after
     * every call.
     */
    public void inititalizeUndesirableContactJids()
    {
        ScsAgentService.LocalBinder scsagent = ScsCommander.getInstance().getScsAgent();
        if (scsagent != null)
        {
            mMyBuddyJid = scsagent.getMyBuddyJid();
            mOurBareJid = scsagent.getOurBareJid();
        }
        else
        {
            mMyBuddyJid = null;
            mOurBareJid = null;
        }

        notifyFilterChanged();
    }


    @Override
    protected boolean doMatchTest(UniversalContactDescriptor candidate)
    {
        // The buddy check applies only to roster contacts.
        if (mMyBuddyJid != null && candidate.isOfType(UniversalContactType.ROSTER_CONTACT) && mMyBuddyJid.equalsIgnoreCase(candidate.getBareJid()))
        {
            return false;
        }
        // Unlike the buddy check, this test applies to contacts of every type.
        if (mOurBareJid != null && mOurBareJid.equalsIgnoreCase(candidate.getBareJid()))
        {
            return false;
        }

        return true;
    }
}
