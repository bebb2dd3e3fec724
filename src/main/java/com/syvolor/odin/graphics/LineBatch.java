/*
 * Collects colored line segments into a fixed pool of preallocated direct buffers and draws them
 * as GL_LINES. addLine and addRect fill the newest batch and move to the next pool entry when it
 * fills, throwing once the pool is exhausted. render binds each used batch as vertex and color
 * arrays, draws it, and resets the used count so the next round of adds refills the pool from the
 * first batch.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.math.Rectf;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LineBatch {
	// Used by the add function methods.
    private static float[] TmpV0 = new float[3];
    private static float[] TmpV1 = new float[3];
    private static byte[]  TmpC0 = new byte[4];
    
	/**
	 * Each line takes 6 floats (two xyz points) in vb and 8 bytes (two RGBA colors) in cb.
	 */
	static class Batch {
        FloatBuffer vb;
        ByteBuffer  cb;
        int  	    numLines;
        
        Batch(int batchCapacity) {
            // 6 floats of 4 bytes per line; for example, a capacity of 100 gives 2400 bytes, or
            // 600 floats.
            vb = DirectBuffer.allocateBuffer(batchCapacity * 6 * 4).asFloatBuffer();
            ((Buffer) vb).rewind();
            
            // Two 4-byte colors per line.
            cb = DirectBuffer.allocateBuffer(batchCapacity * 2 * 4);
            ((Buffer) cb).rewind();
            
            numLines = 0;
        }
        
        /**
         * Rewinding moves the position to 0 without clearing data, so old contents are overwritten
         * as new lines arrive.
         */
        void begin() {
        	((Buffer) vb).rewind();
        	((Buffer) cb).rewind();
        	numLines = 0;
        }
        
        /**
         * Remaining floats divided by 6 gives whole lines left; with a capacity of 100 and 99
         * lines stored, 600 - 594 = 6 floats, so 1.
         */
        public int freeSpace() {
        	return vb.remaining() / (3 * 2);
        }
	}
	
    private Batch m_Batches[];
    private int   m_NumBatches;
    
    public LineBatch(int numBatches, int batchCapacity) {
        m_Batches    = new Batch[numBatches];
        m_NumBatches = 0;
    	
        for (int i = 0; i < numBatches; i++)
        	m_Batches[i] = new Batch(batchCapacity);
    }

    /**
     * Returns the newest batch if it has room. Otherwise it starts the next unused pool entry, and
     * returns null when the last entry is full. The first call after construction or render starts
     * batch 0.
     */
    private Batch allocBatch() {
    	Batch b;
    	
    	if (m_NumBatches == 0) {
    		b = m_Batches[m_NumBatches++];
    		b.begin();
    	} else {
    		b = m_Batches[m_NumBatches - 1];
    		if (b.freeSpace() <= 0) {
        		// Add a new batch, if any left.
    			if (m_NumBatches < m_Batches.length) {
    				b = m_Batches[m_NumBatches++];
    				b.begin();
    			} else {
    				b = null;
    			}
    		}        		
    	}
    	
    	return b;
    }
    
    /**
     * True after construction and after render until the next addLine.
     */
    public boolean isEmpty() {
    	return m_NumBatches == 0;
    }
    
    // =========================================================================
    //
    // Rendering
    //
    // =========================================================================
    
    public void addLine(float[] v0, float[] v1, byte[] c0, byte[] c1) {
    	// Each point is expected as exactly 3 floats and each color as 4 bytes, matching the sizes
    	// render gives GL; other lengths shift every later line in the buffer.
    	Batch batch = allocBatch();  
    	
    	if (batch == null)
    		throw new RuntimeException("LineBatch.addLine: out of batches!", null);
    	
    	batch.numLines++;
    	batch.vb.put(v0);
    	batch.vb.put(v1);
    	batch.cb.put(c0);
    	batch.cb.put(c1);
    }
    
    /**
     * Adds four edges of one color in the z = 0 plane; for x=10, y=20, width=30, height=5, the top
     * edge runs from (10,20) to (40,20) and the right edge from (40,20) to (40,25). The four lines
     * may span two batches.
     */
    public void addRect(Rectf rect, byte r, byte g, byte b, byte a) {
    	TmpC0[0] = r; TmpC0[1] = g; TmpC0[2] = b; TmpC0[3] = a;
    	TmpV0[2] = TmpV1[2] = 0.0f;
    	
    	// Top.
    	TmpV0[0] = rect.x;             TmpV0[1] = rect.y;
    	TmpV1[0] = rect.x + rect.width; TmpV1[1] = rect.y;
    	addLine(TmpV0, TmpV1, TmpC0, TmpC0);
    	
    	// Bottom.
    	TmpV0[0] = rect.x;             TmpV0[1] = rect.y + rect.height;
    	TmpV1[0] = rect.x + rect.width; TmpV1[1] = rect.y + rect.height;
    	addLine(TmpV0, TmpV1, TmpC0, TmpC0);
    	
    	// Left.
    	TmpV0[0] = rect.x;             TmpV0[1] = rect.y;
    	TmpV1[0] = rect.x;             TmpV1[1] = rect.y + rect.height;
    	addLine(TmpV0, TmpV1, TmpC0, TmpC0);
    	
    	// Right.
    	TmpV0[0] = rect.x + rect.width; TmpV0[1] = rect.y;
    	TmpV1[0] = rect.x + rect.width; TmpV1[1] = rect.y  + rect.height;
    	addLine(TmpV0, TmpV1, TmpC0, TmpC0);    	
    }    
    
    public void render(GraphicsDevice gd)
    {
        GL10 gl = gd.getGL10();
        // Colors come from the color array, while normals, texture coordinates and texturing are
        // turned off so untextured lines are drawn.
        gd.enableClientState(GLClientState.COLOR_ARRAY, GLState.ENABLE);
        gd.enableClientState(GLClientState.NORMAL_ARRAY, GLState.DISABLE);
        gd.enableClientState(GLClientState.TEXTURE_COORD_ARRAY, GLState.DISABLE);
        gd.enableTexture(false);        
        
        for (int i = 0; i < m_NumBatches; i++)
        {
            Batch b = m_Batches[i];
            
            ((Buffer) b.vb).rewind();
            ((Buffer) b.cb).rewind();
            
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, b.vb);                      
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, b.cb);
            
            // Two vertices per line; 5 lines draw 10 vertices.
            gl.glDrawArrays(GL10.GL_LINES, 0, b.numLines << 1);
        }
        // Marks every batch as free; allocBatch calls begin on each before reuse.
        m_NumBatches = 0;
    }
}
