/*
 * Wraps a java.util.Properties created over the given defaults and forwards get, set, name listing
 * and size to it.
 */
package com.syvolor.odin.android.utils;

import com.syvolor.odin.io.Stream;
import com.syvolor.odin.utils.Properties;

import java.io.IOException;
import java.util.Enumeration;

public class AndroidProperties extends Properties
{
	private java.util.Properties m_Properties;
	
	public AndroidProperties(java.util.Properties defaults)
	{
		// Lookups that miss fall back to the defaults, and propertyNames lists the defaults too,
		// but size counts only the keys set here.
		m_Properties = new java.util.Properties(defaults);
	}
	
	public String getProperty(String key)
	{
		return m_Properties.getProperty(key);
	}
	
	public void load(Stream instr) throws IOException
	{
	}
	
	public void setProperty(String key, String value)
	{
		m_Properties.setProperty(key,value);
	}
	
	public void store(Stream outstr, String comments) throws IOException
	{
	}
	
	public Enumeration propertyNames()
	{
		return m_Properties.propertyNames();
	}
	
	public int size()
	{
		return m_Properties.size();
	}
}
