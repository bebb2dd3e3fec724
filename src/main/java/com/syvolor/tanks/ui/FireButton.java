/*
 * An on-screen fire control that holds one child window per state (normal and disabled) and shows
 * only the current state's window. A pointer down only sets a flag; the next onUpdate fires once
 * for the player and clears it, so firing happens on the update tick rather than in the event
 * handler. Each update also sets the state from whether the player can fire.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.world.entities.Player;

public final class FireButton extends Window {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_DISABLED = 1;
	public static final int STATE_TOTAL = 2;
	
	private int m_State;
	private boolean m_bFire;
	private Player m_Player;
	private int m_FireType;
	private Window[] m_StateWindows;
	
	public FireButton(Player player, int type) {
		super("FireButton", 0);
		
		m_Player = player;
		m_FireType = type;
		// The array is indexed by the state constants, with STATE_TOTAL slots.
		m_StateWindows = new Window[STATE_TOTAL];
	}
	
	public void setStateWindow(int state, Window w) {
		Window wPrev = m_StateWindows[state];
		
		if (wPrev != null) {
			removeChild(wPrev);
		}
		
		m_StateWindows[state] = w;
		
		// The button grows to the largest state window it has been given and never shrinks.
		int width = Math.max(w.getSize().x, getSize().x);
		int height = Math.max(w.getSize().y, getSize().y);
		
		setSize(width, height);
		// A window added for a state other than the current one starts hidden.
		w.setVisible(state == m_State);
		
		addChild(w);
	}
	
	public void changeState(int newState) {
		Window wOldState = m_StateWindows[m_State];
		
		if (wOldState != null) {
			wOldState.setVisible(false);
		}
		
		// There is no range check, so newState must be below STATE_TOTAL.
		m_State = newState;
		
		Window wNewState = m_StateWindows[m_State];
		
		if (wNewState != null) {
			wNewState.setVisible(true);
		}
	}

	@Override
	public boolean onPointerEvent(PointerEvent e) {
		if (!super.onPointerEvent(e)) {
			// 0 = pointer down
			switch (e.action) {
			case PointerEvent.ACTION_DOWN:
				m_bFire = true;
				break;
			}
		}
		
		// Every pointer event is consumed, including moves and ups.
		return true;
	}
	
	public void onUpdate(int tick) {
		if (m_bFire) {
			// This fires with the configured type; the substitution below only affects which state
			// is shown.
			m_Player.doFire(m_FireType);
			m_bFire = false;
		}
		
		int fireType = m_FireType;
		int newState = STATE_NORMAL;
		
		// Fire type 0 switches to type 2 while that ammo is left
		if (m_FireType == 0) {
			if (m_Player.getAmmo(2) > 0) {
				fireType = 2;
			}
		}
		
		if (!m_Player.canFire(fireType)) {
			newState = STATE_DISABLED;
		}
		
		// The state is reapplied on every update, even when it has not changed.
		changeState(newState);
	}
}
