/*
 * Builds a playlist picker inside the control room: a title, a fixed-slot listbox on a translucent
 * backing with up/down scroll buttons, and a full-screen "scanning" overlay. onStart starts a
 * background thread that queries the playlists and adds each non-null name to the listbox.
 * onUpdate polls that thread each frame and removes the overlay once it ends, and onEscape
 * interrupts it. onFinish queries the playlists again and maps the selected list index back to an
 * array entry by skipping nulls, then stores that playlist's ID in the options. D-pad presses
 * scroll the list just as the buttons do.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.Listbox;
import com.syvolor.tanks.ui.ListboxTextItem;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

//////////////////////////////////////////////////////////////////////
// SelectPlaylistMode
//////////////////////////////////////////////////////////////////////
public class SelectPlaylistMode extends ControlRoomMode
{
	/**
	 * Number of item slots created in onStart; the listbox size, and so the backing window and the
	 * spacing of the scroll buttons, follows from this count.
	 */
	private static final int MAX_PLAYLIST_LISTITEMS = 5;

	private static final String	TITLE_FONT   = "ethnocentric24";
	private static final Color	TITLE_COLOR  = new Color(141, 151, 117, 255);
	
	// Controls
	private Listbox	m_wPlaylists;
	private SpriteWindow m_wScanning;
	
	/**
	 * Background playlist query started in onStart. onUpdate clears it once the thread has ended,
	 * so a non-null value means the scanning overlay is still up.
	 */
	private Thread m_ScanningThread;
	
	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::SelectPlaylistMode
	//////////////////////////////////////////////////////////////////////
	public SelectPlaylistMode(TankRecon theGame)
	{
		super(theGame, "SelectPlaylistMode", "camera_options", true);
	}

	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::onStart
	//////////////////////////////////////////////////////////////////////
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		final TanksUI ui = (TanksUI)m_Game.getUI();
		final Window wScreen = getScreen();

		// Title shadow offset
		final int offsetSmall = (int)ui.hDipToPixels(0.25f);

		// Create font and window for title
		final Font fontTitle = ui.createFont(TITLE_FONT);
		
		// Add title and content window to control room
		final VerticalManager wContent = new VerticalManager("Content", 0);
		// Half the title font height separates the title from the list row; a font height of 24
		// gives 12.
		wContent.setVerticalSpacing(fontTitle.getHeight() >> 1);
		wScreen.addChild(wContent);
		
		// Add title to control room
		final TextWindow wTitle = new TextWindow(null, 1);
		wTitle.setText("Select");
		wTitle.setFont(fontTitle);
		wTitle.setColor(TITLE_COLOR);
		wTitle.enableShadow(true);
		wTitle.setShadowOffset(offsetSmall, offsetSmall);
		wContent.addChild(wTitle);

		final Font fontItem = ui.createFont("ethnocentric14");
		final int listboxSpacing = (int)ui.vDipToPixels(1.f/1.f);
		final int listboxWidth = (int)ui.hDipToPixels(50.f/1.f);
		// Each item is one and a half font heights tall; a height of 14 gives 14 + 7 = 21.
		final int listitemHeight = fontItem.getHeight() + (fontItem.getHeight() >> 1);

		// Add playlist listbox
		m_wPlaylists = new Listbox(null, 1);
		m_wPlaylists.setClickSound(ui.getSound(TanksUI.SOUND_LISTBOX_CLICK));
		m_wPlaylists.setVerticalSpacing(listboxSpacing);
		// Slots are created without text; playlist names are added later by the scanning thread.
		for(int index=0; index<MAX_PLAYLIST_LISTITEMS; ++index)
		{
			final ListboxTextItem wListItem = new ListboxTextItem(ui, null, 0);

			// Setup list item
			wListItem.setFont(fontItem);
			wListItem.setSize(listboxWidth, listitemHeight);
			
			// Add to list
			m_wPlaylists.addItemSlot(wListItem);
		}

		// Create list window
		final SpriteWindow wBack = new SpriteWindow(null, 0);
		wBack.setColor(0, 0, 0, 128);
		// The backing is the listbox size plus one spacing on each side, so centering leaves an
		// equal margin all round. This needs every slot added first so that the listbox size is
		// final.
		wBack.setSize(m_wPlaylists.getSize().x + (listboxSpacing<<1), m_wPlaylists.getSize().y + (listboxSpacing<<1));
		wBack.addChild(m_wPlaylists);
		m_wPlaylists.centerTo(wBack);

		// Add listbox window
		
		final HorizontalManager wListBoxManger = new HorizontalManager();
		wListBoxManger.setHorizontalSpacing((int)ui.hDipToPixels(2.f));

		final VerticalManager wScrollManager = new VerticalManager();		

		// Up button
		final SpriteButton wScrollUp = ui.createSpriteButton(null, "lisbox_button_up", null, null, 0); 
		wScrollUp.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		wScrollUp.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_wPlaylists.scrollList(-1);
			}
		});

		// Down button
		final SpriteButton wScrollDown = ui.createSpriteButton(null, "lisbox_button_down", null, null, 0); 
		wScrollDown.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		wScrollDown.setOnClickListener(new Window.OnClickListener() {
			public void onClick(Window w, InputEvent e) {
				m_wPlaylists.scrollList(1);
			}
			
		});

		// Space the scroll buttons to the top and bottom of the list window
		wScrollManager.setVerticalSpacing(wBack.getSize().y - wScrollUp.getSize().y - wScrollDown.getStateWindow(0).getSize().y);
		wScrollManager.addChild(wScrollUp);
		wScrollManager.addChild(wScrollDown);
		
		wListBoxManger.addChild(wBack);
		wContent.addChild(wListBoxManger);
		wContent.centerTo(wScreen);
		wListBoxManger.addChild(wScrollManager);
		
		final Font fontMessage = m_Game.getFont("ethnocentric20");
		
		// Add scanning window
		m_wScanning = new SpriteWindow("Scanning", 0);
		m_wScanning.setColor(0, 0, 0, 128);
		m_wScanning.setSize(ui.getSize());

		final TextWindow wScanningMessage = new TextWindow(null, 0);
		wScanningMessage.setFont(fontMessage);
		wScanningMessage.setText("Scanning for playlists...");
		wScanningMessage.centerTo(m_wScanning);
		m_wScanning.addChild(wScanningMessage);
		wScreen.addChild(m_wScanning);
		
		// Start scanning thread
		m_ScanningThread = new Thread(new Runnable() {
			public void run() {
				// Timing starts before the query, so the one-second minimum includes the query
				// time.
				long startTime = System.currentTimeMillis();
				try {
					AudioPlaylist[] playlists = m_Game.getApp().getAudioDevice().queryPlaylists(true);
					// Keep the scanning message up for at least a second
					long elapsedTime = System.currentTimeMillis()-startTime;
					// A query taking 300 ms sleeps a further 700 ms; a query over 1000 ms adds no
					// wait.
					if(elapsedTime < 1000)
					{
						try {
							Thread.sleep(1000-elapsedTime);	
						} catch(InterruptedException ex) {
							// An interrupt from onEscape during this wait ends the thread without
							// adding any names.
							return;
						}
					}
					
					for(int index=0; index<playlists.length; ++index)
					{
						final AudioPlaylist playlist = playlists[index];
						// Nulls are skipped here, and onFinish skips them the same way so that
						// list positions line up with array entries.
						if(playlist != null)
						{
							m_wPlaylists.addItem(playlist.getName());
						}
					}
					
				} catch(InterruptedException ex) {
				}
		}});
		m_ScanningThread.start();
	}

	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::onFinish
	//////////////////////////////////////////////////////////////////////
	protected void onFinish()
	{
		super.onFinish();		
		
		// Grab selected playlist
		try {
			// Playlists are queried again here, so the selection is matched against this fresh
			// array rather than the one the thread read.
			AudioPlaylist[] playlists = m_Game.getApp().getAudioDevice().queryPlaylists(false);
			final int selected = m_wPlaylists.getSelectedIndex();
			int index = -1;
			// Counts only non-null entries, matching the names the thread added. With [A, null, B]
			// and selection 1, count reaches 1 at i=2, so B is chosen. A negative selection skips
			// the loop and leaves index at -1, so nothing is saved.
			for(int i=0, count=0; (selected >= 0) && (i<playlists.length); ++i)
			{
				if(playlists[i] != null)
				{
					if(count == selected)
					{
						index = i;
						break;
					}
					++count;
				}
			}
			if((index >= 0) && (index < playlists.length))
			{
				// Save playlist selection
				final Options options = m_Game.getOptions();
				final AudioPlaylist playlist = playlists[index];
				options.setPlaylistID(playlist.getID());
			}
		} catch (InterruptedException ex) {
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::onUpdate
	//////////////////////////////////////////////////////////////////////
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException
	{
		super.onUpdate();
		
		// While the scan runs, each update sleeps 30 ms. Once the thread has ended the overlay is
		// detached and the field is cleared so this happens only once.
		if(m_ScanningThread != null)
		{
			if(m_ScanningThread.isAlive())
			{
				Thread.sleep(30);
			}
			else
			{
				m_ScanningThread = null;
				m_wScanning.detatch();
			}
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::onUIEvent
	//////////////////////////////////////////////////////////////////////
	protected boolean onUIEvent(final UIEvent e)
	{
		boolean handled = true;
		
		if(e instanceof GamePadEvent)
		{
			GamePadEvent gpe = (GamePadEvent)e;
			TanksUI ui = (TanksUI)m_Game.getUI();
			// Only d-pad presses are handled here; other buttons and non-press actions fall
			// through to the control room's handling.
			if(gpe.action == GamePadEvent.ACTION_PRESSED)
			{
				switch(gpe.button)
				{
				case GamePadEvent.BUTTON_DPAD_UP:
					m_wPlaylists.scrollList(-1);
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					break;
				case GamePadEvent.BUTTON_DPAD_DOWN:
					m_wPlaylists.scrollList(1);
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					break;
				default:
					handled = super.onUIEvent(e);
					break;
				}
			}
			else
			{
				handled = super.onUIEvent(e);
			}
		}
		else
		{
			handled = super.onUIEvent(e);
		}
		
		return handled;
	}

	//////////////////////////////////////////////////////////////////////
	// SelectPlaylistMode::onEscape
	//////////////////////////////////////////////////////////////////////
	protected boolean onEscape()
	{
		super.onEscape();

		if(m_ScanningThread != null)
		{
			// Interrupting ends the thread if it is in the minimum-display sleep. The escape
			// counts as handled either way.
			m_ScanningThread.interrupt();
		}
		
		return true;
	}
}
