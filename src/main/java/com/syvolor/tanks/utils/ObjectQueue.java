/*
 * Double-buffers objects between producers and a consumer. push appends, under m_FlipLock, to the
 * Vector that is not being drained, and pop takes from the front of the drain Vector or returns
 * null. flip swaps the two Vectors, so pushed items reach pop only after a flip.
 */
package com.syvolor.tanks.utils;

import java.util.Vector;

public final class ObjectQueue
{
	private Vector[] 		m_Queues;
	private final Object	m_FlipLock;
	private int 			m_DrainQueue;

	public ObjectQueue(int size)
	{
		m_FlipLock = new Object();
		m_Queues = new Vector[2];
		m_Queues[0] = new Vector(size);
		m_Queues[1] = new Vector(size);
		m_DrainQueue = 0;
	}

	public final void push(Object item)
	{
		synchronized (m_FlipLock)
		{
			// Items are pushed onto the queue that is not being drained.
			Vector queue = m_Queues[m_DrainQueue == 0 ? 1 : 0];
			queue.addElement(item);
		}
	}

	public final boolean isEmpty()
	{
		return m_Queues[m_DrainQueue].isEmpty();
	}

	public final Object pop()
	{
		final Vector queue = m_Queues[m_DrainQueue];

		final Object result;

		if (!queue.isEmpty())
		{
			result = queue.elementAt(0);
			queue.removeElementAt(0);
		}
		else
		{
			result = null;
		}

		return result;
	}

	public final void flip()
	{
		synchronized (m_FlipLock)
		{
			// Items left in the old drain queue stay there, ahead of newer pushes, until the next
			// flip.
			m_DrainQueue = m_DrainQueue == 0 ? 1 : 0;
		}
	}
}
