/*
 * Adapts the Stream interface to Java's GZIP classes in one direction, fixed at construction:
 * decompress mode reads gzip data from the wrapped stream, and compress mode writes gzip data into
 * it. Two inner adapters turn the wrapped Stream into the InputStream or OutputStream those
 * classes need. Only one of the two gzip fields is set, and that decides which calls are allowed.
 * Length, position and seeking are unsupported in both modes.
 */
package com.syvolor.odin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipStream implements Stream {
	public static final int MODE_DECOMPRESS = 0;
	public static final int MODE_COMPRESS = 1;
	
	/**
	 * Feeds the wrapped Stream's bytes into GZIPInputStream. Bulk reads pass straight through, and
	 * read() returns readByte's value, which InputStream expects as 0..255 or -1 at end.
	 */
	private class DecompressStream extends InputStream {
		private Stream m_Input;
		
		public DecompressStream(Stream in) {
			m_Input = in;
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			return m_Input.read(b, off, len);
		}
		
	    @Override
	    public int read(byte[] b) throws IOException {
			return m_Input.read(b, 0, b.length);
	    }

		public int read() throws IOException {
			return m_Input.readByte();
		}

	}

	/**
	 * Only write(int) is overridden, so OutputStream's default bulk write sends the compressed
	 * output to the wrapped stream one writeByte at a time.
	 */
	private class CompressStream extends OutputStream {
		private Stream m_Output;
		
		public CompressStream(Stream out) {
			m_Output = out;
		}

		@Override
		public void write(int b) throws IOException {
			m_Output.writeByte(b);
		}
		
	}

	private GZIPInputStream m_DecompressStream;
	private GZIPOutputStream m_CompressStream;
	
	/**
	 * Building a GZIPInputStream reads the gzip header at once, so decompress mode can throw
	 * IOException here; an unknown mode throws UnsupportedOperationException.
	 */
	public GZipStream(Stream stream,int mode) throws IOException {
		switch(mode) {
			case MODE_DECOMPRESS:
				m_DecompressStream = new GZIPInputStream(new DecompressStream(stream));
				break;
			case MODE_COMPRESS:
				m_CompressStream = new GZIPOutputStream(new CompressStream(stream));
				break;
			default:
				throw new UnsupportedOperationException("unknown mode " + mode);
		}
	}

	@Override
	public boolean canRead() {
		return m_DecompressStream != null;
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	public boolean canSeek() {
		return false;
	}

	@Override
	public boolean canWrite() {
		return m_CompressStream != null;
	}

	@Override
	public void close() throws IOException {
		// Closing the compressor writes the remaining compressed data and the gzip trailer. The
		// adapters keep the default close, which does nothing, so the wrapped stream stays open.
		if(m_CompressStream != null) {
			m_CompressStream.close();
		}
		if(m_DecompressStream != null) {
			m_DecompressStream.close();
		}
	}

	@Override
	public int copyTo(Stream dst) throws UnsupportedOperationException,IOException {
		if(m_DecompressStream == null) {
			throw new UnsupportedOperationException("Stream isn't in Decompress mode so it can't be read from!");
		}
		
		byte[] copyBuffer = new byte[4096];
		int cbCopied = 0;
		int cbRead;
		
		for(;;) {
			// Copies decompressed bytes in 4096-byte chunks until the end of the data; the
			// destination is not pre-sized because the output length isn't known.
			cbRead = m_DecompressStream.read(copyBuffer, 0, 4096);
			if(cbRead == -1) break;
			dst.write(copyBuffer, 0, cbRead);
			cbCopied += cbRead;
		}
		
		return cbCopied;
	}

	@Override
	public void flush() throws IOException {
		if(m_CompressStream != null) {
			// Only passes the flush down; the gzip trailer is written on close, not here.
			m_CompressStream.flush();
		}
	}

	@Override
	public int getLength() throws IOException,UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPosition() throws IOException,UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException,UnsupportedOperationException {
		if(m_DecompressStream == null) {
			throw new UnsupportedOperationException("Stream isn't in Decompress mode so it can't read!");
		}
		return m_DecompressStream.read(buffer, offset, count);
	}

	@Override
	public int readByte() throws IOException,UnsupportedOperationException {
		if(m_DecompressStream == null) {
			throw new UnsupportedOperationException("Stream isn't in Decompress mode so it can't read!");
		}
		return m_DecompressStream.read();
	}

	@Override
	public void setLength(int count) throws IOException,UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setPosition(int offset) throws IOException,UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException,UnsupportedOperationException {
		if(m_CompressStream == null) {
			throw new UnsupportedOperationException("Stream isn't in Compress mode so it can't write!");
		}
		m_CompressStream.write(buffer, offset, count);
	}

	@Override
	public void writeByte(int value) throws IOException,UnsupportedOperationException {
		if(m_CompressStream == null) {
			throw new UnsupportedOperationException("Stream isn't in Compress mode so it can't write!");
		}
		m_CompressStream.write(value);
	}

}
