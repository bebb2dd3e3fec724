/*
 * Base mode for screens split into pages. It keeps a page count, a current index and two arrow
 * buttons placed at the bottom corners of a screen window. makePageButtons must run first: it
 * builds both buttons and resets the count and index to zero, so a subclass then sets m_NumPages
 * and calls changePage. changePage clamps the index, shows the arrows that suit the first, middle
 * or last page, and then calls the onChangePage hook. Arrow clicks and D-pad left/right both go
 * through changePage, and B clicks the escape button.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

public class PagedMode extends BaseMode {
	
	//-----------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------
	
	private static final float PAGED_BOTTOM_MARGIN = 1.5f;
	
	//-----------------------------------------------------------------------------------------------
	// m_NumPages
	//-----------------------------------------------------------------------------------------------
	
	protected int m_NumPages;
	
	//-----------------------------------------------------------------------------------------------
	// m_IdxPage
	//-----------------------------------------------------------------------------------------------
	
	protected int m_IdxPage;
	
	//-----------------------------------------------------------------------------------------------
	// m_wPrevPageButton
	//-----------------------------------------------------------------------------------------------
	
	protected SpriteButton m_wPrevPageButton;
	
	//-----------------------------------------------------------------------------------------------
	// m_wNextPageButton
	//-----------------------------------------------------------------------------------------------
	
	protected SpriteButton m_wNextPageButton;
	
	//-----------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------
	
	public PagedMode(TankRecon theGame, String name) {
		super(theGame, name);
	}

	//-----------------------------------------------------------------------------------------------
	// changePage
	//-----------------------------------------------------------------------------------------------
	
	protected void changePage(int idxPage) {
		// With no pages there is no valid index to clamp to, so the index, the buttons and the
		// hook are all left untouched.
		if (m_NumPages > 0) {
			int oldPage = m_IdxPage;
			
			// Out-of-range requests are clamped: with 3 pages, -1 becomes 0 and 5 becomes 2.
			m_IdxPage = idxPage;
			if (m_IdxPage < 0) {
				m_IdxPage = 0;
			} else if (m_IdxPage >= m_NumPages) {
				m_IdxPage = m_NumPages - 1;
			}
		
			// On the first page only Next can appear, and only when a second page exists. A single
			// page hides both arrows.
			if (m_IdxPage == 0) {
				m_wPrevPageButton.hide();
				if (m_NumPages > 1) {
					m_wNextPageButton.show();
				} else {
					m_wNextPageButton.hide();
				}
			} else if (m_IdxPage == m_NumPages - 1) {
				m_wPrevPageButton.show();
				m_wNextPageButton.hide();
			} else {
				m_wPrevPageButton.show();
				m_wNextPageButton.show();
			}
			
			// The hook fires even when the clamped index equals oldPage, for example changePage(0)
			// while already on page 0, so overrides should accept equal arguments.
			onChangePage(oldPage, m_IdxPage);
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// showPageButtons
	//-----------------------------------------------------------------------------------------------
	
	protected void showPageButtons(boolean bShow) {
		// Sets both arrows alike, ignoring the current page. A later changePage restores the
		// per-page arrangement.
		m_wNextPageButton.setVisible(bShow);
		m_wPrevPageButton.setVisible(bShow);
	}
	
	//-----------------------------------------------------------------------------------------------
	// makePageButtons
	//-----------------------------------------------------------------------------------------------
	
	protected void makePageButtons(Window wScreen) {
		TanksUI ui = (TanksUI)m_Game.getUI();

		// Horizontal inset of 1 dip from the screen's left and right edges.
		int marginSize = (int)ui.hDipToPixels(1.0f);
		int bottomMargin = (int)ui.vDipToPixels(PAGED_BOTTOM_MARGIN);
		
		// Create prev button
		m_wPrevPageButton = ui.createSpriteButton(
				"prev",
				"help_screen_prev_arrow",
				null,
				null, 
				64);
		m_wPrevPageButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		// Bottom-left placement: x is the margin, and y puts the button's bottom edge bottomMargin
		// pixels above the screen's bottom. wScreen must already be sized.
		m_wPrevPageButton.setOffset(marginSize, wScreen.getSize().y - m_wPrevPageButton.getSize().y - bottomMargin);
		// This mode is the listener, and onClick tells the two arrows apart by reference.
		m_wPrevPageButton.setOnClickListener(this);
		wScreen.addChild(m_wPrevPageButton);
		
		// Create next button
		m_wNextPageButton = ui.createSpriteButton(
				"next",
				"help_screen_next_arrow",
				null,
				null, 
				64);
		m_wNextPageButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		// Mirrors Prev at the bottom-right: x is the screen width minus the button width minus the
		// margin.
		m_wNextPageButton.setOffset(wScreen.getSize().x - m_wNextPageButton.getSize().x - marginSize, wScreen.getSize().y - m_wNextPageButton.getSize().y - bottomMargin);
		m_wNextPageButton.setOnClickListener(this);		
		wScreen.addChild(m_wNextPageButton);
		
		// The count and index are reset here, so a subclass sets them after this call, not before.
		m_NumPages = 0;
		m_IdxPage = 0;
	}
	
	//-----------------------------------------------------------------------------------------------
	// onChangePage
	//-----------------------------------------------------------------------------------------------
	
	protected void onChangePage(int oldPage, int newPage) {
	}
	
	//-----------------------------------------------------------------------------------------------
	// onClick (Window.OnClickListener)
	//-----------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(Window w, InputEvent e) {
		// Clicks are matched by window reference, and any other window goes to BaseMode.
		if (w == m_wPrevPageButton) {
			changePage(m_IdxPage - 1);
		} else if (w == m_wNextPageButton) {
			changePage(m_IdxPage + 1);
		} else {
			super.onClick(w, e);
		}
	}
	
	//-----------------------------------------------------------------------------------------------
	// onUIEvent
	//-----------------------------------------------------------------------------------------------

	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			
			if (gpe.action == GamePadEvent.ACTION_PRESSED) {
				switch (gpe.button) {
				case GamePadEvent.BUTTON_B:
					// B acts as a click on the escape button when BaseMode has one; otherwise the
					// event falls through to the base handler.
					if (m_wEscapeButton != null) {
						m_wEscapeButton.onClick(gpe);
						return true;
					}
					break;
					
				case GamePadEvent.BUTTON_DPAD_LEFT:
					// The D-pad pages only while the matching arrow is visible, so at the first or
					// last page the press goes to the base handler instead.
					if (m_wPrevPageButton.isVisible()) {
						m_wPrevPageButton.onClick(gpe);
						return true;
					}
					break;
					
				case GamePadEvent.BUTTON_DPAD_RIGHT:
					if (m_wNextPageButton.isVisible()) {
						m_wNextPageButton.onClick(gpe);
						return true;
					}
					break;
				}				
			}
		}
		
		return super.onUIEvent(e);
	}
	
}
