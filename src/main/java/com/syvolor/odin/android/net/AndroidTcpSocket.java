package com.syvolor.odin.android.net;

import com.syvolor.odin.net.SocketException;
import com.syvolor.odin.net.TcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TcpSocket over java.net.Socket. The socket is created unconnected, so setReuseAddress can be
 * called before connect.
 */
public class AndroidTcpSocket implements TcpSocket
{
	private Socket m_Socket = new Socket();

	public AndroidTcpSocket()
	{
	}

	@Override
	public void close() throws IOException
	{
		m_Socket.close();
	}

	@Override
	public void connect( String target, int port ) throws IOException
	{
		m_Socket.connect( new InetSocketAddress( target, port ) );
	}

	/**
	 * Keep-alive is only a hint: if the socket refuses it (for example when closed), the failure
	 * is ignored, since this method cannot throw.
	 */
	@Override
	public void enableKeepAlive( boolean keepAlive )
	{
		try
		{
			m_Socket.setKeepAlive( keepAlive );
		}
		catch ( java.net.SocketException e )
		{
		}
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return m_Socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return m_Socket.getOutputStream();
	}

	@Override
	public boolean isClosed()
	{
		return m_Socket.isClosed();
	}

	@Override
	public boolean isConnected()
	{
		return m_Socket.isConnected();
	}

	/**
	 * A java.net.SocketException is rethrown as the odin SocketException, with it as the cause.
	 */
	@Override
	public void setReuseAddress( boolean reuseAddress ) throws SocketException
	{
		try
		{
			m_Socket.setReuseAddress( reuseAddress );
		}
		catch ( java.net.SocketException e )
		{
			SocketException se = new SocketException();
			se.initCause( e );
			throw se;
		}
	}
}
