/*
 * One listbox row: a translucent black sprite holding a text label and a highlight sprite that
 * select() shows or hides. setSize keeps the highlight covering the whole row, and the pointer
 * handler holds the pointer capture while the row is pressed.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;

public class ListboxTextItem extends SpriteWindow {
	private TextWindow m_wLabel;
	private SpriteWindow m_wSelected;
	
	public ListboxTextItem(UI ui, String id, int flags) {
		super(id, flags);
		
		setColor(0, 0, 0, 192);
		
		m_wLabel = new TextWindow(null, 130);
		addChild(m_wLabel);
		
		m_wSelected = ui.createSpriteWindow(null, "pause_menu_top_bar_tab", 0);
		addChild(m_wSelected);
	}
	
	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		m_wSelected.setSize(w, h);
	}
	
	public void setFont(Font font) {
		m_wLabel.setFont(font);
		// Indents the label by a quarter of the font height (a 32-pixel font gives 8 pixels) and
		// keeps its vertical offset.
		m_wLabel.setOffset(font.getHeight()>>2, m_wLabel.getOffset().y);
	}
	
	public void setText(String text) {
		m_wLabel.setText(text);
		layout();
	}
	
	public void select(boolean bSelect) {
		m_wSelected.setVisible(bSelect);
	}
	
	@Override
	public boolean onPointerEvent(PointerEvent e) {
		// Only when super does not handle the event: a press captures the pointer to this row and
		// activates it, and a release drops the capture.
		if(super.onPointerEvent(e) == false) {
			UI ui = getRoot();
			switch(e.action) {
			case PointerEvent.ACTION_DOWN:
				ui.capturePointer(e.id, this);
				activate();
				break;
			case PointerEvent.ACTION_UP:
				ui.capturePointer(e.id, null);
				break;
			}
		}
		// Every pointer event is reported as handled, whatever super returned.
		return true;	// Handled
	}
}
