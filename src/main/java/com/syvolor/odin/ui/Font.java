package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Vector2i;

import java.io.IOException;

/**
 * Bitmap font with a fixed 256 glyph slots, indexed by char code. All glyph images share one
 * texture.
 */
public class Font
{
	public static class Glyph
	{
		public short left;
		public short top; 
		public short advance;
		public short width;
		public short height;
	
		public float[] uv0 = new float[2];
		public float[] uv1 = new float[2];
	}
	
	private static final int NUMBER_GLYPHS = 256; 

	// Members
	private String					m_Name;					// Name of font family
	private int						m_Ascender;				// Ascender (above base line)
	private int						m_Descender;			// Descender (below base line)
	private Glyph					m_Glyphs[];				// Glyph layout data
	private Texture2D				m_Texture;				// Glyph bitmap
	
	/**
	 * 1.0 for loaded fonts. The scaled copy constructor sets other values.
	 */
	private float m_fScale = 1.0f;							// The scale to bring the font to the real size on the canvas
	
	public Font()
	{
		m_Glyphs = new Glyph[Font.NUMBER_GLYPHS];
	}

	/**
	 * The copy shares the source texture and uv values. Only the pixel metrics are scaled,
	 * truncated toward zero: an advance of 7 at scale 1.5 becomes 10.
	 */
	public Font( Font src, float fScale )
	{
		m_Name = src.getName();
		m_fScale = fScale;
		m_Ascender		= (int)( src.getAscender()		* m_fScale );
		m_Descender		= (int)( src.getDescender()		* m_fScale );
		
		m_Glyphs		= new Glyph[Font.NUMBER_GLYPHS];
		m_Texture		= src.getTexture();
		
		for(int index = 0; index < m_Glyphs.length; index++ )
		{
			Glyph srcGlyph = src.getGlyph( index );
			Glyph glyph		= new Glyph();
			
			glyph.advance	= (short)( srcGlyph.advance	* m_fScale );
			glyph.left		= (short)( srcGlyph.left	* m_fScale );
			glyph.top		= (short)( srcGlyph.top		* m_fScale );
			glyph.width		= (short)( srcGlyph.width	* m_fScale );
			glyph.height	= (short)( srcGlyph.height	* m_fScale );
			
			glyph.uv0[ 0 ] = srcGlyph.uv0[ 0 ];
			glyph.uv0[ 1 ] = srcGlyph.uv0[ 1 ];
			glyph.uv1[ 0 ] = srcGlyph.uv1[ 0 ];
			glyph.uv1[ 1 ] = srcGlyph.uv1[ 1 ];
			
			m_Glyphs[index] = glyph;
		}	
	}

	public String getName()
	{
		return( m_Name );
	}
	
	public int getAscender()
	{
		return( m_Ascender );
	}
	
	public int getDescender()
	{
		return( m_Descender );
	}
	
	public int getHeight()
	{
		return( m_Ascender + m_Descender );
	}
	
	public Glyph getGlyph( int c )
	{
		// Codes outside 0..255 use the space glyph, so an out-of-range char never indexes past the
		// array.
		if ((c < 0) || (c >= NUMBER_GLYPHS))
			c = ' ';
		return( m_Glyphs[ c ] );
	}
	
	public Texture2D getTexture()
	{
		return( m_Texture );
	}
	
	/**
	 * Gets the draw length of a some codepoints in the string.
	 * @param str
	 * @param start
	 * @param end
	 * @return the summed glyph advance.
	 */
	public int length( String str, int start, int end )
	{
		int pen = 0;
		// The loop stops only when start equals end, so start must not exceed end. Each UTF-16
		// char counts as one glyph.
		while( start != end )
		{
			int codepoint = str.charAt( start );
			Glyph glyph = getGlyph( codepoint );
			pen += glyph.advance;
			start += 1;
		}
		return( pen );
	}
	
