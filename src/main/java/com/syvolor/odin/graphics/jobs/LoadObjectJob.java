/*
 * A pooled job that, when rendered, either uploads or deletes one GLObject on the device and then
 * hands itself back to its allocator; setObject must run before each render.
 */
package com.syvolor.odin.graphics.jobs;

import com.syvolor.odin.graphics.GLObject;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.utils.Allocator;

public class LoadObjectJob implements RenderJob {
	private GLObject m_Object;
	private boolean m_bLoad;
	private Allocator m_Owner;
	
	public LoadObjectJob(Allocator owner) {
		m_Owner = owner;
	}
	
	public void setObject(GLObject obj,boolean bLoad) {
		m_Object = obj;
		m_bLoad = bLoad;
	}

	@Override
	public void render(GraphicsDevice gd) {
		if(m_bLoad) {
			m_Object.uploadObject(gd);
		} else {
			m_Object.deleteObject(gd);
		}
		if(m_Owner != null) {
			m_Owner.free(this);
		}
	}

}
