/*
 * Base for string key/value settings: subclasses supply storage and stream persistence, while the
 * typed getters and setters here convert values to and from strings through getProperty and
 * setProperty.
 */
package com.syvolor.odin.utils;

import com.syvolor.odin.io.Stream;

import java.io.IOException;
import java.util.Enumeration;

public abstract class Properties {

	public abstract void setProperty(final String key, final String value);
	
	public abstract Enumeration propertyNames();
	
	public abstract String getProperty(final String key);
	
	public abstract void store(final Stream fout, final String header) throws IOException;
	
	public abstract void load(final Stream fin) throws IOException;

	public abstract int size();

	public boolean getBoolean(final String key) {
		String boolProp = getProperty(key);
		// Booleans are stored as integers, as setBoolean writes 1 or 0; any nonzero value reads as
		// true, and a non-integer string throws NumberFormatException.
		return boolProp != null && Integer.parseInt(boolProp) != 0;
	}

	public float getFloat(final String key) {
		String floatProp = getProperty(key);
		// A missing key gives 0.0f; an unparsable value throws NumberFormatException.
		return floatProp != null ? Float.parseFloat(floatProp) : 0.0f;
	}
	
	public int getInteger(final String key) {
		String intProp = getProperty(key);
		return intProp != null ? Integer.parseInt(intProp) : 0;
	}

	/**
	 * Only a missing key falls back to intDefault; a malformed value still throws.
	 */
	public int getInteger(final String key, final int intDefault) {
		String intProp = getProperty(key);
		return intProp != null ? Integer.parseInt(intProp) : intDefault;
	}

	public void setBoolean(final String key, final boolean value) {
		setProperty(key, Integer.toString(value ? 1 : 0));
	}

	public void setFloat(final String key, final float value) {
		setProperty(key, Float.toString(value));
	}
	
	public void setInteger(final String key, final int value) {
		setProperty(key, Integer.toString(value));
	}
	
}
