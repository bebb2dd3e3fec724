package com.syvolor.odin.ui;

public interface AlertDialogBuilder
{
	/**
	 * onDismissed gets null when the dialog is cancelled or back is pressed. Returning false keeps
	 * the dialog open.
	 */
	public interface Listener 
	{
		/**
		 * The button pressed will be returned, or if back button
		 * pressed or dialog cancelled, null is returned.
		 * @param button
		 * @return true if dialog should close. 
		 */
		public boolean onDismissed( String button );
	}
	
	void addButton( String button );
	void setTitle( String title );
	void setMessage( String message );
	
	void show( Listener listener );
}
