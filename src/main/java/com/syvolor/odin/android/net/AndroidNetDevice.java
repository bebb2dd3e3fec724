package com.syvolor.odin.android.net;

import com.syvolor.odin.net.HttpConnection;
import com.syvolor.odin.net.NetDevice;
import com.syvolor.odin.net.TcpSocket;

import java.io.IOException;

/**
 * Net device over java.net: sockets are java.net.Socket, HTTP goes through HttpURLConnection.
 */
public class AndroidNetDevice implements NetDevice
{
	public AndroidNetDevice()
	{
	}

	/**
	 * @return An unconnected socket.
	 */
	@Override
	public TcpSocket createSocket() throws IOException
	{
		return new AndroidTcpSocket();
	}

	/**
	 * Nothing is sent until the output stream or the response is requested.
	 */
	@Override
	public HttpConnection openHttpConnection( String url ) throws IOException
	{
		return new AndroidHttpConnection( url );
	}
}
