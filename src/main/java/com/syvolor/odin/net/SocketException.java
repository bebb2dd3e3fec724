/*
 * IOException subtype declared by TcpSocket.setReuseAddress; it adds nothing.
 */
package com.syvolor.odin.net;

import java.io.IOException;

public class SocketException extends IOException
{
	private static final long serialVersionUID = 1L;
}
