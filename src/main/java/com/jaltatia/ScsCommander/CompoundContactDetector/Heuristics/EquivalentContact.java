/*
 * Pairs the unique key of a contact found equivalent to another with how certain that match is;
 * heuristics build instances and callers only read them.
 */
package com.jaltatia.ScsCommander.CompoundContactDetector.Heuristics;

import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class EquivalentContact {
    // ordered from most to least certain
    public static enum CertaintyLevel {
        ABSOLUTELY_CERTAIN, ALMOST_CERTAIN, SOMEWHAT_CERTAIN, NOT_SURE, WILD_GUESS;

        /**
         * A lower ordinal means more certain, so ABSOLUTELY_CERTAIN (0) is more certain than
         * WILD_GUESS (4), and a level is never more certain than itself.
         */
        boolean isMoreCertainThan(CertaintyLevel aLevel) {
            return ordinal() < aLevel.ordinal();
        }
    }

    private static ScsLog Log = new ScsLog(EquivalentContact.class);

    private UniqueKey mContactUniqueKey;

    private CertaintyLevel mCertaintyLevel;

    public EquivalentContact(UniqueKey aUniqueKey, CertaintyLevel aCertaintyLevel) {
        mContactUniqueKey = aUniqueKey;
        mCertaintyLevel = aCertaintyLevel;
    }

    public UniqueKey getContactUniqueKey() {
        return mContactUniqueKey;
    }

    public CertaintyLevel getCertaintyLevel() {
        return mCertaintyLevel;
    }

    @Override
    public String toString() {
        return "EquivalentContact [mContactUniqueKey=" + mContactUniqueKey.toString()
                + ", mCertaintyLevel=" + mCertaintyLevel + "]";
    }

}
