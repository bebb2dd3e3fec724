/*
 * Contract for timed window animations: a per-tick update, a completion check and an immediate
 * jump to the end state.
 */
package com.syvolor.tanks.ui;

public interface AnimWindow {
	public boolean isFinished();
	public void forceFinish();
	public void onUpdate();
}
