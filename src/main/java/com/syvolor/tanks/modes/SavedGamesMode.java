/*
 * Lists save slots as horizontally scrolling pages, one slot per page, for loading or for saving
 * as chosen by the constructor flag. onStart lays out the background, the inherited page buttons
 * and then the slots. onUpdate eases the slot strip toward the current page and renders a frame.
 * Clicking a slot, or pressing gamepad A, acts on the slot of the current page. In load mode a
 * non-empty slot pops two modes and resumes that slot. In save mode the game is saved, with a
 * modal confirm dialog first when the slot is already used.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.ConfirmDialog;
import com.syvolor.tanks.ui.SaveGameSlotWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

/**
 * Saved Games game mode
 */
public class SavedGamesMode extends PagedMode {

	public SavedGamesMode(TankRecon game, boolean bLoadMode) {
		super(game, "SavedGamesMode");
		m_bLoadMode = bLoadMode;
	}

	private void makeSaveSlots() {
		m_wSelection = new Window(null, 0);
		// The selection area is 65% of the screen width and reaches down to the top of the
		// previous-page button, so makePageButtons has to run before this.
		m_wSelection.setSize((int)(m_wScreen.getSize().x*0.65f), m_wPrevPageButton.getOffset().y);
		m_wSelection.centerTo(m_wScreen, 0);
		m_wScreen.addChild(m_wSelection);

		int slotWidth = (int)(m_wSelection.getSize().x*0.65f);
		int slotHeight = (int)(m_wSelection.getSize().y*0.65f);

		m_wSlotsManager = new HorizontalManager("select_slot", 0);

		// Slot 42 is only listed when loading and a save exists in it
		int[] slotList;
		if (m_bLoadMode && m_Game.getSavedGameSlotHeader(42)!=null)
			slotList = new int[] { 42, 0, 1, 2, 3 };
		else slotList = new int[] { 0, 1, 2, 3 };
		m_wSlots = new SaveGameSlotWindow[slotList.length];

		final TanksUI ui = (TanksUI)m_Game.getUI();
		for (int index = 0; index < slotList.length; index++) {

			SaveGameSlotWindow wSlot = new SaveGameSlotWindow(m_Game, slotList[index], slotWidth, slotHeight, null, 2);
			wSlot.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wSlot.setOnClickListener(new Window.OnClickListener() {
				public void onClick(Window w, InputEvent e) {
					// The slot comes from the current page index, not from the clicked window w,
					// so the click always acts on the page in view.
					final SaveGameSlotWindow wSlot = m_wSlots[m_IdxPage];
					if (m_bLoadMode) {
						if (!wSlot.isEmpty()) {
							m_Game.popMode();
							m_Game.popMode();
							m_Game.resumeGame(wSlot.getSlotNumber());
						}
					}
					else {
						if (!wSlot.isEmpty()) {
							ConfirmDialog wConfirm = new ConfirmDialog(m_Game, "Overwrite save\ngame?", "confirm_yes", "confirm_no", 3) {
								@Override
								protected void onYes() {
									// Both outcomes clear the modal window themselves; refresh
									// redraws the slot after the save so it no longer shows its
									// old contents.
									ui.setModalWindow(null);
									m_Game.saveGame(wSlot.getSlotNumber());
									wSlot.refresh();
								}

								@Override
								protected void onNo() {
									ui.setModalWindow(null);
								}

								@Override
								public boolean onEscape() {
									onNo();
									return true;
								}
							};
							ui.setModalWindow(wConfirm);
						}
						else {
							m_Game.saveGame(wSlot.getSlotNumber());
							wSlot.refresh();
						}
					}
				}
			});

			// Spacers on both sides make each slot plus its spacers as wide as the selection area,
			// so page n starts n widths along the strip. A width of 832 and a slot of 540 give
			// spacers of 146 each, and an odd difference loses one pixel per page.
			int space = (m_wSelection.getSize().x - wSlot.getSize().x) >> 1;
			m_wSlotsManager.addChild(new SpacerWindow(space, 0));
			m_wSlotsManager.addChild(wSlot);
			m_wSlotsManager.addChild(new SpacerWindow(space, 0));

			m_wSlots[index] = wSlot;

			// One page per slot, so the page count equals m_wSlots.length and any page index is
			// valid in that array.
			m_NumPages++;
		}

		m_wSlotsManager.layout();
		// Centres the strip vertically within the selection area's height.
		m_wSlotsManager.setOffset(0, (m_wPrevPageButton.getOffset().y - m_wSlotsManager.getSize().y) >> 1);
		m_wSelection.addChild(m_wSlotsManager);
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		UI ui = m_Game.getUI();

		m_wScreen = new SpriteWindow("SavedGamesMode", 0);
		m_wScreen.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		makePageButtons(m_wScreen);
		makeSaveSlots();

		m_IdxPage = 0;
		m_fOffset = 0;
		changePage(0);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_wScreen.detatch();

		for (int index = 0; index < m_wSlots.length; index++) {
			SaveGameSlotWindow wSlot = m_wSlots[index];
			wSlot.unload();
		}
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();

		int xDstOffset = -m_IdxPage*m_wSelection.getSize().x;
		// Moves 20% of the remaining distance per update: going from 0 to page 1 with a width of
		// 800 gives -160, then -288, then -390.4, approaching -800.
		m_fOffset = m_fOffset*0.8f + xDstOffset*0.2f;
		m_wSlotsManager.setOffset((int)m_fOffset, m_wSlotsManager.getOffset().y);

		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob!=null) {
			rJob.enableSwapBuffers(true);
			rJob.pushClearColor(0,0,0,1);
			m_Game.getUI().onRender(rJob);
			gd.pushJob(rJob);
		}

		return true;
	}

	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}

	@Override
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED:
				switch (gpe.button) {
				// Gamepad A clicks the current page's slot, the same as a pointer click; other
				// gamepad events fall through to the paged base handling.
				case GamePadEvent.BUTTON_A: m_wSlots[m_IdxPage].onClick(gpe); return true;
				}
				break;
			}
		}

		return super.onUIEvent(e);
	}

	@Override
	protected void onChangePage(int oldPage, int newPage) {
		// Activates the slot at m_IdxPage before the base class handles the page change.
		m_wSlots[m_IdxPage].activate();

		super.onChangePage(oldPage, newPage);
	}

	private SpriteWindow			m_wScreen;

	private Window					m_wSelection;
	private HorizontalManager		m_wSlotsManager;

	private SaveGameSlotWindow[] 	m_wSlots;

	private boolean					m_bLoadMode;
	private float					m_fOffset;
}
