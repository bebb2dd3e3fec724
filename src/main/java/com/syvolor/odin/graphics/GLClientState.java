/*
 * Index constants for client-side arrays passed to enableClientState; TOTAL_STATES counts them.
 */
package com.syvolor.odin.graphics;

public class GLClientState {	
	public final static int COLOR_ARRAY 			= 0;
	public final static int NORMAL_ARRAY 			= 1;
	public final static int TEXTURE_COORD_ARRAY 	= 2;
	public final static int VERTEX_ARRAY 			= 3;
	public final static int TOTAL_STATES 			= 4;
}
