/*
 * Callback fired when an entry in an expandable list is expanded or collapsed.
 */
package com.jaltatia.ScsCommander.ui.custom.multiselection;

public interface ContactExpansionListener<T extends SelectableEntry> {

	void onEntryExpanded(T contact);

	void onEntryCollapsed(T contact);

}
