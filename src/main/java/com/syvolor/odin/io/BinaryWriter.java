/*
 * Writes primitives, strings and matrices to a writable Stream in the big-endian layout
 * BinaryReader reads, splitting each value into bytes most significant first.
 */
package com.syvolor.odin.io;

import com.syvolor.odin.math.Matrix4f;

import java.io.IOException;

public class BinaryWriter {
	private Stream m_Stream;
	
	public BinaryWriter(Stream stream) {
		if(stream == null) {
			throw new IllegalArgumentException("source stream is null!");
		}
		if(!stream.canWrite()) {
			throw new IllegalArgumentException("source stream isn't writeable!");
		}
		m_Stream = stream;
	}
	
	public Stream getStream() {
		return m_Stream;
	}
	
	public void write(byte[] v) throws IOException {
		int len = v.length;
		for(int index=0;index<len;index++) {
			writeByte(v[index]);
		}
	}

	public void write(float[] v) throws IOException {
		int len = v.length;
		for(int index=0;index<len;index++) {
			writeFloat(v[index]);
		}
	}

	public void writeBoolean(boolean b) throws IOException {
		if(b) {
			m_Stream.writeByte(1);
		} else {
			m_Stream.writeByte(0);
		}
	}
	
	public void writeByte(byte b) throws IOException {
		m_Stream.writeByte(b);
	}

	public void writeFloat(float v) throws IOException {
		// Raw bits keep NaN payloads unchanged, and the int goes out in the same byte order as
		// writeS32.
		int bits = Float.floatToRawIntBits(v);
		writeS32(bits);
	}
	
	public void writeS16(short v) throws IOException {
		m_Stream.writeByte((v>>8)&0xFF); // b0
		m_Stream.writeByte(v&0xFF);      // b1
	}
	
	public void writeInt(int v) throws IOException {
		writeS32(v);
	}
	
	public void writeS32(int v) throws IOException {
		m_Stream.writeByte((v>>24)&0xFF); // b0
		m_Stream.writeByte((v>>16)&0xFF); // b1
		m_Stream.writeByte((v>>8)&0xFF);  // b2
		m_Stream.writeByte(v&0xFF);       // b3
	}
	
	public void writeS64(long v) throws IOException {
		// The high word goes first, matching readS64, which reads two S32 values and joins them in
		// that order.
		writeS32((int)((v >>> 32) & 0xFFFFFFFFL));
		writeS32((int)((v >>>  0) & 0xFFFFFFFFL));
	}

	public void writeString(String s) throws IOException {
		if(s == null) {
			// Null is stored as length 0; an empty string also produces length 0.
			writeS32(0);
		} else {
			byte[] utf8Bytes = s.getBytes("UTF8");
			int len = utf8Bytes.length;
			writeS32(len);
			// The bytes go out in one write call after the length prefix, and the reader takes
			// exactly len bytes back.
			m_Stream.write(utf8Bytes, 0, len);
		}
	}
	
	public void writeMatrix4x3f(Matrix4f m) throws IOException {
		writeMatrix4x3f(m.e);
	}

	/**
	 * Writes only the top three elements of each column, 12 floats in all; the fourth row is
	 * rebuilt as 0,0,0,1 on read.
	 */
	public void writeMatrix4x3f(float[] m) throws IOException {
		for(int col=0;col<4;col++) {
			int index = col<<2;
			writeFloat(m[index++]);
			writeFloat(m[index++]);
			writeFloat(m[index++]);
		}
	}
}
