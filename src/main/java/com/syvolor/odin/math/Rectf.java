package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * A rectangle whose values are all in floating point format.
 */
public class Rectf {
    
    /** Left side, X position. */
    public float x;
    /** Top side, Y position. */
    public float y;
    /** Width of the rectangle. */
    public float width;
    /** Height of the rectangle. */
    public float height;
    
    /** 
     * Make an empty rectangle. 
     */
    public Rectf()
    {
    	
    }
    
    /**
     * Make a copied rectangle.
     * @param src
     */
    public Rectf( Rectf src )
    {
        this.x = src.x;
        this.y = src.y;
        this.width = src.width;
        this.height = src.height;    	
    }
    
    /**
     * Make a rectangle.
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public Rectf( float x, float y, float w, float h )
    {
    	this.x = x;
    	this.y = y;
    	this.width = w;
    	this.height = h;
    }
    
    /**
     * Copies the int fields into floats; large ints may lose precision.
     */
    public void set( Recti src )
    {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;      	
    }    
    
    public void set( Rectf src )
    {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;    	
    }

    
    /** Calculate the right side of the rectangle.
     * @return The right coordinate value.
     */
    public float X2()
    {
    	// The width extends rightward from x; Y2 likewise adds height below y.
    	return x + width;
    }
    
    /** Calculate the bottom side of the rectangle.
     * @return The bottom coordinate value.
     */
    public float Y2()
    {
    	return y + height;
    }
    
    /**
     * Detect a collision between a pair of rectangles.
     * @param rect Another rectangle to check against.
     * @return True if the two rectangles overlap.
     */
    public boolean intersects( Rectf rect )
    {
      // The comparisons are strict, so rectangles that only touch count as overlapping:
      // (0,0,10,10) and (10,0,5,5) intersect.
      return !(     x > rect.x + rect.width
                || x + width < rect.x
                || y > rect.y + rect.height
                || y + height < rect.y);
    }    
    
    /**
     * Field order x, y, width, height must match read().
     */
    public void write( BinaryWriter writer )
    	throws IOException
    {
    	writer.writeFloat( x );
    	writer.writeFloat( y );
    	writer.writeFloat( width );
    	writer.writeFloat( height );    	
    }
    
    /**
     * Reads in the same order that write() emits.
     */
    public void read( BinaryReader reader )
    	throws IOException
    {
    	x = reader.readFloat();
    	y = reader.readFloat();
    	width = reader.readFloat();
    	height = reader.readFloat();
    }

	/**
	 * Moves the position only; width and height stay unchanged.
	 */
	public void translate(float x, float y) 
	{
		this.x += x;
	    this.y += y;
	}

	/**
	 * Hashes all four floats, treating -0.0 and 0.0 alike to stay consistent with equals().
	 */
	@Override
	public int hashCode()
	{
		int h = hashBits( x );
		h = 31 * h + hashBits( y );
		h = 31 * h + hashBits( width );
		h = 31 * h + hashBits( height );
		return h;
	}

	private static int hashBits( float v )
	{
		return Float.floatToIntBits( v == 0.0f ? 0.0f : v );
	}

	/**
	 * Compares all four floats with ==, so a NaN field makes a rectangle unequal to any other,
	 * though the identity check still matches it to itself.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		return (
				(this == obj) ||
					(obj instanceof Rectf &&
						   this.x == ((Rectf)obj).x
						&& this.y == ((Rectf)obj).y
						&& this.width == ((Rectf)obj).width
						&& this.height == ((Rectf)obj).height	
					)
			);
	}    
}
