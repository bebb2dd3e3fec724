package com.syvolor.odin.graphics;

/**
 * An RGBA colour with one int per channel, nominally 0..255 (255 is opaque).
 */
public class Color {
	public int r, g, b, a;
	
	/**
	 * Starts as opaque white, the colour the windows set by default.
	 */
	public Color() {
		this(255, 255, 255, 255);
	}
	
	public Color(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	public void set(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	/**
	 * Packs the channels so that a little-endian int holds the bytes R, G, B, A in memory, as
	 * glColorPointer(4, GL_UNSIGNED_BYTE, ...) reads them. Each channel is masked with 0xFF, so
	 * signed byte values such as -1 count as 255.
	 */
	public int toRGBA() {
		return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
	}
	
	/**
	 * The inverse of toRGBA; each channel comes back as 0..255.
	 */
	public void fromRGBA(int rgba) {
		r = rgba & 0xFF;
		g = (rgba >>> 8) & 0xFF;
		b = (rgba >>> 16) & 0xFF;
		a = (rgba >>> 24) & 0xFF;
	}
}
