/*
 * Declares a byte-stream contract in which capability queries tell a caller whether reading,
 * writing, seeking and resizing are supported, and the matching operations declare
 * UnsupportedOperationException for when they are not.
 */
package com.syvolor.odin.io;

import java.io.IOException;

public interface Stream 
{
	public void close() throws IOException;
	public boolean canRead();
	public boolean canResize();
	public boolean canSeek();
	public boolean canWrite();
	public void flush() throws IOException;
	/**
	 * Lengths and positions are typed as int, so offsets stay within the int range.
	 */
	public int getLength() throws IOException, UnsupportedOperationException;
	public int getPosition() throws IOException, UnsupportedOperationException;
	public int read(byte[] buffer, int offset, int count) throws IOException, UnsupportedOperationException;
	public int readByte() throws IOException, UnsupportedOperationException;
	public void setLength(int length) throws IOException, UnsupportedOperationException;
	public boolean setPosition(int position) throws IOException, UnsupportedOperationException;
	public void write(byte[] buffer, int offset, int count) throws IOException, UnsupportedOperationException;
	public void writeByte(int value) throws IOException, UnsupportedOperationException;
	public int copyTo(Stream dst) throws UnsupportedOperationException, IOException;
}
