/*
 * Reads big-endian primitives, length-prefixed UTF-8 strings and 4x3 matrices from a readable
 * Stream. Each multi-byte value is built from single readByte calls, most significant byte first,
 * in the layout BinaryWriter produces.
 */
package com.syvolor.odin.io;

import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class BinaryReader {
	private Stream m_Stream;
	
	public BinaryReader(Stream stream) {
		if(stream == null) {
			throw new IllegalArgumentException("source stream is null!");
		}
		if(!stream.canRead()) {
			throw new IllegalArgumentException("source stream isn't readable!");
		}
		m_Stream = stream;
	}
	
	public Stream getStream() {
		return m_Stream;
	}
	
	public int read(byte[] buffer,int offset,int count) throws IOException,UnsupportedOperationException {
		return m_Stream.read(buffer, offset, count);
	}

	/**
	 *  read length is determined by the array length
	 */
	public void read(byte[] buffer) throws IOException,UnsupportedOperationException {
		// Fills the whole array one byte at a time, unlike read(buffer,offset,count), which passes
		// on whatever count the stream returns.
		int len = buffer.length;
		for(int index=0;index<len;index++) {
			buffer[index] = (byte)readByte();
		}
	}
	
	public void read(float[] buffer) throws IOException,UnsupportedOperationException {
		int len = buffer.length;
		for(int index=0;index<len;index++) {
			buffer[index] = readFloat();
		}
	}
	
	public boolean readBoolean() throws IOException {
		return m_Stream.readByte() != 0;
	}

	public int readByte() throws IOException,UnsupportedOperationException {
		return m_Stream.readByte();
	}

	public float readFloat() throws IOException {
		byte b0 = (byte)m_Stream.readByte();
		byte b1 = (byte)m_Stream.readByte();
		byte b2 = (byte)m_Stream.readByte();
		byte b3 = (byte)m_Stream.readByte();
		// Each byte is masked to 0..255 before shifting so sign extension can't fill the upper
		// bits; bytes 3F 80 00 00 give bits 0x3F800000, which is 1.0f.
		return Float.intBitsToFloat((b0&0xff)<<24 | (b1&0xff)<<16 | (b2&0xff)<<8 | (b3&0xff));
	}
	
	public short readS16() throws IOException {
		byte b0 = (byte)m_Stream.readByte();
		byte b1 = (byte)m_Stream.readByte();
		// The cast to short keeps the sign: bytes FF FE give -2, while readU16 gives 65534 for the
		// same bytes.
		return (short)((b0&0xff)<<8 | (b1&0xff));
	}
	
	public int readU16() throws IOException {
		byte b0 = (byte)m_Stream.readByte();
		byte b1 = (byte)m_Stream.readByte();
		return ((b0&0xff)<<8 | (b1&0xff));
	}
	
	public int readInt() throws IOException {
		return readS32();
	}
	
	public int readS32() throws IOException {
		byte b0 = (byte)m_Stream.readByte();
		byte b1 = (byte)m_Stream.readByte();
		byte b2 = (byte)m_Stream.readByte();
		byte b3 = (byte)m_Stream.readByte();
		return ((b0&0xff)<<24) | ((b1&0xff)<<16) | ((b2&0xff)<<8) | (b3&0xff);
	}
	
	public long readS64() throws IOException {
		// Both halves are masked to 32 bits so a negative low word can't fill the high word with
		// ones when the two are joined.
		long hi = ((long)readS32()) & 0xFFFFFFFFL;
		long low = ((long)readS32()) & 0xFFFFFFFFL;
		return (hi << 32) | low;
	}
	
	public String readString() throws IOException {
		String s;
		
		// A length of 0 reads as null, so both null and an empty string written by BinaryWriter
		// come back as null.
		int len = readS32();
		if(len == 0) {
			s = null;
		} else {
			byte[] utf8Bytes = new byte[len];
			// A stream may deliver fewer bytes per read; an early end leaves the rest zero.
			int cbRead = 0;
			while (cbRead < len) {
				int cb = m_Stream.read(utf8Bytes, cbRead, len - cbRead);
				if (cb <= 0) break;
				cbRead += cb;
			}
			s = new String(utf8Bytes, "UTF8");
		}
		
		return s;
	}

	public Matrix4f readMatrix4x3f() throws IOException {
		Matrix4f m = new Matrix4f();
		readMatrix4x3f(m.e);
		return m;
	}
	
	public void readMatrix4x3f(Matrix4f m) throws IOException {
		readMatrix4x3f(m.e);
	}
	
	/**
	 * Reads three floats per column into element col*4+row, so column 2 fills indices 8, 9 and 10,
	 * then sets the fourth row to 0,0,0,1 to complete a 4x4 affine matrix.
	 */
	public void readMatrix4x3f(float[] m) throws IOException {
		for(int col=0;col<4;col++) {
			int index = col<<2;
			m[index++] = readFloat();
			m[index++] = readFloat();
			m[index++] = readFloat();
		}
		m[3] = m[7] = m[11] = 0.0f;
		m[15] = 1.0f;
	}
}
