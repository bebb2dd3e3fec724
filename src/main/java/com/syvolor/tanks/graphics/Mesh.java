/*
 * Loads a textured vertex stream and its bounding box from a binary reader, copies the vertices
 * into GPU buffer objects, and frees them again. load must run before uploadObject, and both
 * choose between one interleaved buffer and two separate buffers by asking the graphics device
 * whether interleaved arrays are supported, so that answer must not change between the calls.
 * uploadObject registers the mesh with the device and deleteObject unregisters it.
 */
package com.syvolor.tanks.graphics;

import android.opengl.GLES11;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class Mesh extends GLObject
{

    /**
     * Type codes as read from the file; load stores the raw value without checking it.
     */
    public final static int TYPE_SKYBOX_MESH = 0;
    public final static int TYPE_WORLD_MESH  = 1;
    public final static int TYPE_GRASS_MESH  = 2;
    public final static int TYPE_OBJECT_MESH = 3;

    public int type;
    public Texture2D texture;
    public FloatBuffer vb, tcb;
    public int numIndices;

    /**
     * Bounding box corners, three floats each, read after the vertex data.
     */
    public float[] vMin = new float[3], vMax = new float[3];
    
    public int[] vboIDs = new int[1];    

    // Load
    public void load(TankRecon game, BinaryReader memFile) throws IOException
    {
        
        type = memFile.readS32();

        // Create materials
        texture = (Texture2D)game.getTexture(memFile.readString());
        
        // Create render info
        numIndices = memFile.readS32();
        
        if (game.getApp().getGraphicsDevice().areInterleavedArraysSupported())
        {
            
            // Interleaved layout takes five floats per vertex, 20 bytes, so 36 vertices need 720
            // bytes.
            vb = DirectBuffer.allocateBuffer(numIndices * 4 * 5).asFloatBuffer();
            vboIDs = new int[1];
        
            for (int i = 0; i < numIndices; ++i)
            {
                
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                
            }
            // Rewind so the GL upload reads from the start rather than from the end position left
            // by put.
            vb.rewind();
            
        }
        else
        {
            
            // In the split layout the first three floats of each record go to vb and the last two
            // go to tcb, in the same record order as the interleaved case.
            vb = DirectBuffer.allocateBuffer(numIndices * 4 * 3).asFloatBuffer();
            tcb = DirectBuffer.allocateBuffer(numIndices * 4 * 2).asFloatBuffer();
            vboIDs = new int[2];
        
            for (int i = 0; i < numIndices; ++i)
            {
                
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());

                tcb.put(memFile.readFloat());
                tcb.put(memFile.readFloat());

            }
            vb.rewind();
            tcb.rewind();
            
        }

        // Get bounding box
        memFile.read(vMin);
        memFile.read(vMax);

    }

    public void uploadObject(GraphicsDevice gd)
    {

        GL11 gl11 = gd.getGL11();
        // Without a GL11 context nothing is uploaded and the mesh stays unloaded.
        if (gl11 != null)
        {
            
            // Allocates as many buffer names as load prepared, one or two.
            gl11.glGenBuffers(vboIDs.length, vboIDs, 0);
            
            if (gd.areInterleavedArraysSupported())
            {
                
                gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vboIDs[0]);
                gl11.glBufferData(GLES11.GL_ARRAY_BUFFER, vb.capacity() * 4, vb, GLES11.GL_STATIC_DRAW);
                
            }
            else
            {
                
                gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vboIDs[0]);
                gl11.glBufferData(GLES11.GL_ARRAY_BUFFER, vb.capacity() * 4, vb, GLES11.GL_STATIC_DRAW);
                
                gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vboIDs[1]);
                gl11.glBufferData(GLES11.GL_ARRAY_BUFFER, tcb.capacity() * 4, tcb, GLES11.GL_STATIC_DRAW);
                
            }
            
            // Unbinding keeps later client-side array pointers from being read as offsets into
            // this buffer.
            gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
            
            // Both layouts hold five floats per vertex, so this byte count fits either; 36
            // vertices give 720.
            m_VRAM = numIndices * 4 * 5;
            
            m_bLoaded = true;
            
            gd.addManaged(this);
            
        }

    }

    
    public void deleteObject(GraphicsDevice gd)
    {
        
        // The guard makes repeated deletes do nothing and skips meshes that were never uploaded.
        if (m_bLoaded)
        {
            
            GL11 gl11 = gd.getGL11();
            if (gl11 != null) gl11.glDeleteBuffers(vboIDs.length, vboIDs, 0);
            
            gd.removedManaged(this);

            m_VRAM = 0;
            
            m_bLoaded = false;
            
        }

    }

}
