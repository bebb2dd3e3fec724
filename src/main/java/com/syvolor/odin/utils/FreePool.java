/*
 * Growable pool: alloc reuses the most recently freed object from m_Objects, or asks the Creator
 * for a new one when none is stored.
 */
package com.syvolor.odin.utils;

import java.util.Vector;

public class FreePool implements Allocator {

	public interface Creator {
		public Object create(Allocator source);
	}
	
	private Vector m_Objects;
	private Creator m_Creator;
	
	public FreePool(final Creator creator) {
		m_Creator = creator;
		m_Objects = new Vector();
	}
		
	public synchronized Object alloc() {
		Object returnObj;
		int size = m_Objects.size();
		if (size > 0) {
			returnObj = m_Objects.elementAt(size - 1);
			// Removing the last element keeps the Vector from shifting its other elements.
			m_Objects.removeElementAt(size - 1);
		} else {
			returnObj = m_Creator.create(this);
		}
		return returnObj;
	}

	public synchronized void free(final Object obj) {
		if (obj != null) {
			// Null is rejected above, so alloc never hands out a stored null.
			m_Objects.addElement(obj);
			notifyAll();
		}
	}
	
}
