package com.syvolor.odin.android.net;

import com.syvolor.odin.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * HttpConnection over java.net.HttpURLConnection.
 */
public class AndroidHttpConnection implements HttpConnection
{
	private HttpURLConnection m_Connection;
	private boolean m_bBodyRead = false;
	private String m_Body;

	/**
	 * @throws IOException If the URL is malformed or not http/https.
	 */
	public AndroidHttpConnection( String url ) throws IOException
	{
		URLConnection connection = new URL( url ).openConnection();
		if ( !(connection instanceof HttpURLConnection) )
		{
			throw new IOException( "Not an HTTP URL: " + url );
		}
		m_Connection = (HttpURLConnection)connection;
	}

	@Override
	public void disconnect() throws IOException
	{
		m_Connection.disconnect();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return m_Connection.getOutputStream();
	}

	@Override
	public int getResponseCode() throws IOException
	{
		return m_Connection.getResponseCode();
	}

	/**
	 * Returns the response body (read once, UTF-8, trimmed), not the status reason phrase, since
	 * SubmitHighScoreMode shows it as the server's reply. Null when the body is empty or absent.
	 */
	@Override
	public String getResponseMessage() throws IOException
	{
		if ( !m_bBodyRead )
		{
			m_bBodyRead = true;
			m_Body = readBody();
		}
		return m_Body;
	}

	@Override
	public void setDoOutput( boolean doOutput )
	{
		m_Connection.setDoOutput( doOutput );
	}

	@Override
	public void setRequestMethod( String method ) throws IOException
	{
		m_Connection.setRequestMethod( method );
	}

	@Override
	public void setRequestProperty( String field, String value ) throws IOException
	{
		m_Connection.setRequestProperty( field, value );
	}

	/**
	 * Reads the body, or the error body for a 4xx/5xx status.
	 */
	private String readBody() throws IOException
	{
		InputStream in;
		try
		{
			in = m_Connection.getInputStream();
		}
		catch ( IOException e )
		{
			in = m_Connection.getErrorStream();
			if ( in == null )
			{
				throw e;
			}
		}

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int cbRead;
			while ( (cbRead = in.read( buffer )) != -1 )
			{
				bytes.write( buffer, 0, cbRead );
			}
			String body = new String( bytes.toByteArray(), "UTF-8" ).trim();
			return (body.length() > 0) ? body : null;
		}
		finally
		{
			in.close();
		}
	}
}
