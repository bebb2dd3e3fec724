/*
 * Contract for a decoded image: it loads from a Stream, reports its size, uploads into a Texture2D
 * and can be destroyed.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.io.Stream;

import java.io.IOException;

public interface Image {
	public void destroy();
	
	public int getHeight();

	public int getWidth();

	public void load(Stream in) throws IOException;

	public void uploadTexture(GraphicsDevice gd, Texture2D tex);
}
