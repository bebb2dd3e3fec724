/*
 * Fades a text window in: the constructor hides it, each update counts a delay down, and after
 * that alpha grows by a fixed step per update until it reaches 255.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.TextWindow;

public class AnimFadinText implements AnimWindow {
	private TextWindow m_wTarget;
	private float m_fAlpha;
	
	private int m_Delay;
	private float m_fAlphaStep;
	private boolean m_bFinished;
	
	public AnimFadinText(TextWindow wTarget, int delay, float fAlphaStep) {
		m_wTarget = wTarget;
		m_Delay = delay;
		m_fAlphaStep = fAlphaStep;
		m_fAlpha = 0;
		
		m_wTarget.hide();
	}
	
	public boolean isFinished() {
		return m_bFinished;
	}
	
	public void forceFinish() {
		m_wTarget.show();
		m_wTarget.setColorAlpha(255);
		m_bFinished = true;
	}

	public void onUpdate() {
		if (!m_bFinished) {
			// The decrement happens after the compare, so with delay 2 the compares see 2, 1, 0
			// and then -1, and alpha first rises on the fourth update.
			if (m_Delay-- < 0) {
				m_fAlpha += m_fAlphaStep;
				
				// Clamping keeps the alpha within the 0 to 255 range before it is cast.
				if (m_fAlpha >= 255) {
					m_fAlpha = 255;
					m_bFinished = true;
				}
				
				m_wTarget.show();
				m_wTarget.setColorAlpha((int)m_fAlpha);
			}
		}
	}
}
