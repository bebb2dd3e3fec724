/*
 * Turns a string into one textured quad per visible glyph, with an optional drop-shadow quad
 * behind each one, and queues them on the UI sprite batch in a single call. Any setter that
 * changes the output raises m_bDirtyText; clean, called from getSize and onRender, runs build only
 * then. build first sizes the arrays, then measures the text and resizes the window, and only then
 * lays out line by line, since right and centre justification read that size. buildGlyph writes
 * each quad at the shared cursors and may trim it to the parent's rectangle.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

public class TextWindow extends Window {

    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_RIGHT = 1;
    public static final int JUSTIFY_CENTER = 2;
    
    /**
     * Scratch vector shared by all instances; preprocess has Font.measure fill it and passes it to
     * setSize.
     */
    private static Vector2i vTmp = new Vector2i();
    
    protected Font m_Font;
    protected Color m_ShadowColor = new Color();
    protected Vector2i m_vShadowOffset = new Vector2i();
    /**
     * Starts true so the first clean builds the glyphs.
     */
    protected boolean m_bDirtyText = true;
    protected String m_Text;
    protected int m_Justify = JUSTIFY_LEFT;
    /**
     * Passed unchanged as the limit to Font.measure and Font.lineEnd.
     */
    protected int m_LineBreak = Integer.MAX_VALUE;
    protected int m_NumLines = 0;
    protected int m_VertSpacing;
    /**
     * Quad count and write cursors into the three arrays; build zeroes them and each buildGlyph
     * call advances them by 12, 8 and 4.
     */
    protected int m_NumQuads;
    protected int m_PosVB;
    protected int m_PosTCB;
    protected int m_PosCB;
    /**
     * Kept between builds and only replaced when too small.
     */
    private float[] m_VertexArray;
    private float[] m_TexCoordArray;
    private int[] m_ColorArray;
    protected boolean m_bShadow;

    /**
     * setColor and the shadow setters here go through the overrides below, so they leave the text
     * dirty.
     */
    public TextWindow(Font font,String text,String id,int flags) {
        super(id,flags);
        setFont(font);
        setText(text);
        setColor(255,255,255,255);
        setShadowColor(0,0,0,255);
        setShadowOffset(2,2);
   }
    
    /**
     * Font and text both start null; build then frees the arrays and nothing is drawn until they
     * are set.
     */
    public TextWindow(String id,int flags) {
        this(null,null,id,flags);
    }
    
    protected void clean() {
        if ( m_bDirtyText ) {
            build();
            m_bDirtyText = false;
        }
    }
    
    /**
     * Reserves one quad per character, or two with the shadow on; "Hi" with a shadow needs 4
     * quads, so 48 floats, 16 ints and 32 floats. Spaces and newlines are counted even though they
     * make no quad. Only the vertex length is checked because the three arrays are always replaced
     * together.
     */
    protected void allocBuffers() {
        int i;
        if ( m_bShadow ) {
            i = m_Text.length() << 1;
        } else {
            i = m_Text.length();
        }
        if ( m_VertexArray == null ||
             m_VertexArray.length < i*12 ) {
            m_VertexArray = new float[i*12];
            m_ColorArray = new int[i*4];
            m_TexCoordArray = new float[i*8];
        }
    }
    
    /**
     * The shadow offset is added so the window also covers the shadow: a measured 100x20 with
     * offset (2,2) becomes 102x22.
     */
    protected void preprocess() {
        m_NumLines = m_Font.measure(m_Text, m_LineBreak, m_VertSpacing, vTmp);
        if ( m_bShadow ) {
            vTmp.x += m_vShadowOffset.x;
            vTmp.y += m_vShadowOffset.y;
        }
        setSize(vTmp);
    }

    protected void build() {
        m_NumQuads = 0;
        m_PosVB = 0;
        m_PosTCB = 0;
        m_PosCB = 0;
        // With no text the arrays are dropped and m_NumQuads stays 0, so onRender queues nothing.
        if ( m_Text == null ) {
            m_VertexArray = null;
            m_ColorArray = null;
            m_TexCoordArray = null;
        } else {
            allocBuffers();
            preprocess();
            int lineHeight = m_Font.getHeight() + m_VertSpacing;
            Vector2i vPos = getPos();
            // The pen's y starts on the first baseline, which is the window top plus the font's
            // ascender.
            int penX = vPos.x, penY = vPos.y + m_Font.getAscender();
            int end = m_Text.length();
            for(int start=0; start<end; ) {
                int lineEnd = m_Font.lineEnd(m_Text, start, m_LineBreak);
                int lineLength = m_Font.length(m_Text, start, lineEnd);
                // Right justification puts the line's end at the window's right edge, and centre
                // splits the spare width with a shift: width 102 and line length 60 give an offset
                // of 21.
                switch ( m_Justify ) {
                    case JUSTIFY_LEFT:
                        penX = vPos.x;
                        break;
                    case JUSTIFY_RIGHT:
                        penX = vPos.x + m_vSize.x - lineLength;
                        break;
                    case JUSTIFY_CENTER:
                        penX = vPos.x + ((m_vSize.x-lineLength) >> 1);
                        break;
                }
                for(; start<lineEnd; start++) {
                    char c = m_Text.charAt(start);
                    // Newlines make no quad and do not move the pen; the lines themselves come
                    // from lineEnd and lineStart.
                    if ( c == '\n' ) {
                        continue;
                    }
                    Font.Glyph glyph = m_Font.getGlyph(c);
                    // Spaces only advance the pen. The shadow quad is written before the glyph
                    // quad, so it comes first in the arrays.
                    if ( c != ' ' ) {
                        if ( m_bShadow ) {
                            buildGlyph(penX + m_vShadowOffset.x, penY + m_vShadowOffset.y, glyph, m_ShadowColor);
                        }
                        buildGlyph(penX,penY,glyph,m_Color);
                    }
                    penX += glyph.advance;
                }
                // The loop variable jumps to wherever the font says the next line starts, and the
                // pen drops one line height.
                start = m_Font.lineStart(m_Text,start);
                penY += lineHeight;
            }
        }
    }
    
    protected void buildGlyph(float fPenX,float fPenY,Font.Glyph glyph,Color color) {
        // The glyph box hangs from the pen: left is shifted by the glyph's left bearing and the
        // top is raised by glyph.top above the baseline.
        float fLeft = fPenX + glyph.left, fTop = fPenY - glyph.top, fRight = fLeft+glyph.width, fBottom = fTop+glyph.height;
        float s0 = glyph.uv0[0], t0 = glyph.uv0[1], s1 = glyph.uv1[0], t1 = glyph.uv1[1];
        // clip the glyph against the parent window
        if ( isFlagEnabled(128) ) {
            // Without a parent the glyph is written unclipped.
            Window wParent = getParent();
            if ( wParent != null ) {
                Vector2i vPos = wParent.getPos();
                float fClipTop = vPos.y;
                float fClipLeft = vPos.x;
                // A glyph wholly outside the parent returns before writing, so it takes no slot
                // and m_NumQuads does not grow.
                if ( fRight <= fClipLeft || fBottom <= fClipTop ) {
                    return;
                }
                Vector2i vSize = wParent.getSize();
                float fClipBottom = vPos.y + vSize.y;
                float fClipRight = vPos.x + vSize.x;
                if ( fLeft >= fClipRight || fTop >= fClipBottom ) {
                    return;
                }
                // A partly covered glyph is cut and its texture span is scaled by the fraction
                // kept: width 10 cut to 6 keeps 0.6 of s0..s1. Bottom cuts move t0 and top cuts
                // move t1, matching the vertices they belong to.
                if ( fRight > fClipRight ) {
                    float fWidth = fRight-fLeft;
                    float fClipWidth = fClipRight - fLeft;
                    fRight = fClipRight;
                    s1 = s0 + (s1-s0)*(fClipWidth/fWidth);
                }
                if ( fBottom > fClipBottom ) {
                    float fHeight = fBottom - fTop;
                    float fClipHeight = fClipBottom - fTop;
                    fBottom = fClipBottom;
                    t0 = t1 - (t1-t0)*(fClipHeight/fHeight);
                }
                if ( fLeft < fClipLeft ) {
                    float fWidth = fRight-fLeft;
                    float fClipWidth = fRight - fClipLeft;
                    fLeft = fClipLeft;
                    s0 = s1 - (s1-s0)*(fClipWidth/fWidth);
                }
                if ( fTop < fClipTop ) {
                    float fHeight = fBottom - fTop;
                    float fClipHeight = fBottom - fClipTop;
                    fTop = fClipTop;
                    t1 = t0 + (t1-t0)*(fClipHeight/fHeight);
                }
            }
        }
        // Quads use the same corner order as SpriteWindow, with z set to 0 and one colour for all
        // four corners.
        int rgba = color.toRGBA();
        m_VertexArray[m_PosVB++] = fLeft;     m_VertexArray[m_PosVB++] = fTop;
        m_VertexArray[m_PosVB++] = 0;
        m_TexCoordArray[m_PosTCB++] = s0; m_TexCoordArray[m_PosTCB++] = t1;
        m_ColorArray[m_PosCB++] = rgba;
        
        m_VertexArray[m_PosVB++] = fLeft;     m_VertexArray[m_PosVB++] = fBottom;
        m_VertexArray[m_PosVB++] = 0;
        m_TexCoordArray[m_PosTCB++] = s0; m_TexCoordArray[m_PosTCB++] = t0;
        m_ColorArray[m_PosCB++] = rgba;
        
        m_VertexArray[m_PosVB++] = fRight;    m_VertexArray[m_PosVB++] = fBottom;
        m_VertexArray[m_PosVB++] = 0;
        m_TexCoordArray[m_PosTCB++] = s1; m_TexCoordArray[m_PosTCB++] = t0;
        m_ColorArray[m_PosCB++] = rgba;
        
        m_VertexArray[m_PosVB++] = fRight;    m_VertexArray[m_PosVB++] = fTop;
        m_VertexArray[m_PosVB++] = 0;
        m_TexCoordArray[m_PosTCB++] = s1; m_TexCoordArray[m_PosTCB++] = t1;
        m_ColorArray[m_PosCB++] = rgba;

        m_NumQuads++;
    }
    
    public void setFont(Font font) {
        m_Font = font;
        m_bDirtyText = true;
    }
    
    public Font getFont() {
        return m_Font;
    }

    public void enableShadow(boolean bShadow) {
        m_bShadow = bShadow;
        m_bDirtyText = true;
    }
    
    public void setShadowColor(int r,int g,int b,int a) {
        m_ShadowColor.set(r,g,b,a);
        m_bDirtyText = true;
    }

    public void setShadowOffset(int x,int y) {
        m_vShadowOffset.x = x;
        m_vShadowOffset.y = y;
        m_bDirtyText = true;
    }
    
    public void setColor(int r,int g,int b,int a) {
        super.setColor(r,g,b,a);
        m_bDirtyText = true;
    }
    
    /**
     * May rebuild all glyphs, so the returned size always reflects the current text, font and
     * shadow.
     */
    public Vector2i getSize() {
        clean();
        return m_vSize;
    }
    
    public void setText(String text) {
        // Equal text leaves the cache alone; setting null over existing text still marks it dirty.
        if ( m_Text == null || !m_Text.equals(text) ) {
            m_Text = text;
            m_bDirtyText = true;
        }
    }
    
    public String getText() {
        return m_Text;
    }
    
    public void setJustify(int j) {
        m_Justify = j;
        m_bDirtyText = true;
    }
    
    public int getJustify() {
        return m_Justify;
    }

    public void setLineBreak(int length) {
        m_LineBreak = length;
        m_bDirtyText = true;
    }
    
    public int getLineBreak() {
        return m_LineBreak;
    }
    
    public void setVerticalSpacing(int space) {
        m_VertSpacing = space;
    }
    
    public int getVerticalSpacing() {
        return m_VertSpacing;
    }

    /**
     * Glyph positions are absolute, taken from getPos, so a move forces a rebuild.
     */
    public void onMoved() {
        super.onMoved();
        m_bDirtyText = true;
    }
    
    public void onRender(SceneJob job) {
        if ( m_bVisible ) {
            clean();
            // Submits only when at least one quad was built, using the font's texture for every
            // glyph.
            if ( m_NumQuads > 0 ) {
                job.getSpriteBatchUI().addSprites(m_Font.getTexture(), m_NumQuads, m_VertexArray, m_ColorArray, m_TexCoordArray);
            }
            super.onRender(job);
        }
    }
}
