/*
 * Receives progress as a percent and may throw InterruptedException.
 */
package com.syvolor.tanks.modes;

public interface ProgressListener {
	public void progressTick(int percent) throws InterruptedException;
}
