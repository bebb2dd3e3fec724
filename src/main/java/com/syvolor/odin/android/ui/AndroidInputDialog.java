/*
 * Collects text through a modal Android dialog that holds an EditText, configured by the setters
 * and built on the UI thread when show is called. makeAndShowDialog makes a new Builder and
 * EditText each time, prefilled with the default text and single-line unless enableNewLine(true)
 * was called. Up to three button names map to the positive, negative and neutral buttons. A press
 * passes the typed text and the button name to the listener, and a false reply reopens the dialog
 * through show.
 */
package com.syvolor.odin.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.ui.InputDialogBuilder;

import java.util.Vector;

public class AndroidInputDialog implements InputDialogBuilder
{
	// Private variables
	private AndroidApp m_App;
	private String m_Title;
	private String m_Message;
	private String m_DefaultText;
	/**
	 * This field is replaced on every build, and the click handlers read it at the moment of the
	 * press.
	 */
	private EditText m_EditText;
	private Vector<String> m_ButtonNames;
	private AlertDialog.Builder m_Builder;
	/**
	 * It is false by default, which gives a single-line field.
	 */
	private boolean m_bNewLine;
	
	// Constructor
	public AndroidInputDialog(AndroidApp app)
	{
		m_App = app;
		m_ButtonNames = new Vector<String>();
	}
	
	// Dialog creation
	private void makeAndShowDialog(final Listener listener)
	{
		m_Builder = new AlertDialog.Builder(m_App.getActivity());
		m_EditText = new EditText(m_App.getActivity());
		
		m_EditText.setSingleLine(m_bNewLine ? false : true);
		// A reopened dialog starts again from the default text, so input the listener rejected is
		// discarded.
		m_EditText.setText(m_DefaultText);
		
		m_Builder.setTitle(m_Title);
		m_Builder.setMessage(m_Message);
		m_Builder.setView(m_EditText);
		m_Builder.setCancelable(false);
		m_Builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
			{
				// Back and search are consumed by returning true, so neither one closes the
				// dialog; every other key gets normal handling.
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						return true;
				}
				
				return false;
			}
		});
		
		// Names past the third are ignored.
		if (m_ButtonNames.size()>0)
		{
			m_Builder.setPositiveButton(m_ButtonNames.get(0), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// A null listener lets the press just close the dialog.
					if (listener!=null && listener.onDismissed(m_EditText.getText().toString(),m_ButtonNames.get(0))==false)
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
					if (listener!=null && listener.onDismissed(m_EditText.getText().toString(),m_ButtonNames.get(1))==false)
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
					if (listener!=null && listener.onDismissed(m_EditText.getText().toString(),m_ButtonNames.get(2))==false)
					{
						show(listener);
					}
				}
			});
		}
		
		m_Builder.show();
	}
	
	
	////////////////////////
	// InputDialogBuilder //
	////////////////////////

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#setFlags(int)
	 */
	public void setFlags(int flags)
	{
	}
	
	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#setTitle(java.lang.String)
	 */
	public void setTitle(String title)
	{
		m_Title = title;
	}

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#setMessage(java.lang.String)
	 */
	public void setMessage(String message)
	{
		m_Message = message;
	}
	
	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#setDefaultInput(java.lang.String)
	 */
	public void setDefaultInput(String text)
	{
		m_DefaultText = text;
	}

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#addButton(java.lang.String)
	 */
	public void addButton(String name)
	{
		m_ButtonNames.add(name);
	}

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#enableAutoText(boolean)
	 */
	public void enableAutoText(boolean bAutoText)
	{
	}

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#enableNewLine(boolean)
	 */
	@Override
	public void enableNewLine(boolean bNewLine)
	{
		m_bNewLine = bNewLine;
	}

	/**
	 * @see com.syvolor.odin.ui.InputDialogBuilder#show(com.syvolor.odin.ui.InputDialogBuilder.Listener)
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
