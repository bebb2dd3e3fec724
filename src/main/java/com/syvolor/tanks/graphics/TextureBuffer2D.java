/*
 * Texture whose pixels come from a caller-held byte array and are uploaded again after any change.
 * Each setter marks the texture dirty, isLoaded reports false while it is dirty, and uploadObject
 * creates the GL texture once, then re-sends filters, wrap modes and pixels whenever the dirty
 * flag is set.
 */
package com.syvolor.tanks.graphics;

import android.opengl.GLES10;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureBuffer2D extends Texture2D
{
    
    
    private byte[] m_Buffer;
    private boolean m_bDirty;
    private int m_Height;
    private int m_PixelType;
    private int m_Width;
    
    
    public void setBuffer(byte[] buffer)
    {
        
        m_Buffer = buffer;
        
        m_bDirty = true;
        
    }

    
    public void setHeight(int height)
    {
        
        m_Height = height;
        
        m_bDirty = true;
        
    }

    
    public void setPixelType(int pixelType)
    {
        
        m_PixelType = pixelType;
        
        m_bDirty = true;
        
    }

    
    public void setWidth(int width)
    {
        
        m_Width = width;
        
        m_bDirty = true;
        
    }


    @Override
    public boolean isLoaded()
    {
        
        // False after any setter call until the next upload clears the dirty flag.
        return m_bLoaded && !m_bDirty;
        
    }
    
    
    @Override
    public void uploadObject(GraphicsDevice gd)
    {
        
        GL10 gl = gd.getGL10();
        
        // Create OpenGL texture object
        if (!m_bLoaded)
        {

            gl.glGenTextures(1, IdArray, 0);
            m_OpenGLID = IdArray[0];

            // A fresh texture object starts dirty, so its first upload always sends pixels.
            m_bDirty = true;
            m_bLoaded = true;
            
            gd.addManaged(this);
            
        }

        // Create texture
        if (m_bDirty)
        {

            gl.glBindTexture(GLES10.GL_TEXTURE_2D, m_OpenGLID);

            // Set filters
            gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, m_MinFilter);
            gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, m_MagFilter);

            // Set wrap modes
            gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, m_WrapS);
            gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, m_WrapT);

            // Wraps the array without copying; buffer, width, height and pixel type must all be
            // set before this point.
            ByteBuffer buffer = ByteBuffer.wrap(m_Buffer);
            buffer.rewind();
            
            // The internal format is also passed as the source format, so the array must already
            // be laid out in that format.
            gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, m_InternalFormat,
                            m_Width, m_Height, 0, m_InternalFormat,
                            m_PixelType, buffer);
            
            // Counts the array length as memory use, e.g. 64 by 64 pixels at four bytes each gives
            // 16384.
            m_VRAM = m_Buffer.length;
            
            m_bDirty = false;
            
        }
        
    }
    
    
}
