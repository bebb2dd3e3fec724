/*
 * Holds bounding data: a radius with a cached square, a separate 2D radius, and a box symmetric
 * about the origin built from half-extents. setRadius keeps the square in step, and load
 * recomputes it from the loaded radius. The getters return the internal arrays, so writes through
 * them change this Geom.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

public class Geom
{

    public Geom()
    {
    }

    public Geom( Geom src )
    {

        // Copies the scalar values and the array contents, so the new Geom shares no arrays with
        // src.
        m_fRadius = src.m_fRadius;
        m_fSqrRadius = src.getSqrRadius();
        m_fRadius2d = src.getRadius2d();

        System.arraycopy( src.getMin(), 0, m_vMin, 0, 3 );
        System.arraycopy( src.getMax(), 0, m_vMax, 0, 3 );
        System.arraycopy( src.getExtents(), 0, m_vExtents, 0, 3 );

    }

    public void setRadius( float fRadius )
    {

        m_fRadius       = fRadius;
        // The square is cached so callers can compare squared distances without a square root.
        m_fSqrRadius    = fRadius * fRadius;

    }

    public float getSqrRadius()
    {

        return m_fSqrRadius;

    }

    public void setRadius2d( float fRadius )
    {

        // Unlike setRadius, no squared value is kept for the 2D radius.
        m_fRadius2d = fRadius;

    }

    public float getRadius2d()
    {

        return m_fRadius2d;

    }

    public float[] getMin()
    {

        return m_vMin;

    }

    public float[] getMax()
    {

        return m_vMax;

    }

    public void setExtents( float x, float y, float z )
    {

        // setExtents(1, 2, 3) gives min (-1, -2, -3) and max (1, 2, 3).
        m_vExtents[ 0 ] = x;
        m_vExtents[ 1 ] = y;
        m_vExtents[ 2 ] = z;
        m_vMin[ 0 ] = -x;
        m_vMin[ 1 ] = -y;
        m_vMin[ 2 ] = -z;
        m_vMax[ 0 ] = x;
        m_vMax[ 1 ] = y;
        m_vMax[ 2 ] = z;
        
    }

    public float[] getExtents()
    {

        return m_vExtents;

    }

    public void save( BinaryWriter memFile ) throws IOException
    {

        // The order must match load: radius, 2D radius, min, max, extents. The squared radius is
        // not written.
        memFile.writeFloat( m_fRadius );
        memFile.writeFloat( m_fRadius2d );
        memFile.write( m_vMin );
        memFile.write( m_vMax );
        memFile.write( m_vExtents );

    }

    public void load( BinaryReader memFile ) throws IOException
    {

        m_fRadius       = memFile.readFloat();
        m_fRadius2d     = memFile.readFloat();
        memFile.read( m_vMin );
        memFile.read( m_vMax );
        memFile.read( m_vExtents );
        // Computed after reading so it matches the loaded radius.
        m_fSqrRadius    = m_fRadius * m_fRadius;

    }

    private float[] m_vMin          = new float[ 3 ];
    private float[] m_vMax          = new float[ 3 ];
    private float[] m_vExtents      = new float[ 3 ];

    /**
     * Assigning this field directly leaves m_fSqrRadius unchanged, while setRadius updates both.
     */
    public float   m_fRadius;
    private float   m_fSqrRadius;
    private float   m_fRadius2d;

}
