/*
 * Collects quads into a fixed pool of per-texture Batch objects on the CPU and draws them with
 * OpenGL ES 1.0 in render. Each add method asks allocBatch for a batch. It gets the last batch if
 * the texture matches and there is room, otherwise the next unused one, and the quad is dropped
 * when none is left. render copies each batch into shared direct buffers, draws indexed triangles
 * from an index buffer built once, then empties the pool, so quads must be added again before
 * every render. Each quad holds 12 position floats (x, y, z for 4 corners), 4 packed colour ints
 * and 8 texture-coordinate floats.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatch 
{
    public static final int FLAG_HMIRROR = 1;
    public static final int FLAG_VMIRROR = 2;
    
    /**
     * Fixed pool; only the first m_NumBatches entries are in use since the last render, and later
     * entries hold stale data.
     */
    private Batch m_Batches[];
    private int   m_NumBatches;
    /**
     * Maximum quads per batch; it sizes every per-batch array and the shared buffers.
     */
    private int   m_BatchCapacity;
    
    /**
     * Direct buffers shared by all batches and refilled before each draw call, so they only need
     * room for one full batch.
     */
    private FloatBuffer m_vb;
    private FloatBuffer m_tcb;
    private IntBuffer   m_cb;
    private ShortBuffer m_ib;
       
    public SpriteBatch(int numBatches, int batchCapacity)
    {
    	m_NumBatches = 0;
        m_BatchCapacity = batchCapacity;
        
        m_Batches = new Batch[numBatches];
        for (int i = 0; i < numBatches; i++)
            m_Batches[i] = new Batch(batchCapacity);
                     
        // Bytes = quads × 4 corners × 3 floats × 4 bytes; e.g. capacity 100 gives 4800 bytes.
        m_vb = DirectBuffer.allocateBuffer(batchCapacity * 4 * 3 * 4).asFloatBuffer();
        m_vb.rewind();
        m_tcb = DirectBuffer.allocateBuffer(batchCapacity * 4 * 2 * 4).asFloatBuffer();
        m_tcb.rewind();
        // One packed int per corner, sent to GL as four unsigned bytes.
        m_cb = DirectBuffer.allocateBuffer(batchCapacity * 4 * 4).asIntBuffer();
        m_cb.rewind();
        // Six indices per quad split corners 0-1-2-3 into triangles 0-1-2 and 0-2-3. GL reads them
        // as unsigned shorts, so capacity × 4 must not exceed 65536 (at most 16384 quads).
        m_ib = DirectBuffer.allocateBuffer(batchCapacity * 6 * 2).asShortBuffer();
        short idx = 0;
        for (int i = 0; i < batchCapacity; i++, idx += 4)
        {
            m_ib.put((short)(idx + 0));
            m_ib.put((short)(idx + 1));
            m_ib.put((short)(idx + 2));

            m_ib.put((short)(idx + 0));
            m_ib.put((short)(idx + 2));
            m_ib.put((short)(idx + 3));
        }
        m_ib.rewind();
    }
    
    /**
     * Texture changes always start a new batch, so drawing textures A, B, A uses three batches and
     * keeps the submission order. Returns null once every pooled batch is in use.
     */
    private Batch allocBatch(Texture2D texture)
    {
        Batch curBatch;
        if (m_NumBatches == 0)
        {
            // Start new batch
            curBatch = m_Batches[m_NumBatches++];
            curBatch.begin(texture);
        }
        else
        {
            Batch lastBatch = m_Batches[m_NumBatches - 1];
            // Textures are compared by reference; a full batch with the same texture also forces a
            // new one.
            if (lastBatch.texture != texture || lastBatch.numQuads >= m_BatchCapacity)
            {
                // Start new batch
                curBatch = null;
                if (m_NumBatches < m_Batches.length)
                {
                    curBatch = m_Batches[m_NumBatches++];
                    curBatch.begin(texture);
                }
            }
            else
            {
                // Add to existing batch
                curBatch = lastBatch;
            }
        }
        return curBatch;
    }
    
    public boolean isEmpty()
    {
    	return m_NumBatches == 0;
    }
    
    /**
     * Corners go (x,y), (x+w,y), (x+w,y+h), (x,y+h). tc[0] and tc[2] are the s values for the left
     * and right corners, and tc[1] and tc[3] are the t values for the first and second row.
     */
    public void addSprite(Sprite sprite, float x, float y, int flags)
    {
    	Batch batch = allocBatch(sprite.getTexture());
    	if (batch == null)
    		return;
    	float fWidth  = sprite.getWidth();
    	float fHeight = sprite.getHeight();
    	float va[] = batch.va;
    	int index = batch.numQuads * 3 * 4;
    	va[index++] = x;
    	va[index++] = y;
    	va[index++] = 0;
    	va[index++] = x + fWidth;
    	va[index++] = y;
    	va[index++] = 0;
    	va[index++] = x + fWidth;
    	va[index++] = y + fHeight;
    	va[index++] = 0;
    	va[index++] = x;
    	va[index++] = y + fHeight;
    	va[index++] = 0;
    	int ca[] = batch.ca;
    	index = batch.numQuads * 4;
    	// All four colour bytes are at maximum for every corner.
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	float tca[] = batch.tca;
    	index = batch.numQuads * 2 * 4;
    	float tc[] = sprite.getTexCoords();
    	float s0 = tc[0];
    	float t0 = tc[1];
        float s1 = tc[2];
        float t1 = tc[1];
        float s2 = tc[2];
        float t2 = tc[3];
        float s3 = tc[0];
        float t3 = tc[3];
        // Horizontal mirroring swaps s between the left and right corners; vertical mirroring
        // below swaps t between the two rows.
        if ((flags & FLAG_HMIRROR) != 0)
        {
        	float tmp = s0;
        	s0 = s1;
        	s1 = tmp;
        	tmp = s2; 
        	s2 = s3;
        	s3 = tmp;
        }
        if ((flags & FLAG_VMIRROR) != 0)
        {
        	float tmp = t0;
        	t0 = t3;
        	t3 = tmp;
        	tmp = t1;
        	t1 = t2;
        	t2 = tmp;
        }
        tca[index++] = s0;
        tca[index++] = t0;
        tca[index++] = s1;
        tca[index++] = t1;
        tca[index++] = s2;
        tca[index++] = t2;
        tca[index++] = s3;
        tca[index++] = t3;
        batch.numQuads++;
    }
    
    /**
     * Rotates the four corners about the sprite's centre. E.g. a 10×10 sprite at (0,0) rotated by
     * π/2 has centre (5,5), and corner 0 at offset (-5,-5) moves to (10,0).
     */
    public void addRotatedSprite(Sprite sprite, float x, float y, float fRadians, int flags)
    {
    	Batch batch = allocBatch(sprite.getTexture());
    	if (batch == null)
    		return;
    	float fWidth  = sprite.getWidth();
    	float fHeight = sprite.getHeight();
    	float fOriginX = x + fWidth / 2.0f;
    	float fOriginY = y + fHeight / 2.0f;
    	float fCos = FastMath.cosf(fRadians);
    	float fSin = FastMath.sinf(fRadians);
    	float x0 = x;
    	float y0 = y;
    	float x1 = x + fWidth;
    	float y1 = y;
    	float x2 = x + fWidth;
    	float y2 = y + fHeight;
    	float x3 = x;
    	float y3 = y + fHeight;
    	float va[] = batch.va;
    	int index = batch.numQuads * 3 * 4;
    	x0 -= fOriginX;
    	y0 -= fOriginY;
    	x1 -= fOriginX;
    	y1 -= fOriginY;
    	x2 -= fOriginX;
    	y2 -= fOriginY;
    	x3 -= fOriginX;
    	y3 -= fOriginY;
    	va[index++] = fCos * x0 - fSin * y0 + fOriginX;
    	va[index++] = fSin * x0 + fCos * y0 + fOriginY;
    	va[index++] = 0;
    	va[index++] = fCos * x1 - fSin * y1 + fOriginX;
    	va[index++] = fSin * x1 + fCos * y1 + fOriginY;
    	va[index++] = 0;
    	va[index++] = fCos * x2 - fSin * y2 + fOriginX;
    	va[index++] = fSin * x2 + fCos * y2 + fOriginY;
    	va[index++] = 0;
    	va[index++] = fCos * x3 - fSin * y3 + fOriginX;
    	va[index++] = fSin * x3 + fCos * y3 + fOriginY;
    	va[index++] = 0;
    	int ca[] = batch.ca;
    	index = batch.numQuads * 4;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	float tca[] = batch.tca;
    	index = batch.numQuads * 2 * 4;
    	float tc[] = sprite.getTexCoords();
    	float s0 = tc[0];
    	float t0 = tc[1];
        float s1 = tc[2];
        float t1 = tc[1];
        float s2 = tc[2];
        float t2 = tc[3];
        float s3 = tc[0];
        float t3 = tc[3];
        if ((flags & FLAG_HMIRROR) != 0)
        {
        	float tmp = s0;
        	s0 = s1;
        	s1 = tmp;
        	tmp = s2; 
        	s2 = s3;
        	s3 = tmp;
        }
        if ((flags & FLAG_VMIRROR) != 0)
        {
        	float tmp = t0;
        	t0 = t3;
        	t3 = tmp;
        	tmp = t1;
        	t1 = t2;
        	t2 = tmp;
        }
        tca[index++] = s0;
        tca[index++] = t0;
        tca[index++] = s1;
        tca[index++] = t1;
        tca[index++] = s2;
        tca[index++] = t2;
        tca[index++] = s3;
        tca[index++] = t3;
        batch.numQuads++;
    }
    
    /**
     * Same quad as the flagged overload, with no mirroring.
     */
    public void addSprite(Sprite sprite, float x, float y)
    {
    	Batch batch = allocBatch(sprite.getTexture());
    	if (batch == null)
    		return;
    	float fWidth  = sprite.getWidth();
    	float fHeight = sprite.getHeight();
    	float va[] = batch.va;
    	int index = batch.numQuads * 3 * 4;
    	va[index++] = x;
    	va[index++] = y;
    	va[index++] = 0;
    	va[index++] = x + fWidth;
    	va[index++] = y;
    	va[index++] = 0;
    	va[index++] = x + fWidth;
    	va[index++] = y + fHeight;
    	va[index++] = 0;
    	va[index++] = x;
    	va[index++] = y + fHeight;
    	va[index++] = 0;
    	int ca[] = batch.ca;
    	index = batch.numQuads * 4;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	ca[index++] = 0xffffffff;
    	float tca[] = batch.tca;
    	index = batch.numQuads * 2 * 4;
    	float tc[] = sprite.getTexCoords();
    	tca[index++] = tc[0];
    	tca[index++] = tc[1];
    	tca[index++] = tc[2];
    	tca[index++] = tc[1];
    	tca[index++] = tc[2];
    	tca[index++] = tc[3];
    	tca[index++] = tc[0];
    	tca[index++] = tc[3];
    	batch.numQuads++;
    }
        
    /**
     * Copies exactly one quad, taking 12, 4 and 8 entries from the start of each source array.
     */
    public void addSprite(Texture2D texture, float[] vb, int[] cb, float[] tcb)
    {
    	Batch batch = allocBatch(texture);
    	if (batch != null)
    	{        
    		System.arraycopy(vb, 0, batch.va, batch.numQuads * 3 * 4, 3 * 4);
    		System.arraycopy(cb, 0, batch.ca, batch.numQuads * 4, 4);
    		System.arraycopy(tcb, 0, batch.tca, batch.numQuads * 2 * 4, 2 * 4);
    		batch.numQuads++;
    	}
    }
    
    /**
     * Splits a run of quads over as many batches as needed. E.g. capacity 100, a same-texture last
     * batch holding 70, and 250 quads: 30, 100, 100 and 20 are copied in turn. It stops early,
     * dropping the rest, when the pool runs out. With numQuads 0 the do-while still calls
     * allocBatch once, which may claim an empty batch.
     */
    public void addSprites(Texture2D texture, int numQuads, float[] vb, int[] cb, float[] tcb)
    {
    	int voffs = 0;
    	int coffs = 0;
    	int tcoffs = 0;
    	do
    	{
    		Batch batch = allocBatch(texture);
    		if (batch == null)
    			break;
    		// Room left in the batch; a freshly started batch has the full capacity.
    		int spaceLeft = m_BatchCapacity - batch.numQuads;
    		int numToCopy = spaceLeft > numQuads ? numQuads : spaceLeft;
    		System.arraycopy(vb, voffs, batch.va, batch.numQuads * 3 * 4, numToCopy * 3 * 4);
    		System.arraycopy(cb, coffs, batch.ca, batch.numQuads * 4, numToCopy * 4);
    		System.arraycopy(tcb, tcoffs, batch.tca, batch.numQuads * 2 * 4, numToCopy * 2 * 4);
    		batch.numQuads += numToCopy;
    		voffs += numToCopy * 3 * 4;
    		coffs += numToCopy * 4;
    		tcoffs += numToCopy * 2 * 4;
    		numQuads -= numToCopy;
    	} while (numQuads > 0);
    }

    public void render(GraphicsDevice gd)
    {
    	GL10 gl = gd.getGL10();
    	gd.enableClientState(0, 1);
    	gd.enableClientState(1, 0);
    	for (int i = 0; i < m_NumBatches; i++)
    	{
    		Batch b = m_Batches[i];
    		int numIndices = b.numQuads * 6;
    		DirectBuffer.arraycopy(b.va, 0, m_vb, 0, b.numQuads * 3 * 4);
    		DirectBuffer.arraycopy(b.ca, 0, m_cb, 0, b.numQuads * 4);
    		m_vb.rewind();
    		m_cb.rewind();
    		// A null texture draws colour-only quads, with texturing and the texture-coordinate
    		// array turned off.
    		if (b.texture == null) 
    		{
    			gd.enableTexture(false);
    			gd.enableClientState(2, 0);
    		} 
    		else 
    		{
    			DirectBuffer.arraycopy(b.tca, 0, m_tcb, 0, b.numQuads * 2 * 4);
    			m_tcb.rewind();
    			gd.enableTexture(true);
    			gd.enableClientState(2, 1);
    			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_tcb);
    			gd.bindTexture(b.texture);
    		}
    		// Pointers are set again for each batch because the shared buffers were just refilled;
    		// glDrawElements uses only the first numQuads × 6 indices.
    		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_vb);
    		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_cb);
    		gl.glDrawElements(GL10.GL_TRIANGLES, numIndices, GL10.GL_UNSIGNED_SHORT, m_ib);
    	}
    	// Only the count is reset; the arrays are overwritten as new quads arrive.
    	m_NumBatches = 0;
    }
    
    /**
     * CPU-side storage for one texture's quads, using the per-quad layout shared with the add
     * methods.
     */
    static class Batch
    {
    	Texture2D texture;
    	float va[];
    	float tca[];
    	int ca[];
    	int numQuads;
    	
    	Batch(int batchCapacity)
    	{
    		va = new float[batchCapacity * 3 * 4];
            tca = new float[batchCapacity * 2 * 4];
            ca = new int[batchCapacity * 4];
    		numQuads = 0;
    	}
    	
    	/**
    	 * Claims the batch for a texture without clearing its arrays.
    	 */
    	void begin(Texture2D texture)
    	{
    		this.texture = texture;
    		this.numQuads = 0;
    	}
    }
}
