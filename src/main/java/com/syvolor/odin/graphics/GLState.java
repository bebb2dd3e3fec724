/*
 * Integer IDs for global render states passed as stateID to enableState; TOTAL_STATES equals the
 * number of IDs, eleven. The last three constants are values for that method's enable argument.
 */
package com.syvolor.odin.graphics;

public class GLState {	
	public final static int ALPHA_TEST 				= 0;
	public final static int BLEND 					= 1;
	public final static int COLOR_MATERIAL 			= 2;
	public final static int CULL_FACE 				= 3;
	public final static int DEPTH_TEST 				= 4;
	public final static int DITHER 					= 5;
	public final static int FOG 					= 6;
	public final static int LIGHTING 				= 7;
	public final static int NORMALIZE				= 8;
	public final static int RESCALE_NORMAL			= 9;
	public final static int SCISSOR_TEST			= 10;
	public final static int TOTAL_STATES 			= 11;
	
	/**
	 * UNKNOWN is negative, so it can't be mistaken for DISABLE or ENABLE.
	 */
	public final static int UNKNOWN			= -1;
	public final static int DISABLE			= 0;
	public final static int ENABLE			= 1;
	
}
