/*
 * Radio-style group: it keeps a list of checkboxes and the selected one, and selecting a box
 * checks it and unchecks every other member.
 */
package com.syvolor.tanks.ui;

import java.util.Vector;

public class CheckboxGroup {
	private Vector m_Checkboxes;
	private Checkbox m_wSelected;
	
	public CheckboxGroup() {
		m_Checkboxes = new Vector();
		m_wSelected = null;
	}
	
	public void add(Checkbox cb) {
		m_Checkboxes.addElement(cb);
	}
	
	public void remove(Checkbox cb) {
		m_Checkboxes.removeElement(cb);
	}
	
	public void setSelectedCheckbox(Checkbox wSelected) {
		m_wSelected = wSelected;

		int count = m_Checkboxes.size();
		
		for (int index = 0; index < count; index++) {
			Checkbox cb = (Checkbox)m_Checkboxes.elementAt(index);
			// Passing null unchecks every member.
			cb.setChecked(cb == m_wSelected);
		}
	}
	
	public Checkbox getSelectedCheckbox() {
		return m_wSelected;
	}
	
	public void setSelectedIndex(int index) {
		// An index outside the list makes elementAt throw.
		Checkbox cb = (Checkbox)m_Checkboxes.elementAt(index);
		setSelectedCheckbox(cb);
	}
	
	public int getSelectedIndex() {
		// Returns -1 when nothing is selected or when the selected box has since been removed.
		return m_Checkboxes.indexOf(m_wSelected);
	}
}
