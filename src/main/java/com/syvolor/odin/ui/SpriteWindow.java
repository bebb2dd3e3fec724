/*
 * Draws a window as one textured, coloured quad handed to the scene's UI sprite batch. Setters
 * only store values and raise dirty flags. cleanQuad rebuilds just the vertex, texture-coordinate
 * or colour arrays whose flag is set, and onRender always calls it before submitting, so several
 * changes between frames cost one rebuild. Rotation spins the quad about its own centre.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Vector2i;

public class SpriteWindow extends Window {

    /**
     * Cosine and sine of the angle last given to rotateLocal; cleanQuad reads them only while
     * m_bRotate is true.
     */
    protected float m_fRotCos;
    protected float m_fRotSin;
    
    /**
     * Texture rectangle: s values go horizontally and t values vertically, with t1 paired with the
     * vertices at y and t0 with those at y+h.
     */
    protected float m_fS0;
    protected float m_fS1;
    protected float m_fT0;
    protected float m_fT1;

    protected Texture2D m_Texture = null;
    
    /**
     * Four corners of three floats (x, y, z); the z slots are zeroed once in the constructor and
     * cleanQuad never writes them.
     */
    protected float[] m_VertexArray = new float[12];
    protected int[] m_ColorArray = new int[4];
    protected float[] m_TexCoordArray = new float[8];

    /**
     * Once rotateLocal has run this stays true; the dirty flags below are raised by setters and
     * cleared by cleanQuad.
     */
    protected boolean m_bRotate;
    protected boolean m_bDirtyVertices;
    protected boolean m_bDirtyTexCoord;
    protected boolean m_bDirtyColor;
    
    public SpriteWindow(String id,int flags) {
        super(id,flags);
        m_VertexArray[2] = 0;
        m_VertexArray[5] = 0;
        m_VertexArray[8] = 0;
        m_VertexArray[11] = 0;
        m_bRotate = false;
        m_bDirtyVertices = true;
        m_bDirtyTexCoord = true;
        m_bDirtyColor = true;
        setColor(255,255,255,255);
        setTexCoords(0,0,1,1);
    }

    /**
     * Corner order is (x,y), (x,y+h), (x+w,y+h), (x+w,y), and texture coordinates and colours
     * follow the same order.
     */
    private void cleanQuad() {
        if ( m_bDirtyVertices ) {
            Vector2i vPos = getPos();
            float x = (float)vPos.x;
            float y = (float)vPos.y;
            float w = (float)m_vSize.x;
            float h = (float)m_vSize.y;
            if ( m_bRotate ) {
                // Each corner is moved so the centre is at the origin, rotated, then moved back;
                // for w=10, h=4 at 90 degrees (cos 0, sin 1), corner offset (-5,-2) becomes (2,-5)
                // before the centre is added.
                float cx = x + w/2;
                float cy = y + h/2;
                float x0 = x - cx, y0 = y - cy;
                float x1 = x - cx, y1 = y + h - cy;
                float x2 = x + w - cx, y2 = y + h - cy;
                float x3 = x + w - cx, y3 = y - cy;
                m_VertexArray[0] = m_fRotCos*x0 - m_fRotSin*y0 + cx; 
                m_VertexArray[1] = m_fRotSin*x0 + m_fRotCos*y0 + cy;
                m_VertexArray[3] = m_fRotCos*x1 - m_fRotSin*y1 + cx; 
                m_VertexArray[4] = m_fRotSin*x1 + m_fRotCos*y1 + cy;
                m_VertexArray[6] = m_fRotCos*x2 - m_fRotSin*y2 + cx; 
                m_VertexArray[7] = m_fRotSin*x2 + m_fRotCos*y2 + cy;
                m_VertexArray[9] = m_fRotCos*x3 - m_fRotSin*y3 + cx; 
                m_VertexArray[10] = m_fRotSin*x3 + m_fRotCos*y3 + cy;
            } else {
                m_VertexArray[0] = x; m_VertexArray[1] = y;
                m_VertexArray[3] = x; m_VertexArray[4] = y+h;
                m_VertexArray[6] = x+w; m_VertexArray[7] = y+h;
                m_VertexArray[9] = x+w; m_VertexArray[10] = y;
            }
            m_bDirtyVertices = false; 
        }
        if ( m_bDirtyTexCoord ) {
            // (x,y) gets (s0,t1) and (x,y+h) gets (s0,t0), so t1 lands on the corner at the
            // window's y.
            m_TexCoordArray[0] = m_fS0; m_TexCoordArray[1] = m_fT1;
            m_TexCoordArray[2] = m_fS0; m_TexCoordArray[3] = m_fT0;
            m_TexCoordArray[4] = m_fS1; m_TexCoordArray[5] = m_fT0;
            m_TexCoordArray[6] = m_fS1; m_TexCoordArray[7] = m_fT1;
            m_bDirtyTexCoord = false;
        }
        if ( m_bDirtyColor ) {
            int rgba = m_Color.toRGBA();
            // One packed colour is shared by all four corners, so the quad is never
            // gradient-shaded.
            m_ColorArray[0] = m_ColorArray[1] = m_ColorArray[2] = m_ColorArray[3] = rgba; 
            m_bDirtyColor = false;
        }
    }

    /**
     * Size feeds every corner, so the vertices must be rebuilt.
     */
    public void setSize(int w,int h) {
        super.setSize(w,h);
        m_bDirtyVertices = true;
    }
    
    /**
     * Sprite coordinates are read in the order s0, t0, s1, t1, and the window takes the sprite's
     * pixel size.
     */
    public void initFromSprite(Sprite sp) {
        m_Texture = sp.getTexture();
        float[] tc = sp.getTexCoords();
        setTexCoords(tc[0],tc[1],tc[2],tc[3]);
        setSize(sp.getWidth(),sp.getHeight());
    }
    
    public void setTexture(Texture2D texture) {
        m_Texture = texture;
    }
    
    public void setColor(int r,int g,int b,int a) {
        super.setColor(r,g,b,a);
        m_bDirtyColor = true;
    }

    public void setTexCoords(float s0,float t0,float s1,float t1) {
        m_fS0 = s0; m_fS1 = s1;
        m_fT0 = t0; m_fT1 = t1;
        m_bDirtyTexCoord = true;
    }

    public float getS0() {
        return m_fS0;
    }
    
    public float getT0() {
        return m_fT0;
    }

    public float getS1() {
        return m_fS1;
    }
    
    public float getT1() {
        return m_fT1;
    }

    /**
     * Sets an absolute angle rather than adding to the previous one; rotateLocal(0) gives an
     * unrotated quad through the rotation path.
     */
    public void rotateLocal(float fDegrees) {
        float fRadians = FastMath.toRadians(fDegrees);
        m_fRotCos = FastMath.cosf(fRadians);
        m_fRotSin = FastMath.sinf(fRadians);
        m_bRotate = true;
        m_bDirtyVertices = true;
    }

    /**
     * Vertices are built from getPos, so a move makes them stale.
     */
    public void onMoved() {
        super.onMoved();
        m_bDirtyVertices = true;
    }
    
    /**
     * Hidden windows neither rebuild nor draw their children; this quad is queued before
     * super.onRender handles the rest.
     */
    public void onRender(SceneJob job) {
        if ( m_bVisible ) {
            cleanQuad();
            job.getSpriteBatchUI().addSprite(m_Texture,m_VertexArray,m_ColorArray,m_TexCoordArray);
            super.onRender(job);
        }
    }
}
