/*
 * Creates direct NIO buffers in native byte order and fills them from a BinaryReader stream. Each
 * loader reads an element count, multiplies it by the caller's per-element component count,
 * allocates through allocateBuffer, reads that many values and rewinds the view so callers read
 * from the start. Native arraycopy overloads copy Java arrays into such buffers.
 */
package com.syvolor.odin.utils;

import com.syvolor.odin.io.BinaryReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class DirectBuffer {

	public static ByteBuffer allocateBuffer(final int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		// Native order makes multi-byte values match the platform's own layout; views created
		// afterwards take this order.
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	public static void freeBuffer(final Buffer buffer) {
		
	}

	public static ShortBuffer loadShortBuffer(final BinaryReader reader, final int elementSize) throws IOException {
		// The stream stores elements, not shorts; e.g. a count of 4 with elementSize 3 reads 12
		// shorts into a 24-byte buffer.
		int numShorts = reader.readInt() * elementSize;
		ShortBuffer buffer = DirectBuffer.allocateBuffer(numShorts * 2).asShortBuffer();
		while (numShorts-- > 0) {
			buffer.put((short)reader.readU16());
		}
		// Each put advanced the position, so rewind before handing the buffer out.
		buffer.position(0);
		return buffer;
	}

	public static IntBuffer loadFixedBuffer(final BinaryReader reader, final int elementSize) throws IOException {
		int numInts = reader.readInt() * elementSize;
		IntBuffer buffer = DirectBuffer.allocateBuffer(numInts * 4).asIntBuffer();
		while (numInts-- > 0) {
			buffer.put(reader.readInt());
		}
		buffer.position(0);
		return buffer;
	}

	public static FloatBuffer loadFloatBuffer(final BinaryReader reader, final int elementSize) throws IOException {
		int numFloats = reader.readInt() * elementSize;
		FloatBuffer buffer = DirectBuffer.allocateBuffer(numFloats * 4).asFloatBuffer();
		while (numFloats-- > 0) {
			buffer.put(reader.readFloat());
		}
		buffer.position(0);
		return buffer;
	}

	public static native void arraycopy(byte [] src, int srcOffset, Buffer dst, int dstOffset, int length);
	
	public static native void arraycopy(float [] src, int srcOffset, Buffer dst, int dstOffset, int length);

	public static native void arraycopy(int [] src, int srcOffset, Buffer dst, int dstOffset, int length);

}
