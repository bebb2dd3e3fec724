package com.syvolor.odin.android.io;

import com.syvolor.odin.io.FileStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A sequential FileStream over a java.io stream: either read-only or write-only, and it can
 * neither seek nor resize, so getLength, getPosition, setLength and setPosition throw
 * UnsupportedOperationException.
 */
public class AndroidFileStream extends FileStream {
	private String m_FileName;
	private Object m_Raw;				// The stream as opened, for getFileDescriptor.
	private InputStream m_In;			// Buffered; null for a write stream.
	private OutputStream m_Out;			// Buffered; null for a read stream.
	
	public AndroidFileStream(String fileName, InputStream in) {
		m_FileName = fileName;
		m_Raw = in;
		m_In = new BufferedInputStream(in);
	}
	
	public AndroidFileStream(String fileName, OutputStream out) {
		m_FileName = fileName;
		m_Raw = out;
		m_Out = new BufferedOutputStream(out);
	}
	
	/**
	 * @return The java.io.FileDescriptor for a file on disk, or null for an asset or once the
	 *         descriptor is unavailable.
	 */
	@Override
	public Object getFileDescriptor() {
		try {
			if(m_Raw instanceof FileInputStream) {
				return ((FileInputStream)m_Raw).getFD();
			}
			if(m_Raw instanceof FileOutputStream) {
				return ((FileOutputStream)m_Raw).getFD();
			}
		} catch(IOException e) {
		}
		return null;
	}
	
	@Override
	public String getFileName() {
		return m_FileName;
	}
	
	/**
	 * A write stream flushes its buffer before closing. Closing twice does nothing more.
	 */
	@Override
	public void close() throws IOException {
		if(m_In != null) {
			InputStream in = m_In;
			m_In = null;
			in.close();
		}
		if(m_Out != null) {
			OutputStream out = m_Out;
			m_Out = null;
			out.close();
		}
	}
	
	@Override
	public boolean canRead() {
		return m_In != null;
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
		return m_Out != null;
	}
	
	@Override
	public void flush() throws IOException {
		if(m_Out != null) {
			m_Out.flush();
		}
	}
	
	@Override
	public int getLength() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException("AndroidFileStream.getLength");
	}
	
	@Override
	public int getPosition() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException("AndroidFileStream.getPosition");
	}
	
	/**
	 * Reads until count bytes have arrived or the file ends, so a short result means end of file.
	 * Returns -1 when the file had already ended, and 0 when count is 0.
	 */
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException, UnsupportedOperationException {
		if(m_In == null) {
			throw new UnsupportedOperationException("AndroidFileStream.read: not a read stream");
		}
		int cbTotal = 0;
		while(cbTotal < count) {
			int cbRead = m_In.read(buffer, offset + cbTotal, count - cbTotal);
			if(cbRead == -1) {
				return (cbTotal == 0) ? -1 : cbTotal;
			}
			cbTotal += cbRead;
		}
		return cbTotal;
	}
	
	/**
	 * @return The next byte as 0..255, or -1 at end of file.
	 */
	@Override
	public int readByte() throws IOException, UnsupportedOperationException {
		if(m_In == null) {
			throw new UnsupportedOperationException("AndroidFileStream.readByte: not a read stream");
		}
		return m_In.read();
	}
	
	@Override
	public void setLength(int length) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException("AndroidFileStream.setLength");
	}
	
	@Override
	public boolean setPosition(int position) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException("AndroidFileStream.setPosition");
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException, UnsupportedOperationException {
		if(m_Out == null) {
			throw new UnsupportedOperationException("AndroidFileStream.write: not a write stream");
		}
		m_Out.write(buffer, offset, count);
	}
	
	/**
	 * Writes the low 8 bits of value.
	 */
	@Override
	public void writeByte(int value) throws IOException, UnsupportedOperationException {
		if(m_Out == null) {
			throw new UnsupportedOperationException("AndroidFileStream.writeByte: not a write stream");
		}
		m_Out.write(value);
	}
}
