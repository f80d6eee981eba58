/*
 * Groups contacts that share the same bare JID. A map from bare JID to the set of unique keys of
 * candidate contacts seen is the only state. getEquivalentContacts both looks up and records: it
 * returns every other key under the contact's JID at absolute certainty and adds the contact's own
 * key. isReEvaluationRequired and notifyContactRemoved remove keys, and clear() empties the map.
 * Only roster, corporate directory and personal directory contacts with a non-empty JID take part.
 */
package com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JidBasedCompoundingHeuristic implements CompoundingHeuristic {

    private static ScsLog Log = new ScsLog(JidBasedCompoundingHeuristic.class);

    private static final EquivalentContact.CertaintyLevel MATCHING_JID_CERTAINTY_LEVEL = EquivalentContact.CertaintyLevel.ABSOLUTELY_CERTAIN;

    /**
     * JIDs are compared as exact strings; a set can become empty after removals, and its entry
     * then stays in the map and is reused by the next contact with that JID.
     */
    private HashMap<String, Set<UniqueKey>> mRecordedJids = new HashMap<String, Set<UniqueKey>>();

    @Override
    public List<EquivalentContact> getEquivalentContacts(UniversalContactDescriptor newContact) {
        List<EquivalentContact> equivalentContacts = null;
        // Non-candidates are neither matched nor recorded, and get null.
        if (isCandidate(newContact)) {
            Log.d("ScsCommander", "getEquivalentContacts  evaluating " + newContact.getBareJid());

            Set<UniqueKey> contactListForJid = getContactListForJid(newContact.getBareJid());

            if (contactListForJid == null) {
                // The first contact with this JID is recorded and returns null, since there is
                // nothing yet to match.
                createContactListAndAdd(newContact);
            } else {
                boolean bSelfFound = false;
                List<EquivalentContact> equivalentContacts2 = new ArrayList<EquivalentContact>();
                for (UniqueKey existingContactUniqueKey : contactListForJid) {
                    // Skipping the contact's own key keeps an already recorded contact from
                    // matching itself: with the set {A, B}, querying A returns [B], and A is not
                    // added twice.
                    if (!existingContactUniqueKey.equals(newContact.getUniqueKey())) {
                        equivalentContacts2.add(new EquivalentContact(existingContactUniqueKey,
                                MATCHING_JID_CERTAINTY_LEVEL));
                    } else {
                        bSelfFound = true;
                    }
                }
                // When the set held only this contact, the result stays null rather than an empty
                // list.
                if (equivalentContacts2.size() != 0) {
                    equivalentContacts = equivalentContacts2;
                }
                if (!bSelfFound) {
                    contactListForJid.add(newContact.getUniqueKey());
                }
            }
        }
        return equivalentContacts;
    }

    @Override
    public boolean isReEvaluationRequired(UniversalContactDescriptor oldContact,
            UniversalContactDescriptor newContact) {
        boolean newCandidate = isCandidate(newContact);
        boolean oldCandidate = isCandidate(oldContact);

        // A change in candidacy always needs detection; e.g. a roster contact whose JID is cleared
        // loses its key from the old JID set here, and a contact that becomes a candidate gets
        // recorded when detection runs.
        if (newCandidate != oldCandidate) {
            if (oldCandidate) {
                removeContact(oldContact.getBareJid(), oldContact.getUniqueKey());
            }
            return true;
        }

        if (newCandidate && oldCandidate) {
            // Both are candidates, so both JIDs are non-null here; an unchanged JID leaves the
            // record as it is.
            if (!oldContact.getBareJid().equals(newContact.getBareJid())) {
                // de-register old contact
                removeContact(oldContact.getBareJid(), oldContact.getUniqueKey());
                // now trigger a re-evaluation
                return true;
            } else {
                // has no effect
                return false;
            }
        }
        // Neither version is a candidate, so there is nothing recorded to update.
        return false;

    }

    /**
     * An unknown JID is ignored, and removing the last key leaves an empty set in the map.
     */
    private void removeContact(String aBareJid, UniqueKey aUniqueKey) {
        Set<UniqueKey> contactListForJid = getContactListForJid(aBareJid);
        if (contactListForJid != null) {
            contactListForJid.remove(aUniqueKey);
        }
    }

    @Override
    public void notifyContactRemoved(UniversalContactDescriptor removedContact) {
        // The key is removed under the contact's current JID only, so a key recorded under a
        // different JID stays there.
        removeContact(removedContact.getBareJid(), removedContact.getUniqueKey());
    }

    @Override
    public void clear() {
        mRecordedJids.clear();
    }

    private boolean isCandidate(UniversalContactDescriptor aContact) {
        return ((aContact != null) && ((aContact.getBareJid() != null) && (aContact.getBareJid()
                .length() > 0))
                && (aContact.isOfType(UniversalContactType.ROSTER_CONTACT) ||
                        aContact.isOfType(UniversalContactType.CORPORATE_DIR_CONTACT) || aContact
                    .isOfType(UniversalContactType.PERSONAL_DIR_CONTACT))
                );
    }

    /**
     * Returns null when this JID has never been recorded.
     */
    private Set<UniqueKey> getContactListForJid(String aBareJid) {
        Set<UniqueKey> list = mRecordedJids.get(aBareJid);
        return list;
    }

    private Set<UniqueKey> createContactListAndAdd(UniversalContactDescriptor aNewContact) {
        Set<UniqueKey> list = new HashSet<UniqueKey>();
        list.add(aNewContact.getUniqueKey());
        // put would replace an existing set, but this runs only after the lookup for this JID
        // returned null.
        mRecordedJids.put(aNewContact.getBareJid(), list);
        return list;
    }

}
