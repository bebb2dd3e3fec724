/*
 * Draws a unit cube centred on the origin as twelve line segments, building its static vertex and
 * index buffers lazily on the first render.
 */
package com.syvolor.tanks.graphics;

import android.opengl.GLES10;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeBox
{

    private static FloatBuffer VB;
    private static ShortBuffer IB;

    static void init()
    {

        // Setup vertices
        VB = DirectBuffer.allocateBuffer(8 * 3 * 4).asFloatBuffer();

        // Corners 0-3 form the y = -0.5 face and 4-7 the y = 0.5 face, in the same order.
        VB.put(-0.5f).put(-0.5f).put(-0.5f);
        VB.put( 0.5f).put(-0.5f).put(-0.5f);
        VB.put( 0.5f).put(-0.5f).put( 0.5f);
        VB.put(-0.5f).put(-0.5f).put( 0.5f);

        VB.put(-0.5f).put( 0.5f).put(-0.5f);
        VB.put( 0.5f).put( 0.5f).put(-0.5f);
        VB.put( 0.5f).put( 0.5f).put( 0.5f);
        VB.put(-0.5f).put( 0.5f).put( 0.5f);

        VB.rewind();

        // Setup indices
        IB = DirectBuffer.allocateBuffer(8 * 3 * 2).asShortBuffer();

        // Index pairs give four bottom edges, four top edges, then four verticals joining i to
        // i+4; the 24 indices fill the 48-byte buffer.
        IB.put(new short[] { 0, 1, 1, 2 , 2, 3, 3, 0 , 4, 5, 5, 6, 6, 7, 7, 4 , 0, 4, 1, 5, 2, 6, 3, 7 });

        IB.rewind();
        
    }

    public final static void RenderCenteredWireframe(GraphicsDevice gd)
    {

        if (VB == null) init();

        GL10 gl = gd.getGL10();

        gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, VB);
        gl.glDrawElements(GLES10.GL_LINES, IB.capacity(), GLES10.GL_UNSIGNED_SHORT, IB);
        
    }

}
