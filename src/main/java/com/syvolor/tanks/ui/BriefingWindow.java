/*
 * Reveals text typewriter style. onUpdate moves a character cursor forward at a fractional rate
 * per tick and marks the text dirty. build then lays out glyphs only up to that cursor. Once build
 * has laid out the whole text it sets the end flag, after which onUpdate counts down an end delay
 * that isDone checks. reset returns the cursor, the fractional remainder and the end countdown to
 * their start values.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.TextWindow;

public final class BriefingWindow extends TextWindow {
	
	private int m_PosCursor;
	
	private int m_TicksDelayEnd;
	private int m_TicksEnd;
	private float m_fCharsPerTick;
	private float m_fPendingChars;
	
	private boolean m_bEnd;
	
	public BriefingWindow(String name) {
		super(name, 0);
		
		setVerticalSpacing(2);
	}

	@Override
	protected void build() {
		allocBuffers();
		
		m_NumQuads = 0;
		m_PosVB = 0;
		m_PosTCB = 0;
		m_PosCB = 0;
		
		preprocess();
		
		// Every line advances the pen by the font height plus the vertical spacing set in the
		// constructor.
		int lineHeight = m_Font.getHeight() + m_VertSpacing;
		
		Vector2i vPos = getPos();
		int penX = vPos.x;
		// penY starts on the first baseline, which is the window top plus the font ascender.
		int penY = vPos.y + m_Font.getAscender();
		
		int end = m_Text.length();
		int numChars = 0;
		int pos = 0;
		
		while (pos < end) {
			int lineEnd = m_Font.lineEnd(m_Text, pos, m_LineBreak);
			int lineLength = m_Font.length(m_Text, pos, lineEnd);
			
			// 0 = left, 1 = right, 2 = center
			switch (m_Justify) {
			case 0:
				penX = vPos.x;
				break;
				
			case 1:
				penX = vPos.x + m_vSize.x - lineLength;
				break;
				
			case 2:
				penX = vPos.x + ((m_vSize.x - lineLength) >> 1);
				break;
			}
			
			while (pos < lineEnd) {
				char c = m_Text.charAt(pos);
				
				// A newline uses up a cursor position but draws nothing, and a space moves the pen
				// without adding a quad.
				if (c != '\n') {
					Font.Glyph glyph = m_Font.getGlyph(c);

					if (c != ' ') {
						buildGlyph(penX, penY, glyph, m_Color);
					}
					
					penX += glyph.advance;
				}
				
				numChars++;
				
				// Returning here skips setting m_bEnd, so the end flag is only set once the cursor
				// covers every character.
				if (numChars >= m_PosCursor) {
					return;
				}
				
				pos++;
			}
			
			// Jumps to where the font says the next line starts, which may skip characters the
			// cursor never counts.
			pos = m_Font.lineStart(m_Text, pos);
			penY += lineHeight;
		}
		
		m_bEnd = true;
	}
	
	public void reset() {
		m_fPendingChars = 0;
		m_TicksEnd = m_TicksDelayEnd;
		m_PosCursor = 0;
		m_bEnd = false;
	}

	public void setCharsPerTick(float fChars) {
		m_fCharsPerTick = fChars;
	}
	
	public void setTicksDelayEnd(int ticks) {
		m_TicksDelayEnd = ticks;
	}
	
	public boolean isDone() {
		// Both conditions must hold: with an end delay of 3 the countdown goes 3, 2, 1, 0, -1, so
		// the window is done on the fourth update after the end.
		return m_bEnd && m_TicksEnd < 0;
	}
	
	public boolean isFullyShown() {
		return m_PosCursor >= m_Text.length();
	}
	
	public void forceShow() {
		m_PosCursor = m_Text.length();
		// Marking the text dirty makes the next build lay out all of it and set the end flag.
		m_bDirtyText = true;
	}
	
	public void onUpdate() {
		if (!m_bEnd) {
			m_fPendingChars += m_fCharsPerTick;

			// The fraction carries over between ticks: at 0.4 chars per tick the total goes 0.4,
			// 0.8, 1.2, so one character appears on the third tick and 0.2 stays pending.
			int numChars = (int)m_fPendingChars;
			
			if (numChars > 0) {
				m_PosCursor += numChars;
				m_fPendingChars -= numChars;
				m_bDirtyText = true;
			}
		} else {
			// The countdown runs only after build has reached the end of the text.
			m_TicksEnd--;
		}
	}
}
