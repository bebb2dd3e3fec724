/*
 * File picker to configure with a title, a root path and extensions, then show; its listener
 * receives the chosen filename.
 */
package com.syvolor.odin.ui;

public abstract class FileDialogBuilder
{
	public abstract void addExtension( String extension );
	
	/**
	 * Gets the selected file.
	 */
	public abstract String getFile();
	
	public abstract void setTitle( String title );
	
	public abstract void setRootPath( String path );
	
	
	public interface Listener 
	{
		public void onDismissed( String filename );
	}
	
	public abstract void show( Listener listener );
}
