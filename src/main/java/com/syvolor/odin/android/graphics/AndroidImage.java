/*
 * Decodes an image stream into an Android Bitmap and uploads it to the GL 2D texture currently
 * bound, optionally as a mipmap chain. It also records the texture's estimated VRAM. uploadTexture
 * opens the texture's file, calls load to fill m_Bitmap, and builds the levels from that bitmap;
 * destroy recycles the bitmap.
 */
package com.syvolor.odin.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Image;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.math.FastMath;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL11;

/**
 * Android implementation of Image.
 */
public class AndroidImage implements Image {

	/** Android bitmap. */
	private Bitmap m_Bitmap;

	/**
	 * Load image from stream.
	 * @param in input stream.
	 */
	@Override
	public void load(Stream in) throws java.io.IOException {

		// The whole stream is copied into memory so BitmapFactory can decode from a byte array.
		MemoryStream memFile = new MemoryStream(in);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes to 16-bit RGB 565 with no density scaling, so the bitmap keeps the file's pixel
		// size.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = false;
		m_Bitmap = BitmapFactory.decodeByteArray(memFile.getBuffer(), 0, memFile.getLength(), options);
		if (m_Bitmap == null)
			throw new java.io.IOException("AndroidImage.load: failed to decode image!");
    }

	/**
	 * Destroy device resources.
	 */
	@Override
	public void destroy() {

		if (m_Bitmap != null) {
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
	}

	/**
	 * @return image width in pixels.
	 */
	@Override
	public int getWidth() {
		// Requires a loaded bitmap; m_Bitmap is null before load and after destroy.
		return m_Bitmap.getWidth();
	}

	/**
	 * @return image height in pixels.
	 */
	@Override
	public int getHeight() {
		return m_Bitmap.getHeight();
	}

	/**
	 * Upload texture.
	 * @param gd graphics device.
	 * @param texture texture to upload.
	 */
	@Override
	public void uploadTexture(GraphicsDevice gd, Texture2D texture) {

		boolean bMipmaps = Texture.isMipmapFilter(texture.getMinFilter());

		FileStream in = null;
		try {
			in = gd.getApp().getFileSystem().openFileRead(texture.getFileName());

			// load image
			load(in);
			
			// create texture map
			int internalFormat = texture.getInternalFormat();
			int width = m_Bitmap.getWidth();
			int height = m_Bitmap.getHeight();
			int level;
			int vram;
			
			// create texture levels
			if (bMipmaps) {
				// skip the top level when half sized textures are used, unless flag 1 is set
				boolean bHalfSize = (gd.useHalfSizedTextures() && !texture.isFlagEnabled(Texture2D.FLAG_NO_RESIZE));

				// create mipmaps
				vram = 0;
				width = m_Bitmap.getWidth();
				height = m_Bitmap.getHeight();
		        // Each level halves both sides down to a floor of 1; for example, 4x2 gives 4x2,
		        // then 2x1, then 1x1.
		        int maxLevel = Math.max(FastMath.log2(width), FastMath.log2(height));
				Bitmap bmPrev = m_Bitmap;
				for (level = 0; level <= maxLevel; level++) {
					// Each level is scaled from the previous one, which is recycled once replaced.
					Bitmap bmLevel = Bitmap.createScaledBitmap(bmPrev, width, height, true);
				    if (bHalfSize) {
						if (level > 0) {
					    	// In half-size mode level 0 is skipped and each later level shifts
					    	// down by one. So a 4x2 image uploads GL level 0 as 2x1 and level 1 as
					    	// 1x1, and VRAM counts only the uploaded levels.
					    	GLUtils.texImage2D(GL11.GL_TEXTURE_2D, level-1, bmLevel, 0);
							vram += Texture.calculateVRAM(internalFormat, width, height, false);
				    	}
				    }
				    else {
				    	GLUtils.texImage2D(GL11.GL_TEXTURE_2D, level, bmLevel, 0);
						vram += Texture.calculateVRAM(internalFormat, width, height, false);
				    }
				    if (width > 1)
				    	width >>= 1;
				    if (height > 1)
				    	height >>= 1;
				    if (bmLevel != bmPrev)
				    	bmPrev.recycle();
				    bmPrev = bmLevel;
				}
				// The last level is recycled unless it is still the decoded bitmap.
				if (bmPrev != m_Bitmap)
					bmPrev.recycle();
				texture.setVRAM(vram);
			}
			else {
				// upload texture
	        	GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, m_Bitmap, 0);
				texture.setVRAM(Texture.calculateVRAM(internalFormat, width, height, false));
			}

		} catch (FileNotFoundException err) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// gets its own message.
			throw new RuntimeException("AndroidImage.uploadTexture: file not found [" + texture.getFileName() + "]", null);

		} catch (IOException err) {
			// Other read or decode failures add the device's free memory to the message.
			long cbFree = gd.getApp().getDeviceInfo().getFreeMemory();
			throw new RuntimeException("AndroidImage.uploadTexture: failed to upload [file:" + texture.getFileName() + " free: " + cbFree + "] ", err);
			
		} finally {
			if (in != null) {
				try {
					// Close errors are ignored, so they cannot replace the result or the exception
					// thrown above.
					in.close();
				}
				catch (IOException err) { }
			}
		}
	}
}
