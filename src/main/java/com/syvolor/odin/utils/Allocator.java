/*
 * Contract for object pools: alloc hands out an object and free returns it.
 */
package com.syvolor.odin.utils;

public interface Allocator {
	
	public Object alloc();

	public void free(Object obj);
	
}
