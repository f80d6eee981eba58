/*
 * An item that carries its own selected flag, which the multi-selection adapter sets.
 */
package com.jaltatia.ScsCommander.ui.custom.multiselection;

public interface SelectableEntry {

	public void setSelected(boolean bSelected);

	public boolean isSelected();
}
