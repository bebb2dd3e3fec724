package com.syvolor.odin.math;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

/**
 * A simple integer rectangle.
 */
public final class Recti {
    
    /** Left side, X position. */
    public int x;
    /** Top side, Y position. */
    public int y;
    /** Width of the rectangle. */
    public int width;
    /** Height of the rectangle. */
    public int height;
    
    /** 
     * Make an empty rectangle. 
     */
    public Recti()
    {
    	
    }
    
    /**
     * Make a copied rectangle.
     * @param src
     */
    public Recti( Recti src )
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
    public Recti( int x, int y, int w, int h )
    {
    	this.x = x;
    	this.y = y;
    	this.width = w;
    	this.height = h;
    }
    
    public void set( Recti src )
    {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;    	
    }

    /** Calculate the right side of the rectangle.
     * @return The right coordinate value.
     */
    public int X2()
    {
    	// x + width wraps on int overflow; Y2 does the same with height.
    	return x + width;
    }
    
    /** Calculate the bottom side of the rectangle.
     * @return The bottom coordinate value.
     */
    public int Y2()
    {
    	return y + height;
    }
    
    /**
     * Detect a collision between a pair of rectangles.
     * @param rect Another recti to check against.
     * @return True if the two rectangles overlap.
     */
    public boolean intersects( Recti rect )
    {
      // The comparisons are strict, so edge-touching rectangles overlap: (0,0,10,10) and
      // (10,0,5,5) intersect.
      return !(     x > rect.x + rect.width
                || x + width < rect.x
                || y > rect.y + rect.height
                || y + height < rect.y);
    }    
    
    /**
     * Each field is written as a signed 32-bit value in the order x, y, width, height, which
     * read() must match.
     */
    public void write( BinaryWriter writer )
    	throws IOException
    {
    	writer.writeS32( x );
    	writer.writeS32( y );
    	writer.writeS32( width );
    	writer.writeS32( height );    	
    }
    
    /**
     * Reads in the same order that write() emits.
     */
    public void read( BinaryReader reader )
    	throws IOException
    {
    	x = reader.readS32();
    	y = reader.readS32();
    	width = reader.readS32();
    	height = reader.readS32();
    }

	public void translate(int x, int y) 
	{
		this.x += x;
	    this.y += y;
	}

	/**
	 * Equal when all four int fields match, or when both refer to the same object.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		return (
				(this == obj) ||
					(obj instanceof Recti &&
						   this.x == ((Recti)obj).x
						&& this.y == ((Recti)obj).y
						&& this.width == ((Recti)obj).width
						&& this.height == ((Recti)obj).height	
					)
			);
	}

	@Override
	public int hashCode()
	{
		int h = x;
		h = 31 * h + y;
		h = 31 * h + width;
		h = 31 * h + height;
		return h;
	}
}
