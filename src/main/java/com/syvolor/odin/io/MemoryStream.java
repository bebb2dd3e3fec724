/*
 * A Stream over a byte array, which is either owned by the stream and grown on demand or supplied
 * by the caller and fixed in size. m_Length counts the bytes written so far and m_Position is the
 * cursor. Reads stop at m_Length while writes can extend it, and the array's length is only the
 * capacity.
 */
package com.syvolor.odin.io;

import java.io.IOException;

public class MemoryStream implements Stream {
	private boolean m_bCanWrite;
	/**
	 * True only for arrays the stream allocated itself; it controls whether setLength and growth
	 * on write are allowed.
	 */
	private boolean m_bOwnBuffer;
	private byte[] m_Buffer;
	private int m_Position;
	private int m_Length;

	public MemoryStream(int cbReserve) {
		m_bCanWrite = true;
		m_bOwnBuffer = true;
		m_Buffer = new byte[cbReserve];
		m_Position = 0;
		m_Length = 0;
	}
	
	/**
	 * The caller's array is used directly and m_Length starts at 0, so only bytes written through
	 * the stream can be read back.
	 */
	public MemoryStream(byte[] buffer,boolean bCanWrite) {
		m_bCanWrite = bCanWrite;
		m_bOwnBuffer = false;
		m_Buffer = buffer;
		m_Position = 0;
		m_Length = 0;
	}
	
	public MemoryStream(Stream src) throws UnsupportedOperationException,IOException {
		byte[] copyBuffer = new byte[4096];
		// A seekable source reserves its full length up front; otherwise 4096 bytes are reserved
		// and write grows the buffer as needed.
		int cbReserve = src.canSeek() ? src.getLength() : 4096;
		int cbRead;
		
		m_bCanWrite = true;
		m_bOwnBuffer = true;
		m_Buffer = new byte[cbReserve];
		m_Position = 0;
		m_Length = 0;

		for(;;) {
			cbRead = src.read(copyBuffer, 0, 4096);
			if(cbRead == -1) break;
			write(copyBuffer, 0, cbRead);
		}
		// Rewinds so the copy reads from its start.
		m_Position = 0;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canResize() {
		return m_bOwnBuffer;
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return m_bCanWrite;
	}

	@Override
	public void close() throws IOException {
	
	}

	@Override
	public int copyTo(Stream dst) throws UnsupportedOperationException,IOException {
		// Copies the bytes from the cursor up to m_Length without moving this stream's own
		// position.
		int cbCopy = m_Length - m_Position;
		
		if(dst.canSeek() && dst.canResize() && dst.getLength() < dst.getPosition() + cbCopy) {
			dst.setLength(dst.getPosition() + cbCopy);
		}
		
		dst.write(m_Buffer, m_Position, cbCopy);
		return cbCopy;
	}
	
	@Override
	public void flush() throws IOException { }
	
	public byte[] getBuffer() {
		return m_Buffer;
	}

	@Override
	public int getLength() throws IOException,UnsupportedOperationException {
		return m_Length;
	}

	@Override
	public int getPosition() throws IOException,UnsupportedOperationException {
		return m_Position;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException,UnsupportedOperationException {
		int cbRemain = m_Length - m_Position;
		int cbRead = Math.min(cbRemain, count);
		if(cbRead > 0) {
			System.arraycopy(m_Buffer, m_Position, buffer, offset, cbRead);
			m_Position += cbRead;
		} else {
			// Nothing left to read and a count of 0 both return -1.
			cbRead = -1;
		}
		return cbRead;
	}

	@Override
	public int readByte() throws IOException,UnsupportedOperationException {
		// unsigned so a 0xFF byte isn't mistaken for the -1 end marker
		return m_Length - m_Position > 0 ? (m_Buffer[m_Position++] & 0xff) : -1;
	}

	@Override
	public void setLength(int count) throws IOException,UnsupportedOperationException {
		if(!m_bOwnBuffer) {
			throw new UnsupportedOperationException("stream doesn't support being resized!");
		}
		
		// Grows or truncates the capacity. m_Length can only shrink here, never grow, so write
		// uses this call to reserve space.
		byte[] newBuffer = new byte[count];
		System.arraycopy(m_Buffer, 0, newBuffer, 0, Math.min(m_Buffer.length, count));
		
		m_Buffer = newBuffer;
		m_Position = Math.min(m_Position, count);
		m_Length = Math.min(m_Length,count);
	}

	@Override
	public boolean setPosition(int offset) throws IOException,UnsupportedOperationException {
		// Offsets outside 0..m_Length are clamped and return false: with length 10,
		// setPosition(15) leaves the position at 10.
		boolean bOk = false;
		m_Position = offset;
		if(m_Position > m_Length) {
			m_Position = m_Length;
		} else if(m_Position < 0) {
			m_Position = 0;
		} else {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException,UnsupportedOperationException {
		if(!m_bCanWrite) {
			throw new UnsupportedOperationException("stream doesn't support writing!");
		}
		
		if((m_Buffer.length - m_Position) < count) {
			if(!m_bOwnBuffer) {
				throw new UnsupportedOperationException("stream out of space and doesn't support resizing!");
			}
			// Capacity at least doubles: a 10-byte buffer at position 8 writing 5 bytes grows to
			// max(13,20)=20.
			int cbNewSize = Math.max(m_Position + count,m_Buffer.length << 1);
			setLength(cbNewSize);
		}
		
		System.arraycopy(buffer, offset, m_Buffer, m_Position, count);
		m_Position += count;
		m_Length = Math.max(m_Position,m_Length);
	}

	@Override
	public void writeByte(int value) throws IOException,UnsupportedOperationException {
		if(!m_bCanWrite) {
			throw new UnsupportedOperationException("stream doesn't support writing!");
		}
		
		if((m_Buffer.length - m_Position) < 1) {
			if(!m_bOwnBuffer) {
				throw new UnsupportedOperationException("stream out of space and doesn't support resizing!");
			}
			// The floor of 8 lets an empty owned array grow, since doubling 0 stays 0.
			int cbNewSize = Math.max(8,m_Buffer.length << 1);
			setLength(cbNewSize);
		}
		
		m_Buffer[m_Position++] = (byte)value;
		m_Length = Math.max(m_Position,m_Length);
	}

}
