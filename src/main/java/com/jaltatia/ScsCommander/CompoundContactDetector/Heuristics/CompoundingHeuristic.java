/*
 * Contract for one rule that finds contacts equivalent to a given contact, keeping its own record
 * of contacts seen and updating it on changes, removals and clear().
 */
package com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;

import java.util.List;

public interface CompoundingHeuristic {
    List<EquivalentContact> getEquivalentContacts(UniversalContactDescriptor newContact);

    boolean isReEvaluationRequired(UniversalContactDescriptor oldContact,
            UniversalContactDescriptor newContact);

    void notifyContactRemoved(UniversalContactDescriptor removedContact);

    void clear();
}
