/*
 * Finds contacts that stand for the same person and reports them to subclass callbacks. Each
 * heuristic in a list answers which known contacts are equivalent to a given one.
 * findEquivalentContacts merges those answers into one set. Added contacts are filtered by type
 * and then checked. Updated contacts are checked again only if a heuristic says so, in which case
 * the old contact is first detached through removeContactFromCompoundContact. The heuristics keep
 * their own records of contacts they have seen, so removals must be passed on through
 * notifyContactRemovedForCompoundContactDetection, and clear() resets those records.
 */
package com.jaltatia.ScsCommander.CompoundContactDetector;

import com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics.CompoundingHeuristic;
import com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics.EquivalentContact;
import com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics.JidBasedCompoundingHeuristic;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class CompoundContactDetector  {

    private static ScsLog Log = new ScsLog(CompoundContactDetector.class);

    /**
     * Heuristics are consulted in list order; the constructor adds just the JID-based one.
     */
    List<CompoundingHeuristic>  mCompoundingHeuristics = new ArrayList<CompoundingHeuristic>();

    public CompoundContactDetector() {
        mCompoundingHeuristics.add(new JidBasedCompoundingHeuristic());
    }

    public abstract void onCompoundContactDetected(UniversalContactDescriptor newContact,
            HashSet<EquivalentContact> equivalentContacts);

    public abstract void removeContactFromCompoundContact(UniversalContactDescriptor oldContact);

    public void detectCompoundContactForAddedContact(UniversalContactDescriptor newContact) {
        
        // these contact types do not take part in compound contact detection
        if (newContact.isOfType(UniversalContactType.COMPOUND_CONTACT) ||
                newContact.isOfType(UniversalContactType.DIALED_NUMBER_CONTACT) ||
                newContact.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
            return;
        }
        // Asking the heuristics also records the contact in their state (the JID heuristic adds
        // its key), so later contacts can match it even when nothing is found now.
        HashSet<EquivalentContact> equivalentContacts = findEquivalentContacts(newContact);
        if ((equivalentContacts != null) && (equivalentContacts.size() > 0)) {
            onCompoundContactDetected(newContact, equivalentContacts);
        }
    }

    public void detectCompoundContactForUpdatedContact(UniversalContactDescriptor oldContact,
            UniversalContactDescriptor newContact) {
        // Only compound contacts are skipped here; dialed-number and group contacts reach the
        // heuristics, which decide for themselves whether they are candidates.
        if (newContact.isOfType(UniversalContactType.COMPOUND_CONTACT)) {
            return;
        }

        boolean bDetectionRequired = false;
        // The loop stops at the first heuristic that returns true, so heuristics after it are not
        // asked about this update.
        for (CompoundingHeuristic heuristic : mCompoundingHeuristics) {
            bDetectionRequired = heuristic.isReEvaluationRequired(oldContact, newContact);
            if (bDetectionRequired) {
                break;
            }
        }
        if (!bDetectionRequired) {
            return;
        }

        // The old contact is detached from its compound before detection runs on the new data, so
        // it can join a different compound or none.
        removeContactFromCompoundContact(oldContact);

        HashSet<EquivalentContact> equivalentContacts = findEquivalentContacts(newContact);

        if ((equivalentContacts != null) && (equivalentContacts.size() > 0)) {
            onCompoundContactDetected(newContact, equivalentContacts);
        }

    }

    public void notifyContactRemovedForCompoundContactDetection(UniversalContactDescriptor removedContact) {
        for (CompoundingHeuristic heuristic : mCompoundingHeuristics) {
            heuristic.notifyContactRemoved(removedContact);
        }
    }

    /**
     * Returns null, not an empty set, when no heuristic reports any equivalent contact; otherwise
     * it holds the union of all non-empty answers.
     */
    private HashSet<EquivalentContact> findEquivalentContacts(UniversalContactDescriptor newContact) {

        HashSet<EquivalentContact> found = null;

        for (CompoundingHeuristic heuristic : mCompoundingHeuristics) {
            List<EquivalentContact> equivalentContacts = heuristic.getEquivalentContacts(newContact);
            if ((equivalentContacts != null) && (equivalentContacts.size() > 0)) {
                if (found == null) {
                    found = new HashSet<EquivalentContact>();
                }
                found.addAll(equivalentContacts);
            }
        }
        return found;
    }

    /**
     * Only heuristic state is reset; no subclass callback is made.
     */
    public void clear() {
        for (CompoundingHeuristic heuristic : mCompoundingHeuristics) {
            heuristic.clear();
        }
    }
}
