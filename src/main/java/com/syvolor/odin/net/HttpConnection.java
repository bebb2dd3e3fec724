package com.syvolor.odin.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP request wrapper returned by NetDevice.openHttpConnection.
 */
public interface HttpConnection
{
	/**
	 * Status codes to compare with getResponseCode(): 200 means success and 404 means not found
	 * under HTTP.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_NOT_FOUND = 404;
	
	/**
	 * Disconnects the socket.
	 * Use this to effectively close the streams also.
	 * @throws	IOException
	 */
	public void disconnect() throws IOException;

	/**
	 * Returns the output stream
	 * @return	the output stream
	 * @throws	IOException
	 */
	public OutputStream getOutputStream() throws IOException;
	
	/**
	 * Gets the HTTP response code.
	 * @return	the HTTP response code
	 * @throws	IOException
	 */
	public int getResponseCode() throws IOException;
	
	/**
	 * Gets the HTTP response message, if any.
	 * @return	the HTTP response message, if present, else null.
	 * @throws	IOException
	 */
	public String getResponseMessage() throws IOException;

	/**
	 * Sets the connection to an output connection.
	 * @param	doOutput		boolean
	 */
	public void setDoOutput(boolean doOutput);


	/**
	 * Set the method for the URI request, one of GET, POST, HEAD and so on.
	 * @param		method				String
	 * @throws	IOException		If the method cannot be reset or if the requested method isn't valid for HTTP.
	 */
	public void setRequestMethod(String method) throws IOException;
	
	/**
	 * Set an arbitrary property ala HTTP/1.1.
	 * @param		field					String
	 * @param		value					String
	 * @throws	IOException		
	 */
	public void setRequestProperty(String field, String value) throws IOException;
}
