/*
 * Loads a 2D OpenGL ES texture from mipmapped DDS or PVR files, and keeps its GL handle and
 * sampling settings. load fills the name, file name, flags, format, filters and wrap modes from a
 * BinaryReader. uploadObject later creates the GL texture, applies those parameters, then tries
 * file variants named after the texture before falling back to an Image. Both file readers copy
 * the whole file into memory, walk the mip chain halving width and height at each step, and add
 * the bytes sent to m_VRAM. deleteObject does nothing unless m_bLoaded is set, which uploadObject
 * does.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.utils.BufferUtils;
import com.syvolor.odin.utils.DirectBuffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D extends Texture
{
	/**
	 * Bit that turns off half-size uploading in both file readers; flagsFromString sets it from
	 * text.
	 */
	public static final int FLAG_NO_RESIZE = 0x0001;
	
	/**
	 * Smallest sizes used when measuring a PVRTC mip level, so a tiny level still counts a full
	 * block; for example a 4x4 PVRTC4 level at 4 bpp counts 8*8*4/8 = 32 bytes.
	 */
	static final int PVRTC4_MIN_TEXWIDTH = 8;
	static final int PVRTC4_MIN_TEXHEIGHT = 8;
	static final int PVRTC2_MIN_TEXWIDTH = 16;
	static final int PVRTC2_MIN_TEXHEIGHT = 8;
	
	static final int GL_COMPRESSED_RGB_S3TC_DXT1_EXT = 0x83F0;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT1_EXT = 0x83F1;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT3_EXT = 0x83F2;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT5_EXT = 0x83F3;
	static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;
	static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG = 0x8C03;
	static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG = 0x8C00;
	static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG = 0x8C01;
	static final int GL_COMPRESSED_ATC_RGB_AMD = 0x8C92;
	static final int GL_COMPRESSED_ATC_RGBA_EXPLICIT_ALPHA_AMD = 0x8C93;
	static final int GL_COMPRESSED_ATC_RGBA_INTERPOLATED_ALPHA_AMD = 0x87EE;
	
	/**
	 * Codes compared against the pixel-format field that uploadDDS reads from the header.
	 */
	static final int PF_DXT1 = 0x31545844;
	static final int PF_DXT3 = 0x33545844;
	static final int PF_DXT5 = 0x35545844;
	static final int PF_ATC_RGB = 0x20435441;
	static final int PF_ATC_RGBA_EA = 0x41435441;
	static final int PF_ATC_RGBA_IA = 0x49435441;
	
	/**
	 * Bits of the PVR header flags word; uploadPVR takes the format number below from the low byte
	 * of that same word.
	 */
	static final int PVR_TWIDDLED = 0x00000200;
	static final int PVR_MIPMAPS = 0x00000100;
	static final int PVR_NORMAL_MAP = 0x00000400;
	static final int PVR_CUBE_MAP = 0x00001000;
	static final int PVR_ADDED_BORDER = 0x00000800;
	static final int PVR_FALSE_COLOR_MIPMAPS = 0x00002000;
	static final int PVR_VOLUME_TEXTURE = 0x00004000;
	static final int PVR_ALPHA_IN_TEXTURE = 0x00008000;
	static final int PVR_VERTICALLY_FLIPPED = 0x00010000;
	
	static final int PVR_FORMAT_OGL4444 = 16;
	static final int PVR_FORMAT_OGL1555 = 17;
	static final int PVR_FORMAT_OGL8888 = 18;
	static final int PVR_FORMAT_OGL565 = 19;
	static final int PVR_FORMAT_OGL555 = 20;
	static final int PVR_FORMAT_OGL888 = 21;
	
	static final int PVR_FORMAT_OGLPVRTC4 = 25;
	static final int PVR_FORMAT_OGLPVRTC2 = 24;
	
	/**
	 * One-element scratch array shared by every instance, used to pass ids to glGenTextures and
	 * glDeleteTextures.
	 */
	protected static int[]	IdArray = new int[1];
	
	private String		m_Name;
	private String		m_FileName;
	protected int		m_Flags;
	protected int		m_MinFilter;
	protected int		m_MagFilter;
	protected int		m_WrapS;
	protected int		m_WrapT;
	/**
	 * Integer.MAX_VALUE whenever the texture is not on the GPU; load and deleteObject reset it to
	 * that value.
	 */
	protected int		m_OpenGLID;
	protected int		m_InternalFormat;
	
	/**
	 * Uploads every mip level of a DDS file into the currently bound texture and returns true only
	 * if all levels went up without a GL error; any read failure also gives false.
	 */
	private boolean uploadDDS(GraphicsDevice gd, String fileName)
	{
		boolean	bOK = false;
		// The result is ignored here; only the checks made inside the upload loop decide failure.
		gd.checkErrors();
		
		Stream fin = null;
		try
		{
			FileSystem fs = gd.getApp().getFileSystem();
			
			try
			{
				//Try opening uncompressed
				fin = fs.openFileRead(fileName);
			}
			catch (IOException e)
			{
				//Now try compressed
				fin = new GZipStream(fs.openFileRead(fileName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			
			// The MemoryStream's backing array is later copied straight into the upload buffer, so
			// the position it reports is also a byte offset into that array.
			MemoryStream memFile = new MemoryStream(fin);
			BinaryReader br = new BinaryReader(memFile);
			
			// A file whose magic value or header size does not match is rejected before anything
			// is uploaded; the finally block still closes the stream.
			int magic = BufferUtils.swizzle(br.readInt());
			if (magic != 0x20534444)
			{
				return bOK;
			}
			
			int size = BufferUtils.swizzle(br.readInt());
			if (size != 124)
			{
				return bOK;
			}
			// These skips pass over header fields this loader does not use; they must leave the
			// reader positioned exactly at the fields that are read next.
			memFile.setPosition(memFile.getPosition() + 4);	
			int height = BufferUtils.swizzle(br.readInt());
			int width = BufferUtils.swizzle(br.readInt());
			memFile.setPosition(memFile.getPosition() + 8);	
			int mipMapCount = BufferUtils.swizzle(br.readInt());
			memFile.setPosition(memFile.getPosition() + 44);	
			
			memFile.setPosition(memFile.getPosition() + 8);	
			int fourcc = BufferUtils.swizzle(br.readInt());
			// After these skips the position sits at the first byte of image data, which dataSize
			// and the copy below depend on.
			memFile.setPosition(memFile.getPosition() + 4);
			memFile.setPosition(memFile.getPosition() + 16);
			memFile.setPosition(memFile.getPosition() + 8);
			memFile.setPosition(memFile.getPosition() + 12);

			// A code not listed here leaves glFormat at 0, and leaves imageSize at 0 inside the
			// loop.
			int glFormat = 0;
			switch(fourcc)
			{
				case PF_DXT1: glFormat = GL_COMPRESSED_RGBA_S3TC_DXT1_EXT; break;
				case PF_DXT3: glFormat = GL_COMPRESSED_RGBA_S3TC_DXT3_EXT; break;
				case PF_DXT5: glFormat = GL_COMPRESSED_RGBA_S3TC_DXT5_EXT; break;
				case PF_ATC_RGB: glFormat = GL_COMPRESSED_ATC_RGB_AMD; break;
				case PF_ATC_RGBA_EA: glFormat = GL_COMPRESSED_ATC_RGBA_EXPLICIT_ALPHA_AMD; break;
				case PF_ATC_RGBA_IA: glFormat = GL_COMPRESSED_ATC_RGBA_INTERPOLATED_ALPHA_AMD; break;
			}
			
			//Read texture data
			int dataSize = memFile.getLength() - memFile.getPosition();
			// Everything after the header goes into one direct buffer; each level is then uploaded
			// from the buffer's current position.
			ByteBuffer data = DirectBuffer.allocateBuffer(dataSize);
			data.put(memFile.getBuffer(), memFile.getPosition(), dataSize);
			((Buffer) data).rewind();
			
			//Upload texture data
			GL10	gl = gd.getGL10();
			// Half-size mode drops the largest level and needs at least two levels so that a
			// smaller one remains.
			boolean	bHalf = gd.useHalfSizedTextures() && mipMapCount > 1 && !isFlagEnabled(FLAG_NO_RESIZE);
			m_VRAM = 0;
			int	blockSize;
			int	imageSize;
			for(int i=0; i < mipMapCount; i++)
			{
				switch(fourcc)
				{
					case PF_DXT1:
						blockSize = 8;
						// Sizes round up to whole 4x4 blocks; for example 256x128 gives 64*32*8 =
						// 16384 bytes, and 1x1 still gives one 8-byte block.
						imageSize = ((width + 3) / 4) * ((height + 3) / 4) * blockSize;
						break;
					case PF_DXT3:
					case PF_DXT5:
						blockSize = 16;
						imageSize = ((width + 3) / 4) * ((height + 3) / 4) * blockSize;
						break;
					case PF_ATC_RGB:
						blockSize = 8;
						// ATC RGB uses half a byte per pixel with a one-block floor; 256x128 gives
						// 16384 bytes, while 2x2 gives 2, raised to 8.
						imageSize = Math.max(width * height / 2, blockSize);
						break;
					case PF_ATC_RGBA_EA:
					case PF_ATC_RGBA_IA:
						blockSize = 16;
						imageSize = Math.max(width * height, blockSize);
						break;
					default:
						imageSize = 0;
						break;
				}
				
				// In half-size mode level 0 is skipped and each later level i goes in as level
				// i-1, yet the buffer still moves past level 0's data.
				if (bHalf)
				{
					if (i > 0)
					{
						gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, i-1, glFormat, width, height, 0, imageSize, data);
						m_VRAM += imageSize;
					}
				}
				else
				{
					gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, i, glFormat, width, height, 0, imageSize, data);
					m_VRAM += imageSize;
				}
				
				// On a GL error the method returns false, and m_VRAM keeps the bytes counted so
				// far.
				if (gd.checkErrors())
				{
					return bOK;
				}
				
				((Buffer) data).position(data.position() + imageSize);
				// Odd sizes truncate, so a 5-pixel side becomes 2 at the next level.
				width >>= 1;
				height >>= 1;
			}
			
			bOK = true;
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (fin != null)
				{
					fin.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
		return bOK;
	}
	
	/**
	 * Uploads a PVR file's levels into the bound texture, using compressed uploads for PVRTC
	 * formats and plain glTexImage2D for the raw formats; returns true once the loop finishes.
	 */
	private boolean uploadPVR(GraphicsDevice gd, String fileName)
	{
		boolean	bOK = false;
		gd.checkErrors();
		
		Stream fin = null;
		try
		{
			FileSystem fs = gd.getApp().getFileSystem();
			
			try
			{
				//Try opening uncompressed
				fin = fs.openFileRead(fileName);
			}
			catch (IOException e)
			{
				//Now try compressed
				fin = new GZipStream(fs.openFileRead(fileName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			
			MemoryStream memFile = new MemoryStream(fin);
			BinaryReader br = new BinaryReader(memFile);

			// Seven header integers are read in fixed order; headerLength is then used as the
			// offset where pixel data starts.
			int headerLength = BufferUtils.swizzle(br.readInt());
			int height = BufferUtils.swizzle(br.readInt());
			int width = BufferUtils.swizzle(br.readInt());
			int numMipmaps = BufferUtils.swizzle(br.readInt());
			int flags = BufferUtils.swizzle(br.readInt());
			int dataLength = BufferUtils.swizzle(br.readInt());
			int bpp = BufferUtils.swizzle(br.readInt());
			int pvrFormat = flags & 0xff;
			boolean bHasAlpha = (flags & PVR_ALPHA_IN_TEXTURE) != 0;
			
			boolean bCompressed = false;
			// A format number not handled below leaves these at -1.
			int	internalFormat = -1;
			int format = -1;
			int type = -1;
			switch(pvrFormat)
			{
				case PVR_FORMAT_OGL4444:
					internalFormat = GL10.GL_RGBA;
					format = GL10.GL_RGBA;
					type = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
					break;
				case PVR_FORMAT_OGL565:
					internalFormat = GL10.GL_RGB;
					format = GL10.GL_RGB;
					type = GL10.GL_UNSIGNED_SHORT_5_6_5;
					break;
				case PVR_FORMAT_OGL8888:
					internalFormat = GL10.GL_RGBA;
					format = GL10.GL_RGBA;
					type = GL10.GL_UNSIGNED_BYTE;
					break;
				case PVR_FORMAT_OGL888:
					internalFormat = GL10.GL_RGB;
					format = GL10.GL_RGB;
					type = GL10.GL_UNSIGNED_BYTE;
					break;
				case PVR_FORMAT_OGLPVRTC4:
					internalFormat = bHasAlpha ? GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
					bCompressed = true;
					break;
				case PVR_FORMAT_OGLPVRTC2:
					internalFormat = bHasAlpha ? GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG;
					bCompressed = true;
					break;
				default:
					break;
			}
			
			//Read texture data
			ByteBuffer data = DirectBuffer.allocateBuffer(dataLength);
			// The copy starts at headerLength rather than at the reader's position, so header
			// fields that are not read don't matter.
			data.put(memFile.getBuffer(), headerLength, dataLength);
			((Buffer) data).rewind();
			
			//Upload texture data
			GL10	gl = gd.getGL10();
			boolean	bHalf = gd.useHalfSizedTextures() && numMipmaps > 1 && !isFlagEnabled(FLAG_NO_RESIZE);
			int	imageSize = 0;
			m_VRAM = 0;
			if (bCompressed)
			{
				// The loop runs numMipmaps + 1 times, so numMipmaps counts the levels after the
				// base image.
				for(int i=0; i <= numMipmaps; i++)
				{
					switch(pvrFormat)
					{
						case PVR_FORMAT_OGLPVRTC4:
							// For example 64x64 at 4 bpp gives 64*64*4/8 = 2048 bytes; the minimum
							// sizes only affect the byte count, not the width and height passed to
							// GL.
							imageSize = Math.max(width, PVRTC4_MIN_TEXWIDTH) * Math.max(height, PVRTC4_MIN_TEXHEIGHT) * bpp / 8;
							break;
						case PVR_FORMAT_OGLPVRTC2:
							imageSize = Math.max(width, PVRTC2_MIN_TEXWIDTH) * Math.max(height, PVRTC2_MIN_TEXHEIGHT) * bpp / 8;
							break;
						default:
							break;
					}
				
					if (bHalf)
					{
						if (i > 0)
						{
							gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, i-1, internalFormat, width, height, 0, imageSize, data);
							m_VRAM += imageSize;
						}
					}
					else
					{
						gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, i, internalFormat, width, height, 0, imageSize, data);
						m_VRAM += imageSize;
					}
					
					if (gd.checkErrors())
					{
						return bOK;
					}
					
					((Buffer) data).position(data.position() + imageSize);
					width >>= 1;
					height >>= 1;
				}
			}
			else
			{
				for(int i=0; i <= numMipmaps; i++)
				{
					// Raw levels use bpp directly; for example 64x64 at 16 bpp gives 64*64*16 >> 3
					// = 8192 bytes.
					imageSize = (width * height * bpp) >> 3;
					
					if (bHalf)
					{
						if (i > 0)
						{
							gl.glTexImage2D(GL10.GL_TEXTURE_2D, i-1, internalFormat, width, height, 0, format, type, data);
							m_VRAM += imageSize;
						}
					}
					else
					{
						gl.glTexImage2D(GL10.GL_TEXTURE_2D, i, internalFormat, width, height, 0, format, type, data);
						m_VRAM += imageSize;
					}
					
					((Buffer) data).position(data.position() + imageSize);
					width >>= 1;
					height >>= 1;
				}
			}
			
			bOK = true;
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (fin != null)
				{
					fin.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
		return bOK;
	}
	
	/**
	 * Frees the GL texture and unregisters it from the device, then resets the id and the loaded
	 * state so that a later uploadObject creates a new one.
	 */
	@Override
	public void deleteObject(GraphicsDevice gd)
	{
		if (m_bLoaded)
		{
			IdArray[0] = m_OpenGLID;
			GL10 gl = gd.getGL10();
			gl.glDeleteTextures(1, IdArray, 0);
			gd.removedManaged(this);
			m_OpenGLID = Integer.MAX_VALUE;
			m_bLoaded = false;
		}
	}
	
	public String getFileName()
	{
		return m_FileName;
	}
	
	public final int getFlags()
	{
		return m_Flags;
	}
	
	/**
	 * True if any bit in the mask is set, not only if all of them are.
	 */
	public final boolean isFlagEnabled(int flags)
	{
		return (m_Flags & flags) != 0;
	}
	
	public final void enableFlags(int flags)
	{
		m_Flags |= flags;
	}
	
	public final void clearFlags(int flags)
	{
		m_Flags &= ~flags;
	}
	
	public int getInternalFormat() 
	{
		return m_InternalFormat;
	}

	public int getMagFilter() 
	{
		return m_MagFilter;
	}
	
	public int getMinFilter() 
	{
		return m_MinFilter;
	}
	
	@Override
	public String getName() 
	{
		return m_Name;
	}

	public int getOpenGLID() 
	{
		return m_OpenGLID;
	}

	public int getWrapS() 
	{
		return m_WrapS;
	}
	
	public int getWrapT() 
	{
		return m_WrapT;
	}
	
	/**
	 * Reads eight strings in this fixed order, which must match the writer. It also marks the
	 * texture as not uploaded, so the next uploadObject creates it again.
	 */
	public void load(BinaryReader br) throws IOException
	{
		m_Name = br.readString();
		m_FileName = br.readString();
		String flags = br.readString();
		m_Flags = flagsFromString(flags);
		String format = br.readString();
		m_InternalFormat = formatFromName(format);
		String minFilter = br.readString();
		m_MinFilter = filterFromName(minFilter);
		String magFilter = br.readString();
		m_MagFilter = filterFromName(magFilter);
		String wrapS = br.readString();
		m_WrapS = wrapModeFromName(wrapS);
		String wrapT = br.readString();
		m_WrapT = wrapModeFromName(wrapT);
		
		m_bLoaded = false;
		m_OpenGLID = Integer.MAX_VALUE;
	}
	
	public void setFileName(String fileName)
	{
		m_FileName = fileName;
	}
	
	public void setInternalFormat(int internalFormat) 
	{
		m_InternalFormat = internalFormat;
	}
	
	public void setMagFilter(int magFilter) 
	{
		m_MagFilter = magFilter;
	}

	public void setMinFilter(int minFilter) 
	{
		m_MinFilter = minFilter;
	}
	
	public void setName(String name) 
	{
		m_Name = name;
	}

	public void setWrapS(int wrapS) 
	{
		m_WrapS = wrapS;
	}

	public void setWrapT(int wrapT) 
	{
		m_WrapT = wrapT;
	}
	
	/**
	 * Does nothing once loaded. Otherwise it creates and binds a texture id, sets filters and wrap
	 * modes, and uploads pixels only when m_FileName is non-null. It then records the id, marks
	 * the texture loaded and registers it with the device, even when no file variant succeeded.
	 */
	@Override
	public void uploadObject(GraphicsDevice gd)
	{
		if (!m_bLoaded)
		{
			GL10 gl = gd.getGL10();
			// The bind must come before the parameter and upload calls, because those calls act on
			// the texture currently bound.
			gl.glGenTextures(1, IdArray, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, IdArray[0]);
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, m_MinFilter);
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, m_MagFilter);
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, m_WrapS);
            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, m_WrapT);
            
            if (m_FileName != null)
            {
	            // Every supported format is tried in turn until one of them loads.
	            // File names are built from m_Name; m_FileName only decides whether any
	            // upload happens.
	            boolean bLoaded = false;
	            if (gd.isATITCSupported())
	            {
	            	bLoaded = uploadDDS(gd, m_Name + "_atitc.dds");
	            }
	            if (!bLoaded && gd.isS3TCSupported())
	            {
	            	bLoaded = uploadDDS(gd, m_Name + "_s3tc.dds");
	            }
	            if (!bLoaded && gd.isPVRTCSupported())
	            {
	            	bLoaded = uploadPVR(gd, m_Name + "_pvrtc.pvr");
	            }
	            if (!bLoaded)
	            {
	            	bLoaded = uploadPVR(gd, m_Name + ".pvr");
	            }
	            if (!bLoaded)
	            {
		            //Still haven't found it yet, so fall back to loading the image directly
		            Image image = gd.createImage();
		            image.uploadTexture(gd, this);
		            image.destroy();
	            }
            }
            
            // The id is read back from the shared array after all the uploads, and becomes the
            // handle that deleteObject frees.
            m_OpenGLID = IdArray[0];
            m_bLoaded = true;
            gd.addManaged(this);
		}
	}
	
	/**
	 * Each flag is found by substring search, so any text containing the token sets the bit, and
	 * an empty string gives 0; a null value throws NullPointerException.
	 */
	public static int flagsFromString(String value)
	{
		int flags = 0;
		
		if (value.indexOf("FLAG_NO_RESIZE") != -1)
		{
			flags |= FLAG_NO_RESIZE;
		}
		
		return flags;
	}
}
