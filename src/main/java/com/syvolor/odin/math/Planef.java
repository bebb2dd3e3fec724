package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * A plane (float) representation.
 */
public class Planef {
	/** The normal of the plane. */
	public Vector3f		n	= new Vector3f();
	
	/** The distance of the plane to the origin. */
	public float	d;
	
	/** Infront side. */	
	public static final int	Side_Infront	= 1;
	/** Behind side. */	
	public static final int	Side_Behind		= -1;
	/** On the plane. */	
    public static final int	Side_On			= 0;
	
    /**
     * Make an empty plane.
     */
	public Planef()
	{
	}

    /**
     * Make a plane from the normal and a point.
     * @param vNormal The normal to the plane.
     * @param point A point on the plane.
     */
	public Planef( Vector3f vNormal, Vector3f point )
	{
        set( vNormal, point );		
	}

    /**
     * Make a plane from three points.
     * @param A The first point.
     * @param B The second point.
     * @param C The third point.
     */
    public Planef( Vector3f A, Vector3f B, Vector3f C )
    {
        // d is chosen so that A lies on the plane, meaning dot(n, A) + d = 0.
        Vector3f.makeNormal(A, B, C, n);
        d = -Vector3f.dot(n, A);    	
    }
	
	/**
	 * Set the plane.
	 */
    public final void set( Vector3f vNormal, Vector3f point )
    {
        n.set( vNormal );
        // With n = (0,1,0) and point (0,2,0), d = -2, and every point with y = 2 gives 0.
        d = -Vector3f.dot(n, point);    	
    }
	
	/**
	 * Get the signed distance acording to a three component support point
	 * @param x The X component of the point.
	 * @param y The Y component of the point.
	 * @param z The Z component of the point.
	 * @return The distance of the plane to that point.
	 */
	
    public final float getDistance( float x, float y, float z )
    {
        // This is the true distance only when n is unit length; otherwise it is scaled by |n|. The
        // sign is positive on the side n points to.
        return (   n.x*x + n.y*y + n.z*z   ) + d; 
    }
	
	/**
	 * Get the signed distance acording to a support point
	 * @param p A support point.
	 * @return The distance of the plane to that point.
	 */
    public final float getDistance( Vector3f p )
    {
        return Vector3f.dot(n, p ) + d;   	
    }

	/**
	 * Find out what side of a plane the supplied point is on.
	 * 
	 * @param x The X component of the point.
	 * @param y The Y component of the point.
	 * @param z The Z component of the point.
	 * @return One of:
	 * <ul>
	 * <li>Planef.Side_Infront</li>
	 * <li>Planef.Side_Behind</li>
	 * <li>Planef.Side_On</li>
	 * </ul>
	 */
    public final int getSide( float x, float y, float z )
    {
        float fDistance = (   n.x*x + n.y*y + n.z*z   ) + d; 
        // Points within 0.001 of the plane count as Side_On, so values near zero from rounding do
        // not flip the side.
        return fDistance >= 0.001f? Side_Infront : (fDistance <= -0.001f)? Side_Behind: Side_On;
    }	
	
	/**
	 * Find out what side of a plane the supplied point is on.
	 * 
	 * @param p The point to locate.
	 * @return One of:
	 * <ul>
	 * <li>Planef.Side_Infront</li>
	 * <li>Planef.Side_Behind</li>
	 * <li>Planef.Side_On</li>
	 * </ul>
	 */
    public final int getSide( Vector3f p )
    {
    	return getSide( p.x, p.y, p.z );
    }

    /**
     * Write this plane out.  
     * @param dos
     * @throws IOException
     */
    public void write( BinaryWriter dos )
            throws IOException
    {
        // The field order n.x, n.y, n.z, d must match read().
        dos.writeFloat(n.x);
        dos.writeFloat(n.y);
        dos.writeFloat(n.z);
        dos.writeFloat(d);
    }

    /**
     * Read this object in.
     * @param dis
     * @throws IOException
     */
    public void read( BinaryReader dis )
            throws IOException
    {
        // Reads in the same order that write() emits.
        n.x = dis.readFloat();
        n.y = dis.readFloat();
        n.z = dis.readFloat();
        d = dis.readFloat();
    }    
}
