package com.syvolor.odin.ui;

public interface InputDialogBuilder
{
	/**
	 * onDismissed gets a null button when the dialog is cancelled or back is pressed. Returning
	 * false keeps it open, and input carries the entered text.
	 */
	public interface Listener 
	{
		/**
		 * The button pressed will be returned, or if back button
		 * pressed or dialog cancelled, null is returned.
		 * @param button
		 * @return true if dialog should close. 
		 */
		public boolean onDismissed( String button, String input );
	}
	
	void addButton( String button );
	void setTitle( String title );
	void setMessage( String message );	// Message shown above entry field.
	/**
	 * Text placed in the entry field when the dialog opens.
	 */
	void setDefaultInput( String input );

	/**
	 * Enable or disable auto-correct.
	 * If disabled no text prediction or correction is enabled.
	 * @param enableAutoText
	 */
	void enableAutoText( boolean enableAutoText );
	
	/**
	 * Sets input flags.
	 * @param flags
	 */
	void setFlags( int flags );
	
	/**
	 * Enable or disable carriage return.
	 * If disable a return on the input field dismissed the dialog.
	 * @param enableNewLine
	 */
	void enableNewLine( boolean enableNewLine );
	
	void show( Listener listener );
}
