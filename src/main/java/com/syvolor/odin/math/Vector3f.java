package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * A three component float vector. The static operations compute into locals before writing, so
 * dst may be one of the inputs.
 */
public class Vector3f
{
	public float x, y, z;

	/** Create a zero vector. */
	public Vector3f()
	{
	}

	/**
	 * Create a vector.
	 * @param x The X component.
	 * @param y The Y component.
	 * @param z The Z component.
	 */
	public Vector3f( float x, float y, float z )
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copy another vector into this one.
	 * @param src The vector to copy.
	 */
	public final void set( Vector3f src )
	{
		x = src.x;
		y = src.y;
		z = src.z;
	}

	/**
	 * Get the length of the vector.
	 * @return sqrt(x*x + y*y + z*z).
	 */
	public final float getMag()
	{
		return FastMath.sqrtf( x*x + y*y + z*z );
	}

	/**
	 * Scale this vector to unit length. A zero vector divides by zero and becomes NaN.
	 */
	public final void normalize()
	{
		float fMag = FastMath.sqrtf( x*x + y*y + z*z );
		x /= fMag;
		y /= fMag;
		z /= fMag;
	}

	/**
	 * Write x, y and z.
	 * @param dos The writer.
	 * @throws IOException
	 */
	public void write( BinaryWriter dos )
			throws IOException
	{
		// The field order x, y, z must match read().
		dos.writeFloat( x );
		dos.writeFloat( y );
		dos.writeFloat( z );
	}

	/**
	 * Read x, y and z in the order write() emits them.
	 * @param dis The reader.
	 * @throws IOException
	 */
	public void read( BinaryReader dis )
			throws IOException
	{
		x = dis.readFloat();
		y = dis.readFloat();
		z = dis.readFloat();
	}

	/**
	 * dst = a + b.
	 */
	public static void add( final Vector3f a, final Vector3f b, Vector3f dst )
	{
		dst.x = a.x + b.x;
		dst.y = a.y + b.y;
		dst.z = a.z + b.z;
	}

	/**
	 * dst = v * s.
	 */
	public static void scale( final Vector3f v, float s, Vector3f dst )
	{
		dst.x = v.x * s;
		dst.y = v.y * s;
		dst.z = v.z * s;
	}

	/**
	 * dst = a x b (right-handed, so (0,1,0) x (0,0,1) = (1,0,0)).
	 */
	public static void cross( final Vector3f a, final Vector3f b, Vector3f dst )
	{
		float cx = a.y * b.z - a.z * b.y;
		float cy = a.z * b.x - a.x * b.z;
		float cz = a.x * b.y - a.y * b.x;
		dst.x = cx;
		dst.y = cy;
		dst.z = cz;
	}

	/**
	 * @return a . b
	 */
	public static float dot( final Vector3f a, final Vector3f b )
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/**
	 * dst = normalize((b - a) x (c - a)), the normal of triangle a, b, c with counter-clockwise
	 * winding seen from the side it points to. A degenerate triangle gives NaN.
	 */
	public static void makeNormal( final Vector3f a, final Vector3f b, final Vector3f c, Vector3f dst )
	{
		float abx = b.x - a.x;
		float aby = b.y - a.y;
		float abz = b.z - a.z;
		float acx = c.x - a.x;
		float acy = c.y - a.y;
		float acz = c.z - a.z;
		dst.x = aby * acz - abz * acy;
		dst.y = abz * acx - abx * acz;
		dst.z = abx * acy - aby * acx;
		dst.normalize();
	}
}
