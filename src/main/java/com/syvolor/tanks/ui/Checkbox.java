/*
 * A toggle window made of a background child and a check-mark child, where the check mark is
 * visible only while the box is checked. Pointer down captures the pointer and activates the box,
 * and pointer up releases the capture. A click then either flips the state or, when the box
 * belongs to a group, makes it the only checked member of that group.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;

public class Checkbox extends Window {
	private Window m_wBackground;
	private Window m_wCheck;
	private boolean m_bChecked;
	private CheckboxGroup m_Group;
	
	public Checkbox(String id, Window wBackground, Window wCheck, int flags, CheckboxGroup group) {
		super(id, flags);
		
		m_wBackground = wBackground;
		m_wCheck = wCheck;
		m_Group = group;
		
		addChild(m_wBackground);
		addChild(wCheck);
		// The box is sized only after both children are added, so it covers both of them.
		sizeToChildren();

		// New boxes always start unchecked, even when they join a group.
		setChecked(false);
		
		if (m_Group != null) {
			m_Group.add(this);
		}
	}
	
	public boolean isChecked() {
		return m_bChecked;
	}
	
	public void setChecked(boolean bChecked) {
		m_bChecked = bChecked;
		m_wCheck.setVisible(m_bChecked);
	}

	// ------------------------------------------------------------------------
	// Input events
	
	@Override
	public boolean onPointerEvent(PointerEvent e) {
		if (!super.onPointerEvent(e)) {
			UI ui = getRoot();
			
			// 0 = pointer down, 1 = pointer up
			switch (e.action) {
			case PointerEvent.ACTION_DOWN:
				ui.capturePointer(e.id, this);
				activate();
				break;
				
			case PointerEvent.ACTION_UP:
				ui.capturePointer(e.id, null);
				break;
			}
		}
		
		// Every pointer event is reported as handled, whether or not a child took it.
		return true;
	}

	@Override
	public void onClick(InputEvent e) {
		if (m_Group != null) {
			m_Group.setSelectedCheckbox(this);
		} else {
			setChecked(!m_bChecked);
		}
		
		// The checked state is already updated when super.onClick runs.
		super.onClick(e);
	}
}
