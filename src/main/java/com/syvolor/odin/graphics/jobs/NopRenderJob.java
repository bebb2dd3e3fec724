/*
 * A render job whose render does nothing, for places that need a job but no work.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;

public class NopRenderJob implements RenderJob {

	@Override
	public void render(GraphicsDevice gd) {
		
	}

}
