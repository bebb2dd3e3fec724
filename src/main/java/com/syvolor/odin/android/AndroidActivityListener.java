/*
 * Callbacks that AndroidApp forwards after its own resume, pause and destroy handling.
 */
package com.syvolor.odin.android;

public interface AndroidActivityListener {
	public void onResumeActivity();
	public void onPauseActivity();
	public void onDestroyActivity();
}
