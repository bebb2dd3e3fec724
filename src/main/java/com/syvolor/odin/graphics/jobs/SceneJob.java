/*
 * Abstract base for scene jobs that supply a UI sprite batch and render; release returns the job
 * to its allocator when one was given, and acquire does nothing.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.SpriteBatch;
import com.syvolor.odin.utils.Allocator;

public abstract class SceneJob implements RenderJob {
	protected Allocator m_Owner;
	
	public SceneJob(Allocator owner) {
		m_Owner = owner;
	}
	
	public void acquire() {

	}

	public void release() {
		if(m_Owner != null) {
			m_Owner.free(this);
		}
	}
	
	abstract public SpriteBatch getSpriteBatchUI();
	@Override
	abstract public void render(GraphicsDevice gd);
}
