/*
 * A named, typed marker read from a binary stream, holding a transform, four ints and four
 * strings. load reads the fields in a fixed order, clone copies them into a new object, and unload
 * drops every reference.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class WorldFlag
{

    public String getName()
    {

        return m_Name;

    }

    public String getType()
    {

        return m_Type;

    }

    public Matrix4f getTransform()
    {

        return m_mLocal;

    }

    public int getIntData( int index )
    {

        return m_IntData[ index ];

    }

    public String getTextData( int index )
    {

        return m_TextData[ index ];

    }

    @Override
    public WorldFlag clone()
    {

        // Builds a fresh object instead of calling super.clone. The transform is copied into the
        // new object's own matrix, and both arrays are copied element by element into new arrays,
        // exactly four entries each.
        WorldFlag f = new WorldFlag();

        f.m_Name    = m_Name;
        f.m_Type    = m_Type;
        f.m_mLocal.set( m_mLocal );

        System.arraycopy( m_IntData, 0, f.m_IntData, 0, 4 );
        System.arraycopy( m_TextData, 0, f.m_TextData, 0, 4 );

        return f;

    }

    public void load( BinaryReader memFile ) throws IOException
    {

        // The name is lowercased unconditionally, while the type is checked for null before
        // lowercasing.
        m_Name = memFile.readString().toLowerCase();
        m_Type = memFile.readString();
        if ( m_Type != null ) m_Type = m_Type.toLowerCase();
        // The stream must follow this layout: name, type, transform, four signed ints, four
        // strings.
        memFile.readMatrix4x3f( m_mLocal );

        int i;
    
        for ( i = 0; i < 4; i++ ) m_IntData[ i ] = memFile.readS32();
        for ( i = 0; i < 4; i++ ) m_TextData[ i ] = memFile.readString();

    }

    public void unload()
    {

        // Releases the references so the data can be garbage-collected.
        m_Name  = null;
        m_Type  = null;
        m_mLocal = null;
        m_IntData = null;
        m_TextData = null;

    }

    private String  m_Name;
    private String  m_Type;
    private Matrix4f m_mLocal = new Matrix4f();
    private int[]   m_IntData = new int[ 4 ];
    private String[] m_TextData = new String[ 4 ];

}
