/*
 * Shows a modal Android alert built from a title, message and up to three button names gathered by
 * the setters. show hands the build to the UI thread, where makeAndShowDialog creates a fresh
 * AlertDialog.Builder from the current fields each time. A button press reports that button's name
 * to the listener, and a false reply reopens the same dialog through show. The setters must run
 * before show, because the fields are only read when the UI thread builds the dialog.
 */
package com.syvolor.odin.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.ui.AlertDialogBuilder;

import java.util.Vector;

public class AndroidAlertDialog implements AlertDialogBuilder
{
	// Private variables
	private AndroidApp m_App;
	private String m_Title;
	private String m_Message;
	/**
	 * Order matters: index 0 becomes the positive button, 1 the negative and 2 the neutral, and
	 * names past the third are never shown.
	 */
	private Vector<String> m_ButtonNames;
	private AlertDialog.Builder m_Builder;
	
	// Constructor
	public AndroidAlertDialog(AndroidApp app)
	{
		m_App = app;
		m_ButtonNames = new Vector<String>();
	}
	
	// Dialog creation
	private void makeAndShowDialog(final Listener listener)
	{
		m_Builder = new AlertDialog.Builder(m_App.getActivity());
		
		m_Builder.setTitle(m_Title);
		m_Builder.setMessage(m_Message);
		// The dialog is not cancelable, so back cannot close it without a button choice.
		m_Builder.setCancelable(false);
		
		if (m_ButtonNames.size()>0)
		{
			m_Builder.setPositiveButton(m_ButtonNames.get(0), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// With a null listener the press just closes the dialog; a false reply calls
					// show again, which rebuilds the dialog from scratch.
					if (listener!=null && listener.onDismissed(m_ButtonNames.get(0))==false)
					{
						show(listener);
					}
				}
			});
		}
		if (m_ButtonNames.size()>1)
		{
			m_Builder.setNegativeButton(m_ButtonNames.get(1), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if (listener!=null && listener.onDismissed(m_ButtonNames.get(1))==false)
					{
						show(listener);
					}
				}
			});
		}
		if (m_ButtonNames.size()>2)
		{
			m_Builder.setNeutralButton(m_ButtonNames.get(2), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if (listener!=null && listener.onDismissed(m_ButtonNames.get(2))==false)
					{
						show(listener);
					}
				}
			});
		}
		
		m_Builder.show();
	}


	////////////////////////
	// AlertDialogBuilder //
	////////////////////////
	
	/**
	 * @see com.syvolor.odin.ui.AlertDialogBuilder#setTitle(java.lang.String)
	 */
	public void setTitle(String title)
	{
		m_Title = title;
	}
	
	/**
	 * @see com.syvolor.odin.ui.AlertDialogBuilder#setMessage(java.lang.String)
	 */
	public void setMessage(String message)
	{
		m_Message = message;
	}
	
	/**
	 * @see com.syvolor.odin.ui.AlertDialogBuilder#addButton(java.lang.String)
	 */
	public void addButton(String name)
	{
		m_ButtonNames.add(name);
	}
	
	/**
	 * @see com.syvolor.odin.ui.AlertDialogBuilder#show(com.syvolor.odin.ui.AlertDialogBuilder.Listener)
	 */
	public void show(final Listener listener)
	{
		m_App.runOnUiThread(new Runnable()
		{
			public void run()
			{
				makeAndShowDialog(listener);
			}
		});
	}
}
