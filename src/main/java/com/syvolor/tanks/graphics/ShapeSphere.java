/*
 * Builds and draws a unit-radius wireframe sphere as line pairs, with the vertex buffer created
 * lazily on the first render. init caches sine and cosine for 16 slice and 16 stack angles, then
 * writes latitude rings and longitude meridians into one buffer that RenderWireframe draws with
 * GL_LINES.
 */
package com.syvolor.tanks.graphics;

import android.opengl.GLES10;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.utils.DirectBuffer;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeSphere
{
    
    private final static float PI = (float)Math.PI;
    
    private final static int SLICES = 16;
    private final static int STACKS = 16;

    /**
     * The caches need only SLICES + 1 or STACKS + 1 entries, 17 here, so this size leaves room for
     * larger counts.
     */
    private final static int CACHE_SIZE = 240;

    private static FloatBuffer VB;
    /**
     * Line vertex count: rings give 15 inner stacks times 16 slices times 2 = 480, meridians give
     * 16 times 16 times 2 = 512, for 992 in all; changing SLICES or STACKS requires updating it.
     */
    private static int NumIndices = 992;

    static void init()
    {

        // Setup vertices
        VB = DirectBuffer.allocateBuffer(NumIndices * 3 * 4).asFloatBuffer();

        float[] sinCache1a = new float[CACHE_SIZE];
        float[] cosCache1a = new float[CACHE_SIZE];
        float[] sinCache2a = new float[CACHE_SIZE];
        float[] cosCache2a = new float[CACHE_SIZE];
        float[] sinCache1b = new float[CACHE_SIZE];
        float[] cosCache1b = new float[CACHE_SIZE];
        float[] sinCache2b = new float[CACHE_SIZE];
        float[] cosCache2b = new float[CACHE_SIZE];

        int   i, j;
        float angle;
        float sintemp1;
        float costemp1;

        for (i = 0; i < SLICES; ++i) 
        {
            angle = 2*PI * i/SLICES;

            sinCache1a[i] = FastMath.sinf(angle);
            cosCache1a[i] = FastMath.cosf(angle);
            sinCache2a[i] = sinCache1a[i];
            cosCache2a[i] = cosCache1a[i];
        }

        for (j = 0; j <= STACKS; ++j) 
        {
            angle = PI * j / STACKS;

            sinCache2b[j] = FastMath.sinf(angle);
            cosCache2b[j] = FastMath.cosf(angle);
            sinCache1b[j] = 1.0f * FastMath.sinf(angle);
            cosCache1b[j] = 1.0f * FastMath.cosf(angle);
        }

        /* Make sure it comes to a point */
        sinCache1b[0] = 0;
        sinCache1b[STACKS] = 0;

        // Index SLICES repeats index 0 so the last ring segment closes back to the start.
        sinCache1a[SLICES] = sinCache1a[0];
        cosCache1a[SLICES] = cosCache1a[0];
        sinCache2a[SLICES] = sinCache2a[0];
        cosCache2a[SLICES] = cosCache2a[0];

        // Rings skip j = 0 and j = STACKS, which would collapse to points at the poles.
        for (j = 1; j < STACKS; ++j) 
        {
            sintemp1 = sinCache1b[j];
            costemp1 = cosCache1b[j];

            for (i = 1; i <= SLICES; ++i) 
            {
                VB.put(sinCache1a[i-1]*sintemp1);
                VB.put(cosCache1a[i-1]*sintemp1);
                VB.put(costemp1);
                
                VB.put(sinCache1a[i]*sintemp1);
                VB.put(cosCache1a[i]*sintemp1);
                VB.put(costemp1);
                
            }

        }

        for (i = 0; i < SLICES; ++i) 
        {
            sintemp1 = sinCache1a[i];
            costemp1 = cosCache1a[i];

            for (j = 1; j <= STACKS; ++j) 
            {
                // Each vertex is (sin(stack)·sin(slice), sin(stack)·cos(slice), cos(stack)), so z
                // is the polar axis.
                VB.put(sinCache1b[j-1]*sintemp1);
                VB.put(sinCache1b[j-1]*costemp1);
                VB.put(cosCache1b[j-1]);

                VB.put(sinCache1b[j]*sintemp1);
                VB.put(sinCache1b[j]*costemp1);
                VB.put(cosCache1b[j]);
                
            }

        }
        
        VB.rewind();
        
    }


    public final static void RenderWireframe(GraphicsDevice gd)
    {

        if (VB == null) init();

        GL10 gl = gd.getGL10();

        gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, VB);
        gl.glDrawArrays(GLES10.GL_LINES, 0, NumIndices);
        
    }

}
