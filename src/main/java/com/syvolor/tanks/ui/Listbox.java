/*
 * Shows a scrolling list of names through a fixed set of ListboxTextItem rows stacked by
 * VerticalManager. Names and rows are kept apart, filled by addItem and addItemSlot. Clicks,
 * scrollList and selectName move the selected index, and each of these only sets m_bDirtyList.
 * cleanList recomputes the visible range and row labels lazily on the next render, so several
 * changes between frames cost one update.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;

import java.util.Vector;

public class Listbox extends VerticalManager {
	private Vector m_ItemSlots = new Vector();
	private Vector m_ItemNames = new Vector();
	private int m_ScrollPos = 0;
	private int m_SelectedIndex = 0;
	private boolean m_bDirtyList;
	
	public Listbox(String id, int flags) {
		super(id, flags);
	}
	
	/**
	 * Scrolls just far enough to keep the selection visible: with 4 rows, scroll 0 and selection
	 * 5, scrollDiff is 5, so scroll becomes 2 and the rows show items 2 to 5.
	 */
	private void cleanList() {
		if(m_bDirtyList) {
			if(m_SelectedIndex < m_ScrollPos) {
				m_ScrollPos = m_SelectedIndex;
			}
			else {
				int numSlots = m_ItemSlots.size();
				int scrollDiff = m_SelectedIndex - m_ScrollPos;
				if(scrollDiff >= numSlots) {
					m_ScrollPos = m_SelectedIndex - numSlots+1;
				}
			}
			
			int itemList = m_ScrollPos;
			for(int index=0; index<m_ItemSlots.size(); index++, itemList++) {
				ListboxTextItem itemSlot = (ListboxTextItem)m_ItemSlots.elementAt(index);
				// Rows past the end of the names get an empty label.
				String label = "";
				if(itemList >= 0 && itemList < m_ItemNames.size()) {
					label = (String)m_ItemNames.elementAt(itemList);
				}
				itemSlot.select(itemList == m_SelectedIndex);
				itemSlot.setText(label);
			}
			
			m_bDirtyList = false;
		}
	}
	
	private void selectItemSlot(Window w) {
		for(int index=0; index<m_ItemSlots.size(); index++) {
			// Matches by identity, since the click listener hands back the clicked row itself.
			if(m_ItemSlots.elementAt(index) == w) {
				selectItemSlot(index);
				break;
			}
		}
	}
	
	private void selectItemSlot(int slotIndex) {
		// A row index becomes an item index through the current scroll, so a blank row past the
		// end yields an index for which getSelectedName returns null.
		m_SelectedIndex = m_ScrollPos + slotIndex;
		m_bDirtyList = true;
	}
	
	private void selectItem(int itemIndex) {
		m_SelectedIndex = itemIndex;
		m_bDirtyList = true;
	}
	
	public void addItemSlot(ListboxTextItem itemSlot) {
		m_ItemSlots.addElement(itemSlot);
		
		itemSlot.setClickSound(getClickSound());
		itemSlot.setOnClickListener(new Window.OnClickListener() {
			@Override
			public void onClick(Window w, InputEvent e) {
				selectItemSlot(w);
			}
		});
		itemSlot.select(false);
		
		addChild(itemSlot);
		layout();
		
		m_bDirtyList = true;
	}
	
	public void addItem(String name) {
		m_ItemNames.addElement(name);
		m_bDirtyList = true;
	}
	
	public void scrollList(int amount) {
		// Clamped to the name range; with no names, size minus one puts the index at -1.
		int newIndex = m_SelectedIndex + amount;
		if(newIndex < 0) {
			m_SelectedIndex = 0;
		}
		else if(newIndex >= m_ItemNames.size()) {
			m_SelectedIndex = m_ItemNames.size()-1;
		}
		else {
			m_SelectedIndex = newIndex;
		}
		m_bDirtyList = true;
	}
	
	public void selectName(String name) {
		for(int itemIndex=0; itemIndex<m_ItemNames.size(); itemIndex++) {
			String itemName = (String)m_ItemNames.elementAt(itemIndex);
			// With no match, the selection is left unchanged.
			if(itemName.equals(name)) {
				selectItem(itemIndex);
				break;
			}
		}
	}
	
	public String getSelectedName() {
		return m_SelectedIndex >= 0 && m_SelectedIndex < m_ItemNames.size() ? (String)m_ItemNames.elementAt(m_SelectedIndex) : null;
	}
	
	public int getSelectedIndex() {
		return m_SelectedIndex;
	}
	
	@Override
	public void onRender(SceneJob job) {
		// Applies pending selection and scroll changes before the rows draw.
		cleanList();
		super.onRender(job);
	}
}
