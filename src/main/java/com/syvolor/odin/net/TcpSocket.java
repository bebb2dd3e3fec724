package com.syvolor.odin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Platform TCP socket. setReuseAddress has to be called before connect. Streams come from
 * getInputStream and getOutputStream, and close releases the socket.
 */
public interface TcpSocket 
{
	/**
	 * Close the socket.
	 * @throws	IOException
	 */
	void close() throws IOException;
	
	/**
	 * Open the socket, using a host name string.
	 * @param target			String		The host.
	 * @param port				int				The port to connect to.
	 * @throws IOException
	 */
	public void connect( String target, int port ) throws IOException;
	
	/**
	 * Initiates a keep alive.
	 * @param keepAlive			boolean		Keep alive.
	 */
	void enableKeepAlive(boolean keepAlive);

	/**
	 * Gets the socket input stream associated with the receiver.
	 * @return		InputStream 		The input stream for socket.
	 * @throws		IOException
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Gets the socket output stream associated with the receiver.
	 * @return		OutputStream 		The output stream for socket.
	 * @throws		IOException
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Returns the status of the socket.
	 * @return		boolean						True if the socket is closed.
	 */
	boolean isClosed();

	/**
	 * Returns the status of the socket.
	 * @return		boolean						True if the socket is connected.
	 */
	boolean isConnected();

	/**
	 * Allows or disallows immediate reuse of the remote address that this socket has connected to.
	 * Must be called before a connection is made.
	 * @throws SocketException
	 */
	void setReuseAddress(boolean reuseAddress) throws SocketException;
}
