/*
 * Base class for a game mode that runs a three-state lifecycle (stopped, running, lost focus) and
 * routes per-frame updates and UI events to overridable callbacks. The public entry points update
 * and handleUIEvent both apply the pending state transition first. A stopped mode is therefore
 * started, and a mode that lost focus regains it, on the next call rather than at once. finish and
 * looseFocus change state and fire their callback only when leaving the matching state, so calling
 * either twice has no further effect.
 */
package com.syvolor.odin.mode;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.UIEvent;

import java.io.FileNotFoundException;

public class Mode
{
	// Members
	protected Game						m_Game;
	protected String					m_Name;
	protected int						m_Flags;
	
	/**
	 * Holds one of the MODESTATE_* values and starts as MODESTATE_STOPPED.
	 */
	protected int						m_ModeState;
	
	public static final int MODESTATE_STOPPED						= 0;
	public static final int MODESTATE_RUNNING						= 1;
	public static final int MODESTATE_LOST_FOCUS					= 2;
	
	
	// Functions
	public Mode( Game game, String shortName, int flags ) 
	{
		m_Game = game;
		m_Name = shortName;
		m_Flags = flags;
		m_ModeState = MODESTATE_STOPPED;
	}

	/**
	 * Handle pending state changes.
	 */
	private void updatePendingState() throws InterruptedException, FileNotFoundException
	{
		// The state is set to RUNNING before the callback runs, so an exception thrown from
		// onStart or onGainFocus still leaves the mode running, and the callback is not retried. A
		// running mode passes through unchanged.
		switch( m_ModeState )
		{
			case MODESTATE_STOPPED:
				m_ModeState = MODESTATE_RUNNING;
				onStart();
				break;
				
			case MODESTATE_LOST_FOCUS:
				m_ModeState = MODESTATE_RUNNING;
				onGainFocus();
				break;
				
			default:
				break;
		}
	}

	// Callbacks
	protected boolean onEscape()
	{
		return false;
	}
	
	protected void onFinish()
	{
		m_Game.getApp().getLogger().info( m_Name + ".onFinish:" );
	}
	
	protected void onGainFocus() throws InterruptedException
	{
	}

	protected boolean onKeyEvent( KeyEvent e )
	{
		return false;
	}
	
	protected void onLooseFocus()
	{
	}

	protected boolean onPointerEvent( PointerEvent e )
	{
		return false;
	}
	
	protected void onRestoreState( BinaryReader reader )
	{
	}
	
	protected boolean onSaveState( BinaryWriter writer )
	{
		return false;
	}
	
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		m_Game.getApp().getLogger().info( m_Name + ".onStart:" );
	}
	
	protected boolean onUIEvent( UIEvent e )
	{
		return false;
	}

	protected boolean onUpdate() throws InterruptedException, FileNotFoundException
	{
		return false;
	}

	/**
	 * Stops the mode from executing.
	 */
	public final void finish()
	{
		// Because STOPPED is the trigger for onStart, a finished mode is started again by its next
		// update or handleUIEvent call.
		if( m_ModeState != MODESTATE_STOPPED )
		{
			m_ModeState = MODESTATE_STOPPED;
			onFinish();
		}
	}

	/**
	 * Gets the mode name.
	 * @return the mode name.
	 */
	public String getModeName()
	{
		return( m_Name );
	}
	
	public int getModeState()
	{
		return( m_ModeState );
	}

	/**
	 * Handle a user interface event.
	 */
	public final boolean handleUIEvent( UIEvent e ) throws InterruptedException, FileNotFoundException
	{
		// Handle pending state changes
		updatePendingState();
		
		// onUIEvent gets the first chance at every event; an event that is neither a KeyEvent nor
		// a PointerEvent returns false once onUIEvent declines it.
		if( !onUIEvent( e ) )
		{	
			if( e instanceof KeyEvent )
			{
				KeyEvent ke_ui = (KeyEvent)e;
				// Key type 1 with key code 1 is offered to onEscape first
				if( ke_ui.type == 1 )
				{
					switch( ke_ui.keyCode )
					{
						case 1:
						{
							// When onEscape returns false, the same key event still reaches
							// onKeyEvent.
							if( onEscape() )
								return( true );
							break;
						}
						
						default:
							break;
					}
				}
				return( onKeyEvent( ke_ui ) );
			}
			else if( e instanceof PointerEvent )
			{
				PointerEvent pe_ui = (PointerEvent)e;
				return( onPointerEvent( pe_ui ) );
			}
		}
		return( false );
	}
	
	/**
	 * Must be called when the mode looses focus.
	 */
	public final void looseFocus()
	{
		// Only a running mode can lose focus; a stopped mode stays stopped, so its next update
		// calls onStart rather than onGainFocus.
		if( m_ModeState == MODESTATE_RUNNING )
		{
			m_ModeState = MODESTATE_LOST_FOCUS;
			onLooseFocus();
		}
	}
	
	/**
	 * Perform one mode update cycle.
	 */
	public final boolean update() throws InterruptedException, FileNotFoundException
	{
		// Handle pending state changes
		updatePendingState();
		
		// Perform update cycle
		return( onUpdate() );
	}
}
