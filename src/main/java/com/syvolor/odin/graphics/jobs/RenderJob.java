/*
 * One unit of work that is given the graphics device when it runs.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;

public interface RenderJob {
	public void render(GraphicsDevice gd);
}
