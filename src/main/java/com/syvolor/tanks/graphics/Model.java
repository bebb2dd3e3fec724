/*
 * Loads a model from a binary reader in a fixed order: name, a Geom, vertex data, then named mesh
 * sets whose meshes carry their own flags, matrix, texture and index buffer. After the sets are
 * read, level-of-detail slots and a shadow set are picked out by name. uploadObject sends the
 * vertex data to the GPU; it must follow load and see the same interleaved-arrays answer from the
 * graphics device, since that choice fixes how many buffers exist. deleteObject releases them and
 * unregisters the model from the device.
 */
package com.syvolor.tanks.graphics;

import android.opengl.GLES11;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.Geom;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

public final class Model extends GLObject
{

    /**
     * Number of level-of-detail slots, matched to sets named lod0 to lod4.
     */
    public final static int MAX_LODS = 5;

    /**
     * Bit flags read per mesh that can be combined, e.g. FLAG_TURRET | FLAG_EXPLODE_FLY = 0x48.
     */
    public final static int FLAG_LOCAL_SPACE = 1;
    public final static int FLAG_TRACKS      = 2;
    public final static int FLAG_WHEEL       = 4;
    public final static int FLAG_TURRET      = 8;

    public final static int FLAG_EXPLODE_FALL   =  0x10;
    public final static int FLAG_EXPLODE_SINK   =  0x20;
    public final static int FLAG_EXPLODE_FLY    =  0x40;
    public final static int FLAG_EXPLODE_360    =  0x80;
    public final static int FLAG_EXPLODE_BOUNCE = 0x100;

    public final static int FLAG_HELI_PROP = 0x200;


    public String name;
    public Geom geom;
    public int numVertices;
    public FloatBuffer vb, nb, tcb;
    public MeshSet[] sets;
    public MeshSet[] lods;
    public MeshSet shadow;

    public int[] vboIDs;    

    // Load
    public void load(TankRecon game, BinaryReader memFile) throws IOException
    {

        name = memFile.readString();
        
        // Model geometry
        geom = new Geom();
        geom.load(memFile);

        // Vertices
        numVertices = memFile.readInt();

        if (game.getApp().getGraphicsDevice().areInterleavedArraysSupported())
        {
        
            // Eight floats per vertex, 32 bytes, so 100 vertices need 3200 bytes.
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 8).asFloatBuffer();
            vboIDs = new int[1];
        
            for (int i = 0; i < numVertices; ++i)
            {
                
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());

                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                
            }
            
            vb.rewind();
            
        }
        else
        {
            
            // The split layout keeps the same record order: three floats to vb, three to nb, then
            // two to tcb.
            vb = DirectBuffer.allocateBuffer(numVertices * 4 * 3).asFloatBuffer();
            nb = DirectBuffer.allocateBuffer(numVertices * 4 * 3).asFloatBuffer();
            tcb = DirectBuffer.allocateBuffer(numVertices * 4 * 2).asFloatBuffer();
            vboIDs = new int[3];
        
            for (int i = 0; i < numVertices; ++i)
            {
                
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());
                vb.put(memFile.readFloat());

                nb.put(memFile.readFloat());
                nb.put(memFile.readFloat());
                nb.put(memFile.readFloat());

                tcb.put(memFile.readFloat());
                tcb.put(memFile.readFloat());
                
            }
            
            vb.rewind();
            nb.rewind();
            tcb.rewind();
            
        }

        // Mesh sets
        int numSets = memFile.readInt();
        // Sets and their meshes are read in file order, so each must be fully consumed before the
        // next begins.
        sets = new MeshSet[numSets];
        for (int i = 0; i < sets.length; ++i)
        {
            MeshSet meshSet = new MeshSet();
            meshSet.load(game, memFile);
            sets[i] = meshSet;
        }
        
        // LODs
        lods = new MeshSet[MAX_LODS];
        for (int i = 0; i < MAX_LODS; i++)
        {
            lods[i] = findSet("lod" + i);
        }
        // Empty slots copy the one below, e.g. sets lod0 and lod2 give lod0, lod0, lod2, lod2,
        // lod2. A lod0 set is required, since a null first slot would read lods[-1] and throw.
        for (int i = 0; i < MAX_LODS; i++)
        {
            if (lods[i] == null) lods[i] = lods[i - 1];
        }

        // Get shadow set
        shadow = findSet("shadow");

    }

    public void uploadObject(GraphicsDevice gd)
    {
        
        GL11 gl11 = gd.getGL11();
        if (gl11 != null)
        {
            
            // Generates one or three buffer names, as load sized vboIDs.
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
                gl11.glBufferData(GLES11.GL_ARRAY_BUFFER, nb.capacity() * 4, nb, GLES11.GL_STATIC_DRAW);
                
                gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vboIDs[2]);
                gl11.glBufferData(GLES11.GL_ARRAY_BUFFER, tcb.capacity() * 4, tcb, GLES11.GL_STATIC_DRAW);
                
            }
            
            // Unbinding lets later draws use client-side arrays without them being taken as
            // offsets into this buffer.
            gl11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
            
            // Eight four-byte floats per vertex in both layouts.
            m_VRAM = numVertices * 4 * 8;
            
            m_bLoaded = true;
            
            gd.addManaged(this);
            
        }
        
    }

    
    public void deleteObject(GraphicsDevice gd)
    {

        // Only acts after a successful upload, so a second call does nothing.
        if (m_bLoaded)
        {
            
            GL11 gl11 = gd.getGL11();
            if (gl11 != null) gl11.glDeleteBuffers(vboIDs.length, vboIDs, 0);
            
            gd.removedManaged(this);

            m_VRAM = 0;
            
            m_bLoaded = false;
            
        }
        
    }

    /**
     * Linear, case-insensitive scan that returns the first set with a matching name, or null; sets
     * must already be loaded.
     */
    public MeshSet findSet(String name)
    {

        int numSets = sets.length;
        for (int i = 0; i < numSets; ++i)
        {
            
            MeshSet set = sets[i];
            if (set.name.equalsIgnoreCase(name))
            {
                
                return set;
                
            }
            
        }

        return null;

    }


    /**
     * A named group of meshes, read as a name, a count, then that many meshes.
     */
    public final static class MeshSet
    {
        
        
        public String name;
        public Mesh[] meshes;

        void load(TankRecon game, BinaryReader memFile) throws IOException
        {

            name = memFile.readString();

            int numParts = memFile.readInt();
            meshes = new Mesh[numParts];

            for (int i = 0; i < numParts; ++i)
            {

                Mesh mesh = new Mesh();
                mesh.load(game, memFile);
                meshes[i] = mesh;
                
            }

        }
        
    }


    /**
     * Model-level mesh part, separate from the graphics package's Mesh class; the file gives its
     * name, flag bits, a local matrix read as 4x3, a texture name, then its indices.
     */
    public final static class Mesh
    {
        
        
        public String name;
        public int flags;
        public Matrix4f mLocal;
        public Texture2D texture;
        public ShortBuffer ib;

        void load(TankRecon game, BinaryReader memFile) throws IOException
        {
            
            // Read info
            name        = memFile.readString();
            flags       = memFile.readInt();
            mLocal      = memFile.readMatrix4x3f();
            texture = (Texture2D)game.getTexture(memFile.readString());
            
            // Read indices
            ib = DirectBuffer.loadShortBuffer(memFile, 1);

        }
        
        
    }
    
}
