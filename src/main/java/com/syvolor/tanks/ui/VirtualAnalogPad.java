/*
 * Turns touch drags on a gamepad sprite into turn and move commands for the player, and draws a
 * thumb stick that follows the finger. onPointerEvent only records whether the pad is pressed and
 * where the latest touch is. onUpdate reads that state each tick, scales the touch offset from the
 * pad centre into turn and move values between -1 and 1, and places the stick.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Player;

/**
 * Simulated analog pad for touch screen systems
 */
public final class VirtualAnalogPad extends SpriteWindow {
	private boolean 		m_bPressed;
	private Player			m_ThePlayer;
	private Vector2i		m_vTouch;
	private SpriteWindow	m_wStick;

	public VirtualAnalogPad(TankRecon game, Player player, float fScaleFactor) {
		super("GamePad", 0);
		initFromSprite(game.getSprite("ui_gamepad"));
        scale(fScaleFactor);
		
		//Player reference
		m_ThePlayer = player;
		m_vTouch = new Vector2i();
		
		//Thumb stick
		m_wStick = new SpriteWindow("ThumbStick", 0);
		m_wStick.initFromSprite(game.getSprite("ui_thumbstick"));
        m_wStick.scale(fScaleFactor);
		addChild(m_wStick);
	}

	@Override
	public boolean onPointerEvent(PointerEvent e) {
		// Children get the event first; the pad reacts only when they decline it.
		if (!super.onPointerEvent(e)) {
            UI ui = getRoot();
            
            switch (e.action) {
            case PointerEvent.ACTION_DOWN:
            	ui.capturePointer(e.id, this);
            	m_bPressed = true;
            	m_vTouch.x = e.x;
            	m_vTouch.y = e.y;
                break;
            case PointerEvent.ACTION_UP:
            	ui.capturePointer(e.id, null);
            	m_bPressed = false;
            	break;
            case PointerEvent.ACTION_DRAG:
            	m_vTouch.x = e.x;
            	m_vTouch.y = e.y;
            	break;
            }

		}
		
		// Always reports the event as handled.
		return true;
	}

	public void onUpdate(int tick) {
		Vector2i vPos = getPos();

		// m_vSize is the inherited pad size; the center is in the same coordinates as getPos and
		// touch points.
		int vCenterX = vPos.x + (m_vSize.x >> 1);
		int vCenterY = vPos.y + (m_vSize.y >> 1);

        Vector2i vStickSize = m_wStick.getSize();
		
		if (!m_bPressed) {
			// Released: the stick snaps back to the centre.
			m_wStick.setPos(vCenterX - (vStickSize.x >> 1), vCenterY - (vStickSize.y >> 1));
		} else {
			//Handle turning
			float fTurn = m_vTouch.x - vCenterX;
			float fMaxTurn = m_vSize.x >> 1;

			if (fTurn < -fMaxTurn)
				fTurn = -fMaxTurn;
			else if (fTurn > fMaxTurn)
				fTurn = fMaxTurn;

			// The guard prevents division by zero for a zero-width pad; e.g. width 200, touch x
			// 150 gives turn 50/100=0.5.
			if (fMaxTurn != 0.0f)
				m_ThePlayer.doTurn(fTurn / fMaxTurn);

			//Handle movement
			float fMove = m_vTouch.y - vCenterY;
			float fMaxMove = m_vSize.y >> 1;

			if (fMove < -fMaxMove)
				fMove = -fMaxMove;
			else if (fMove > fMaxMove)
				fMove = fMaxMove;

			if (fMaxMove != 0.0f)
				m_ThePlayer.doMove(-fMove / fMaxMove);

			//Update thumb stick position
			int stickX = m_vTouch.x - vCenterX;
			int stickY = m_vTouch.y - vCenterY;
			float fStickMag = FastMath.sqrtf((float) (stickX * stickX + stickY * stickY));
			
			if (fStickMag > 0) {
				float fStickMax = (m_vSize.x >> 1) - (vStickSize.x >> 1); 
				if (fStickMag > fStickMax) {
					// Limits the stick to the pad radius minus half the stick; e.g. offset
					// (50,-80), magnitude 94.3, stick 60 wide gives max 70, and the compound
					// assignments truncate to (37,-59).
					float fScale = fStickMax / fStickMag;
					stickX *= fScale;
					stickY *= fScale;
				}
			}
			
			// Offset is relative to the pad; with the example above it is (107,11).
			m_wStick.setOffset((m_vSize.x >> 1) + stickX - (vStickSize.x >> 1), (m_vSize.y >> 1) + stickY - (vStickSize.y >> 1));
		}
	}
}
