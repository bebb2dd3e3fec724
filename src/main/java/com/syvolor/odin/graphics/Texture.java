/*
 * Base type for GL texture objects, plus static helpers. The helpers map case-insensitive names to
 * GL10 constants, test for mipmap filters and estimate texture memory. Every name lookup throws
 * IllegalArgumentException for an unknown name.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.math.FastMath;

import javax.microedition.khronos.opengles.GL10;

public abstract class Texture extends GLObject
{
	public abstract String getName();
	
	/**
	 * Only TEXTURE_2D is accepted.
	 */
	public static int typeFromName(String name)
	{
		int ret;
		if (name.equalsIgnoreCase("TEXTURE_2D"))		ret = GL10.GL_TEXTURE_2D;
		else throw new IllegalArgumentException("invalid type: " + name);
		return ret;
	}
	
	public static int formatFromName(String name)
	{
		int ret;
		if (name.equalsIgnoreCase("ALPHA"))					ret = GL10.GL_ALPHA;
		else if (name.equalsIgnoreCase("RGB"))				ret = GL10.GL_RGB;
		else if (name.equalsIgnoreCase("RGBA"))				ret = GL10.GL_RGBA;
		else if (name.equalsIgnoreCase("LUMINANCE"))		ret = GL10.GL_LUMINANCE;
		else if (name.equalsIgnoreCase("LUMINANCE_ALPHA"))	ret = GL10.GL_LUMINANCE_ALPHA;
		else throw new IllegalArgumentException("invalid format: " + name);
		return ret;
	}
	
	public static int filterFromName(String name)
	{
		int ret;
		if (name.equalsIgnoreCase("NEAREST"))					ret = GL10.GL_NEAREST;
		else if (name.equalsIgnoreCase("LINEAR"))				ret = GL10.GL_LINEAR;
		else if (name.equalsIgnoreCase("NEAREST_MIPMAP_NEAREST"))	ret = GL10.GL_NEAREST_MIPMAP_NEAREST;
		else if (name.equalsIgnoreCase("LINEAR_MIPMAP_NEAREST"))	ret = GL10.GL_LINEAR_MIPMAP_NEAREST;
		else if (name.equalsIgnoreCase("NEAREST_MIPMAP_LINEAR"))	ret = GL10.GL_NEAREST_MIPMAP_LINEAR;
		else if (name.equalsIgnoreCase("LINEAR_MIPMAP_LINEAR"))	ret = GL10.GL_LINEAR_MIPMAP_LINEAR;
		else throw new IllegalArgumentException("invalid Filter: " + name);
		return ret;
	}
	
	public static int wrapModeFromName(String name)
	{
		int ret;
		if (name.equalsIgnoreCase("CLAMP_TO_EDGE"))		ret = GL10.GL_CLAMP_TO_EDGE;
		else if (name.equalsIgnoreCase("REPEAT"))		ret = GL10.GL_REPEAT;
		else throw new IllegalArgumentException("invalid WrapMode: " + name);
		return ret;
	}
	
	/**
	 * True only for the four mipmapped filters; NEAREST and LINEAR return false.
	 */
	public static boolean isMipmapFilter(int filter)
	{
		boolean ret;
		switch(filter)
		{
		case GL10.GL_NEAREST_MIPMAP_NEAREST:
		case GL10.GL_NEAREST_MIPMAP_LINEAR:
		case GL10.GL_LINEAR_MIPMAP_NEAREST:
		case GL10.GL_LINEAR_MIPMAP_LINEAR: ret = true; break;
		default: ret = false;
		}
		return ret;
	}
	
	/**
	 * Counts 4 bytes per texel for RGBA and 3 for every other format. E.g. 8×4 RGB with mipmaps,
	 * if log2 gives 3 and 2: levels 8×4, 4×2, 2×1 and 1×1 give (32+8+2+1)×3 = 129 bytes.
	 */
	public static int calculateVRAM(int format, int width, int height, boolean bMipmaps)
	{
		int result = 0;
		int bytesPerTexel = (GL10.GL_RGBA == format) ? 4 : 3;
		if (bMipmaps)
		{
			// Uses the longer side so the chain continues until both sides reach 1.
			int levels = Math.max(FastMath.log2(width), FastMath.log2(height));
			for (int i = 0; i <= levels; i++)
			{
				result += (width * height) * bytesPerTexel;
				// Each side stops halving at 1, so a non-square texture keeps shrinking only along
				// its longer side.
				if (width > 1)
					width >>= 1;
				if (height > 1)
					height >>= 1;
			}
		}
		else result = (width * height) * bytesPerTexel;
		return result;
	}
}
