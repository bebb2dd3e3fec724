/*
 * Platform factory for TCP sockets and HTTP connections.
 */
package com.syvolor.odin.net;

import java.io.IOException;

public interface NetDevice
{	
	public TcpSocket createSocket() throws IOException;
	public HttpConnection openHttpConnection( String url ) throws IOException;
}