	/**
	 * Gets the end of a line.
	 * @param str
	 * @param text
	 * @param maxWidth
	 * @return the index where the line ends.
	 */
	public int lineEnd( String str, int text, int maxWidth )
	{
		// Returns the index just after a '\n'. When the width is reached, it returns the last
		// space that follows a non-space, or else the index of the char that overflows. If the
		// first glyph alone reaches maxWidth, it makes a line of its own.
		final int end = str.length();
		final int begin = text;
		
		int lastWhiteSpace = -1;
		int numNonWhiteSpace = 0;
		int pen = 0;
		while( text < end )
		{
			int c = str.charAt( text );
			if( c == '\n' )
			{
				++text;
				break;
			}
			// Leading spaces are never break points.
			if( c == ' ' )
			{
				if( numNonWhiteSpace > 0 )
					lastWhiteSpace = text;
			}
			else
			{
				++numNonWhiteSpace;
			}
			
			Glyph glyph = getGlyph( c );
			pen += glyph.advance;
			// The comparison is strict. With maxWidth 20 and advances 10 and 10, the second char
			// brings pen to 20, so the line ends at index 1.
			if( pen < maxWidth )
			{
				text += 1;
				continue;
			}
			
			// The break space is left for lineStart to skip. With no space, the word is split at
			// the overflowing char.
			if( lastWhiteSpace != -1 )
				text = lastWhiteSpace;
			else if( text == begin )
				text += 1;
			break;
		}
		return( text );
	}
	
	/**
	 * Get the start of the next line.
	 * @param str
	 * @param text
	 * @return the index where the next line starts.
	 */
	public int lineStart( String str, int text )
	{
		final int end = str.length();
		// Every run of spaces and newlines is skipped, so consecutive blank lines add no lines to
		// measure.
		while( text < end )
		{
			int c = str.charAt( text );
			switch( c )
			{
				case ' ':
				case '\n':
					text += 1;
					continue;
			}
			break;
		}
	
		return( text );
	}
	
	/**
	 * Measures the rectangle size of the required render area to render a string.
	 * @param text
	 * @param lineBreak
	 * @param lineSpace
	 * @param vDimensions
	 * @return the number of lines.
	 */
	public int measure( String text, int lineBreak, int lineSpace, Vector2i vDimensions )
	{
		int numLines = 0;
		// For null text, vDimensions is left untouched and 0 is returned.
		if (text != null)
		{
			int longestLine = 0;
	
			final int end = text.length();
			int lineStart = 0;
			while( lineStart < end )
			{
				int lineEnd = lineEnd( text, lineStart, lineBreak );
				int lineLength = length( text, lineStart, lineEnd );
				longestLine = Math.max( longestLine, lineLength );
	
				lineStart = lineStart( text, lineEnd );
				numLines++;
			}
	
			vDimensions.x = longestLine;
			// Spacing goes only between lines: a height of 16 over 3 lines with lineSpace 2 gives
			// 48 + 4 = 52.
			vDimensions.y = ( getHeight() * numLines ) + Math.max( numLines - 1, 0 ) * lineSpace;
		}
		
		return numLines;
	}
	
	/**
	 * The read order defines the file layout: name, ascender and descender as S32, then 256 glyphs
	 * of five S16 and four floats, then the texture.
	 */
	public void load( BinaryReader reader ) throws IOException
	{
		// Read font name
		m_Name = reader.readString();
		
		// Read font ascender and descender
		m_Ascender 	= reader.readS32();
		m_Descender	= reader.readS32();
		
		// Read glyphs
		for( int index = 0; index < NUMBER_GLYPHS; index++ )
		{
			Glyph glyph = new Glyph();
			glyph.left		= reader.readS16();
			glyph.top		= reader.readS16();
			glyph.advance	= reader.readS16();
			glyph.width		= reader.readS16();
			glyph.height	= reader.readS16();
			
			glyph.uv0[ 0 ] = reader.readFloat();
			glyph.uv0[ 1 ] = reader.readFloat();
			glyph.uv1[ 0 ] = reader.readFloat();
			glyph.uv1[ 1 ] = reader.readFloat();

			m_Glyphs[ index ] = glyph;
		}
	
		// Load texture
		m_Texture = new Texture2D();
		m_Texture.load( reader );
	}
}
