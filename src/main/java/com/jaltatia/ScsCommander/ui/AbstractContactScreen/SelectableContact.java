/*
 * Wraps a UniversalContactDescriptor so it can appear as a row in a multi-selection contact list.
 * Selection state is handed off to a SelectableEntryImpl. The wrapper also holds a list header tag
 * and followed/observer flags, which are read once in the constructor for roster contacts. The
 * phone-number queries do not return values; they pass the caller's handler on to the wrapped
 * descriptor, which delivers the result asynchronously. The nested Builder lets generic
 * contact-provider code create these wrappers from descriptors.
 */
package com.jaltatia.ScsCommander.ui.AbstractContactScreen;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ObserverManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptorWrapper;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntryImpl;

import java.util.List;

public class SelectableContact extends
        UniversalContactDescriptorWrapper implements SelectableEntry {

    private static ScsLog Log = new ScsLog(SelectableContact.class);

    SelectableEntry mSelectableEntryImpl = new SelectableEntryImpl();  // selectable functionality is delegated to an instance of SelectableEntryImpl
    /**
     * Null means no header is shown for this row, and isListHeaderTagSet tests exactly that; a
     * SelectableContactSorter's setListHeaderTag is the intended writer.
     */
    private String mListHeaderTag;
    /**
     * These flags are a snapshot taken at construction and change only through the setters below,
     * so later follow or observer changes are not seen unless someone calls the setters.
     */
    private boolean mIsFollowed = false;
    private boolean mIsObserver = false;

    public SelectableContact(UniversalContactDescriptor universalContactDescriptor) {
        super(universalContactDescriptor);

        // Only roster contacts with a non-null bare JID are checked. Any other contact, or a
        // missing follow or observer manager, leaves the matching flag at its default of false.
        if (this.getUniversalContactDescriptor().isOfType(UniversalContactType.ROSTER_CONTACT)) {
            String bareJid = this.getUniversalContactDescriptor().getBareJid();
            if (bareJid != null) {
                ScsFollowManager followMgr = ScsCommander.getInstance().getFollowManager();
                if (followMgr != null) {
                    setFollowedFlag(followMgr.isUserFollowed(bareJid));
                }

                ObserverManager observerMgr = ScsCommander.getInstance().getObserverManager();
                if (observerMgr != null) {
                    setObserverFlag(observerMgr.isObserver(bareJid));
                }
            }
        }
    }

    public void setListHeaderTag(String listHeaderTag) {
        mListHeaderTag = listHeaderTag;
    }

    public String getListHeaderTag() {
        return mListHeaderTag;
    }

    public boolean isListHeaderTagSet() {
        return mListHeaderTag != null;
    }

    public void setFollowedFlag(boolean isFollowed) {
        mIsFollowed = isFollowed;
    }

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public void setObserverFlag(boolean isObserver) {
        mIsObserver = isObserver;
    }

    public boolean isObserver() {
        return mIsObserver;
    }


    public UniqueKey getUniqueKey() {
        return getUniversalContactDescriptor().getUniqueKey();
    }

    /**
     * Callable strings are the descriptor's primary phone numbers, delivered through the handler
     * rather than returned.
     */
    public void getCallableStrings(AsyncResultHandler<List<String>> handler) {
        UniversalContactDescriptor descr = this.getUniversalContactDescriptor();
        // The local variable gives a name to the boolean passed to getPrimaryPhoneNumbers; this
        // wrapper always passes true.
        boolean clipEnabledDigitsOnly = true;
        descr.getPrimaryPhoneNumbers(clipEnabledDigitsOnly, handler);
    }

    public void getPrimaryPhoneNumberType(AsyncResultHandler<Integer> handler){
        this.getUniversalContactDescriptor().getPrimaryPhoneNumberType(handler);
    }

    public void getAvailablePhoneNumberTypes(AsyncResultHandler<List<Integer>> handler){
        this.getUniversalContactDescriptor().getAvailablePhoneNumberTypes(handler);
    }

    @Override
    public void setSelected(boolean isSelected) {
        mSelectableEntryImpl.setSelected(isSelected);

    }

    @Override
    public boolean isSelected() {
        return mSelectableEntryImpl.isSelected();
    }

    /**
     * Implements the provider's generic Builder so code that only knows descriptors can produce
     * SelectableContact instances.
     */
    public static class Builder implements
            com.jaltatia.ScsCommander.UniversalContactProvider.Builder<SelectableContact> {
        @Override
        public SelectableContact newInstance(UniversalContactDescriptor ucd) {
            return new SelectableContact(ucd);
        }
    }
}
