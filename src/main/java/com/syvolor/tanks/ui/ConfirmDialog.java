/*
 * Builds a yes/no confirmation dialog with a message above a row of two sprite buttons. Clicking
 * the buttons calls onYes and onNo, which are empty hooks that subclasses can override. The gap
 * between the buttons is computed so the row is as wide as the message. Gamepad presses move a
 * focus index between the two buttons, and a focus window follows the focused button. Whether that
 * focus window is shown depends on whether a gamepad is connected.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class ConfirmDialog extends Dialog {
	private SpriteButton m_wYesButton;
	private SpriteButton m_wNoButton;
	
	private int m_idxFocus;
	private Window[] m_wTabs;
	private FocusWindow m_wFocus;

	public ConfirmDialog(TankRecon game, String message, String yesSprite, String noSprite, int flags) {
		super(game, "plain_dlg", null, flags);
		
		TanksUI ui = (TanksUI)game.getUI();

		VerticalManager wMainColumn = new VerticalManager();
		// The 10-unit spacing is converted from dips to pixels so it scales with the screen.
		wMainColumn.setVerticalSpacing((int)ui.vDipToPixels(10));
		
		TextWindow wMessage = new TextWindow(null, 1);
		wMessage.setFont(ui.createFont("ethnocentric24"));
		wMessage.setText(message);
		wMessage.setColor(236, 236, 217, 255);
		wMainColumn.addChild(wMessage);
		
		HorizontalManager wRowButtons = new HorizontalManager();
		{
			m_wYesButton = ui.createSpriteButton(null, yesSprite, null, null, 0);
			m_wYesButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			m_wYesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(Window w, InputEvent e) {onYes();}
			});
			wRowButtons.addChild(m_wYesButton);

			m_wNoButton = ui.createSpriteButton(null, noSprite, null, null, 0);
			m_wNoButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			m_wNoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(Window w, InputEvent e) {onNo();}
			});
			wRowButtons.addChild(m_wNoButton);
			
			// Example: a 400-pixel message with two 120-pixel buttons gives a 160-pixel gap, so
			// the row is 400 pixels wide. If the buttons are wider than the message, the gap is
			// negative.
			wRowButtons.setHorizontalSpacing(wMessage.getSize().x - m_wYesButton.getSize().x - m_wNoButton.getSize().x);
		}
		wMainColumn.addChild(wRowButtons);
		
		getContentWindow().addChild(wMainColumn);
		
		// Packing comes after all content is added, so the frame fits the finished column.
		pack();
		
		m_wTabs = new Window[2];
		m_wTabs[0] = m_wYesButton;
		m_wTabs[1] = m_wNoButton;
		
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		// m_idxFocus starts at 0, so the yes button has focus first.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());	
	}
	
	protected void onYes() {
	}
	
	protected void onNo() {
	}

	@Override
	public boolean onGamePadEvent(GamePadEvent e) {
		if (e.action == GamePadEvent.ACTION_PRESSED) {
			int oldFocus = m_idxFocus;

			// 3 = cancel, 8/9 = shoulder buttons, 10/11 = left/right
			switch (e.button) {
			// B hands the event to the no button's onClick, the same path a click takes.
			case GamePadEvent.BUTTON_B: m_wNoButton.onClick(e); break;
			case GamePadEvent.BUTTON_DPAD_UP:
			// Up and down are consumed here and return before the focus window is refreshed.
			case GamePadEvent.BUTTON_DPAD_DOWN: return true;
			// The index is clamped to 0..1 and does not wrap, so pressing left on index 0 leaves
			// it at 0.
			case GamePadEvent.BUTTON_DPAD_LEFT: m_idxFocus = Math.max(0, Math.min(m_idxFocus - 1, 1)); break;
			case GamePadEvent.BUTTON_DPAD_RIGHT: m_idxFocus = Math.max(0, Math.min(m_idxFocus + 1, 1)); break;
			}
			
			// The navigation sound plays only when the index actually changes, so pressing against
			// an edge makes no sound.
			if (oldFocus != m_idxFocus) {
				TanksUI ui = (TanksUI)m_Game.getUI();
				ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			}
		}
		
		// This runs for every event that reaches it, pressed or not, so the focus window is
		// re-shown on each one.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());	
		
		return true;
	}
}
