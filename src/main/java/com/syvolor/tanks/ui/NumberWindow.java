/*
 * Renders an integer as a row of font glyph quads within a fixed digit range. The setters only
 * mark the window dirty. clean() rebuilds the vertex, color and texture-coordinate arrays through
 * build and buildGlyph when the size is queried or the window renders. onRender hands those arrays
 * to the UI sprite batch. A font must be set before either happens, since build reads its metrics.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.utils.MathUtils;

public class NumberWindow extends Window {
	private Font m_Font;
	private int m_Number;
	private int m_MinDigits;
	private int m_MaxDigits;
	private boolean m_bDirty;

	private float[] m_VertexArray;
	private int[] m_ColorArray;
	private float[] m_TexCoordArray;
	private int m_PosVB;	// Vertex buffer position
	private int m_PosCB;	// Color buffer position
	private int m_PosTCB;	// Texture coord buffer position
	private int m_NumQuads;

	public NumberWindow(String name, int minDigits, int maxDigits) {
		this(name, minDigits, maxDigits, 0);
	}
	
	public NumberWindow(String name, int minDigits, int maxDigits, int flags) {
		super(name, flags);

		m_MinDigits = 1;
		m_MaxDigits = 6;
		m_bDirty = true;

		// Allocate quad buffers
		m_MinDigits = minDigits;
		m_MaxDigits = maxDigits;
		// The buffers hold one quad per possible digit: four vertices of x, y and z, four packed
		// colors and four u, v pairs.
		m_VertexArray   = new float[m_MaxDigits * 4 * 3];
		m_ColorArray    = new int[m_MaxDigits * 4];
		m_TexCoordArray = new float[m_MaxDigits * 4 * 2];
		
		// Initialize z components of the vertex array once
		for(int quad=0, index=0; index<m_MaxDigits; index++, quad += 4*3) {
			m_VertexArray[quad + 2] = 0.0f;
			m_VertexArray[quad + 5] = 0.0f;
			m_VertexArray[quad + 8] = 0.0f;
			m_VertexArray[quad + 11] = 0.0f;
		}
		
		setColor(255, 255, 255, 255);
	}
	
	private void clean() {
		if(m_bDirty) {
			build();
			// The flag is cleared after build because build's own setSize marks the window dirty
			// again; the other order would rebuild on every call.
			m_bDirty = false;
		}
	}
	
	private void build() {
		m_NumQuads = 0;
		m_PosVB = 0;
		m_PosCB = 0;
		m_PosTCB = 0;
		
		int numDigits = 0;
		// Zero skips the count and is then padded up to m_MinDigits.
		if(m_Number != 0) {
			for(int tmp=m_Number; tmp>0; numDigits++, tmp /= 10); 
		}
		// The digit count is clamped: 42 with a three-digit minimum shows 042, and 1234 with a
		// two-digit maximum shows 34, keeping the lowest digits.
		if(numDigits < m_MinDigits) {
			numDigits = m_MinDigits;
		}
		else if(numDigits > m_MaxDigits) {
			numDigits = m_MaxDigits;
		}
		
		Vector2i vPos = getPos();
		int penX = vPos.x;
		// The pen starts on the baseline, one ascender below the window's top.
		int penY = vPos.y + m_Font.getAscender();

		// Emits digits from the most significant down and stops before the units. The units digit
		// is written below, so one glyph is drawn even when this loop runs zero times.
		for(int maxValue = MathUtils.pow(10, numDigits - 1); maxValue >= 10; maxValue /= 10) {
			Font.Glyph glyph = m_Font.getGlyph('0' + m_Number / maxValue % 10);
			buildGlyph(penX, penY, glyph, m_Color);
			penX += glyph.advance;
		}
		Font.Glyph glyph = m_Font.getGlyph('0' + m_Number % 10);
		buildGlyph(penX, penY, glyph, m_Color);
		penX += glyph.advance;
		
		// Width is the sum of the glyph advances; height is the font's height.
		setSize(penX - vPos.x, m_Font.getHeight());
	}
	
	private void buildGlyph(float fPenX, float fPenY, Font.Glyph glyph, Color color) {
		float left = fPenX + glyph.left;
		// Subtracting glyph.top from the baseline pen places the quad's top edge above it.
		float top = fPenY - glyph.top;
		float fWidth = (float)glyph.width;
		float fHeight = (float)glyph.height;
		int rgba = color.toRGBA();

		// Vertices go top-left, bottom-left, bottom-right, top-right; the top vertices take uv1's
		// v and the bottom ones take uv0's.
		m_VertexArray[m_PosVB + 0] = left;
		m_VertexArray[m_PosVB + 1] = top;
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[1];
		m_ColorArray[m_PosCB++] = rgba;

		m_VertexArray[m_PosVB + 3] = left;
		m_VertexArray[m_PosVB + 4] = top + fHeight;
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[1];
		m_ColorArray[m_PosCB++] = rgba;

		m_VertexArray[m_PosVB + 6] = left + fWidth;
		m_VertexArray[m_PosVB + 7] = top + fHeight;
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[1];
		m_ColorArray[m_PosCB++] = rgba;

		m_VertexArray[m_PosVB + 9] = left + fWidth;
		m_VertexArray[m_PosVB + 10] = top;
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[1];
		m_ColorArray[m_PosCB++] = rgba;

		// Increment to next quad
		m_PosVB += 3*4;
		m_NumQuads++;
	}
	
	public void setNumber(int value) {
		if(value != m_Number) {
			m_Number = value;
			m_bDirty = true;
		}
	}
	
	public void markDirty() {
		m_bDirty = true;
	}
	
	public void setFont(Font font) {
		m_Font = font;
		m_bDirty = true;
	}
	
	public Font getFont() {
		return m_Font;
	}
	
	@Override
	public void setColor(int r, int g, int b, int a) {
		super.setColor(r, g, b, a);
		m_bDirty = true;
	}
	
	@Override
	public void setOffset(int x, int y) {
		super.setOffset(x, y);
		m_bDirty = true;
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		m_bDirty = true;
	}
	
	@Override
	public Vector2i getSize() {
		// Rebuilding here lets layout read the width of the current number.
		clean();
		return super.getSize();
	}
	
	@Override
	public void onRender(SceneJob job) {
		if(m_bVisible) {
			clean();
			
			if(m_NumQuads > 0) {
				job.getSpriteBatchUI().addSprites(
						m_Font.getTexture(), 
						m_NumQuads, 
						m_VertexArray, 
						m_ColorArray, 
						m_TexCoordArray);
			}
		
			super.onRender(job);
		}
	}
}
