/*
 * Stack-based pool of preallocated objects: alloc pops the top of m_Free, free pushes an object
 * back and wakes waiting threads, and allocBlocking waits when empty. Both constructors start the
 * list full; the first leaves each slot to be filled through setFree.
 */
package com.syvolor.odin.utils;

public class FreeList implements Allocator {

	public interface Creator {
		public Object create(Allocator source);
	}
	
	private Object [] m_Free;
	private int m_NumFree;
	
	public FreeList(final int capacity) {
		m_Free = new Object[capacity];
		m_NumFree = capacity;
	}
	
	public FreeList(final int capacity, final Creator creator) {
		m_Free = new Object[capacity];
		m_NumFree = capacity;
		for (int i = 0; i < capacity; ++i) {
			m_Free[i] = creator.create(this);
		}
	}
	
	public int capacity() {
		return m_Free.length;
	}
	
	public void setFree(final int index, final Object obj) {
		m_Free[index] = obj;
	}
	
	public synchronized boolean isEmpty() {
		return m_NumFree == 0;
	}

	public synchronized Object alloc() {
		// Takes the top slot, or returns null when every object is out.
		return (m_NumFree > 0) ?  m_Free[--m_NumFree] : null;
	}
	
	public synchronized Object allocBlocking(final int timeout) throws InterruptedException {
		if (isEmpty()) {
			// wait releases the monitor; a timeout of 0 waits until a free call notifies, and
			// after a timed-out wait alloc may still return null.
			wait(timeout);
		}
		return alloc();
	}

	public synchronized void free(final Object obj) {
		if (obj != null) {
			m_Free[m_NumFree++] = obj;
			notifyAll();
		}
	}
	
}
