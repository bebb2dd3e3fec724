package com.syvolor.odin;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.Stream;

/**
 * This is the main application interface that must
 * be implemented to interface with the appliction thread.
 */
public interface AppListener
{
	/**
	 * This is called when the system calls the application to become active.
	 */
	public void onAppActivated();
	
	/**
	 * This is called when the application is created.
	 * 
	 * @param app The application object.
	 * @param state Any previous state that the application was in.
	 */
	public void onAppCreate(App app, Stream state);
	
	/**
	 * This is called when the system calls the application to become deactivated.
	 */
	public void onAppDeactivated();
	
	/**
	 * This is called at the very end of the application.
	 */
	public void onAppDestroy();
	
	/**
	 * This is called after the application is created, shown, and
	 * has input focus.
	 */
	public void onAppGainedFocus();
	
	/**
	 * This is called when the application looses either it's input focus
	 * or it's visibility.
	 */
	public void onAppLooseFocus();
	
	/**
	 * This is called when the application wants to save it's state.
	 * 
	 * @param state The stream to save the state data to.
	 */
	public void onAppSaveState(BinaryWriter state);
}
