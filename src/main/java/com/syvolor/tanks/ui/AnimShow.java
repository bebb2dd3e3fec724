/*
 * Hides a window on construction and shows it once a delay, decremented on each update, drops
 * below zero; forceFinish shows it at once.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.Window;

public class AnimShow implements AnimWindow {
	private Window m_wTarget;
	
	private int m_Delay;
	private boolean m_bFinished;
	
	public AnimShow(Window wTarget, int delay) {
		m_wTarget = wTarget;
		m_Delay = delay;
		
		m_wTarget.hide();
	}
	
	public boolean isFinished() {
		return m_bFinished;
	}
	
	public void forceFinish() {
		m_wTarget.show();
		m_bFinished = true;
	}

	public void onUpdate() {
		if (!m_bFinished) {
			if (m_Delay-- < 0) {
				m_wTarget.show();
				m_bFinished = true;
			}
		}
	}
}
