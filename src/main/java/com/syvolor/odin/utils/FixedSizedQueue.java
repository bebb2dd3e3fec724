/*
 * Fixed-capacity FIFO ring: m_Fill and m_Drain only grow, each slot index is taken modulo the
 * array length, and their difference is the item count.
 */
package com.syvolor.odin.utils;

public class FixedSizedQueue {

	private Object []	m_Buffer;
	private int			m_Drain;
	private int			m_Fill;
	
	public FixedSizedQueue(final int capacity) {
		m_Buffer = new Object[capacity];
	}

	public boolean isEmpty() {
		return m_Fill - m_Drain == 0;
	}

	public int size() {
		return m_Fill - m_Drain;
	}

	public int freeSpace() {
		return m_Buffer.length - (m_Fill - m_Drain);
	}

	public int capacity() {
		return m_Buffer.length;
	}

	public void push(final Object item) {
		m_Buffer[(m_Fill++) % m_Buffer.length] = item;
	}

	public Object pop() {
		return (isEmpty()) ? null : m_Buffer[(m_Drain++) % m_Buffer.length];
	}
	
	public void clear() {
		// Resetting both counters drops all items; the old slots keep their references until
		// overwritten.
		m_Fill = m_Drain = 0;
	}
	
}
