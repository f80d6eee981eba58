/*
 * Decides which contacts are visible by type, online state and roster group, and calls
 * notifyFilterChanged only when a setter actually changes the criteria. Roster contacts are kept
 * apart from the other visible types. A candidate of any listed non-roster type passes at once. A
 * roster contact passes only while roster contacts are enabled, and then must also clear the
 * offline check and the hidden-group check.
 */
package com.jaltatia.ScsCommander.ui.ContactScreen.filters;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactFilter;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;

import java.util.ArrayList;
import java.util.List;

public class ContactTypeAndStateFilter extends UniversalContactFilter
{
    private static ScsLog Log = new ScsLog(ContactTypeAndStateFilter.class);

    private ArrayList<UniversalContactType> mVisibleTypes = new ArrayList<UniversalContactType>();
    private ArrayList<String> mInvisibleRosterGroups = new ArrayList<String>();
    private boolean mbHideOfflineContacts;
    private boolean mRosterContactsVisible = true;

    public void setVisibleContactTypes(ArrayList<UniversalContactType> types)
    {
        // remove deletes one occurrence of the roster type from the caller's list and reports
        // whether one was there. That same list object is then kept as mVisibleTypes.
        boolean visibleRoster = types.remove(UniversalContactType.ROSTER_CONTACT);

        // List equality depends on order, so [A, B] replacing [B, A] counts as a change and
        // triggers a notification.
        if (! types.equals(mVisibleTypes) || visibleRoster != mRosterContactsVisible)
        {
            mVisibleTypes = types;
            mRosterContactsVisible = visibleRoster;
            notifyFilterChanged();
        }
    }

    /**
     * Notifies only on an actual transition, so repeated calls cost nothing.
     */
    public void hideOfflineContacts()
    {
        if (!mbHideOfflineContacts){
            mbHideOfflineContacts = true;
            notifyFilterChanged();
        }
    }

    public void showOfflineContacts()
    {
        if (mbHideOfflineContacts){
            mbHideOfflineContacts = false;
            notifyFilterChanged();
        }
    }

    /**
     * A null argument is treated like an empty list. Names are copied into this filter's own list.
     */
    public void setInvisibleRosterGroups(List<String> invisibleRosterGroupNames)
    {
        if (invisibleRosterGroupNames != null)
        {
            // The comparison depends on order, so the same groups in another order still trigger a
            // notification.
            if (! invisibleRosterGroupNames.equals(mInvisibleRosterGroups))
            {
                mInvisibleRosterGroups.clear();
                mInvisibleRosterGroups.addAll(invisibleRosterGroupNames);
                notifyFilterChanged();
            }
        }
        else
        {
            if (mInvisibleRosterGroups.size() != 0)
            {
                mInvisibleRosterGroups.clear();
                notifyFilterChanged();
            }
        }
    }

    @Override
    protected boolean doMatchTest(UniversalContactDescriptor candidate)
    {
        // A contact matching a listed non-roster type is accepted here, before any offline or
        // group check, even if it is also a roster contact.
        for (UniversalContactType type: mVisibleTypes)
        {
            if (candidate.isOfType(type))
            {
                return true;
            }
        }

        if (mRosterContactsVisible && candidate.isOfType(UniversalContactType.ROSTER_CONTACT))
        {
            if (mbHideOfflineContacts && candidate.getPresence() == XmppPresence.OFFLINE) {
                return false;
            }
            List<String> contactGroups = candidate.getGroups();
            // With no group list, or no hidden groups, the contact passes. Example: groups [Work,
            // Friends] with Work hidden gives true, because Friends is visible; with both hidden
            // it gives false. An empty group list with hidden groups set also gives false.
            if (contactGroups != null && mInvisibleRosterGroups.size() != 0)
            {
                // the contact stays visible only if at least one of its groups is not hidden
                for (String contactGroup: contactGroups)
                {
                    if (! mInvisibleRosterGroups.contains(contactGroup))
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
