/*
 * Runs the main menu as a game mode. On start it saves options, loads the menu level, and builds a
 * camera from the level's "camera_main" flag. It then adds one screen window holding the title, a
 * carousel menu that shows one item at a time, and a hidden quit overlay. Each update renders the
 * world and UI through a scene job seen from the active camera. Gamepad presses go to the carousel
 * or to onEscape, which toggles the quit overlay, and menu clicks push the chosen mode. On
 * regaining focus the level is reloaded and the stored menu camera moves back to the flag.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

public final class MainMenuMode extends BaseMode  {

	private static final float MENU_BASELINE_MARGIN = 10.0f;
	private static final float QUIT_CHOICES_SPACING_Y = 8.0f;
	private static final float QUIT_TITLE_SPACING_Y = 10.0f;

	/**
	 * Root window for all menu UI. It is created in onStart and removed and nulled in onFinish, so
	 * the focus handlers rely on it existing between those two calls.
	 */
	private Window m_wScreen;
	private MainMenu m_wMainMenu;
	private QuitScreen m_wQuitScreen;

	public MainMenuMode( TankRecon theGame ) {
		super(theGame,"MainMenuMode");
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		UI ui = m_Game.getUI();

		// Save options
		m_Game.getOptions().save();

		// Load menu level
		loadMenuLevel();
		
		// Create a new game camera
		WorldFlag wfCamera = m_Game.getWorld().getLevel().findWorldFlag("camera_main");
		// The camera is stored as the menu camera so onGainFocus can reuse it and move it back to
		// the flag rather than building a new one.
		Camera camera = new Camera(m_Game,"MainMenu");
		camera.setFOV(50);
		camera.setAspect(ui.getAspect());
		camera.setNear(0.1f);
		camera.setFar(3800.0f);
		camera.loadFromWorldFlag(wfCamera);
		m_Game.setMenuCamera(camera);
		m_Game.setActiveCamera(camera);

		// Create screen
		m_wScreen = new Window("MenuWindows",0);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Create title
		SpriteWindow wTitle = ui.createSpriteWindow("Title",m_Game.getConfig().getBoolean("tanks.lite") ? "main_menu_title_lite" : "main_menu_title",0);
		// The lite title sprite is chosen when the "tanks.lite" config flag is set; the extra
		// centring argument is 4.5 dips converted by vDipToPixels.
		wTitle.centerTo(m_wScreen,(int)ui.vDipToPixels(4.5f));
		m_wScreen.addChild(wTitle);

		// Create main menu
		m_wMainMenu = new MainMenu();
		// The carousel starts visible and the quit overlay hidden. Both are sized to the screen
		// and are children of m_wScreen, so hiding m_wScreen on focus loss hides both.
		m_wMainMenu.show();
		m_wMainMenu.centerTo(m_wScreen);
		m_wScreen.addChild(m_wMainMenu);
		
		// Create quit screen
		m_wQuitScreen = new QuitScreen();
		m_wQuitScreen.hide();
		m_wQuitScreen.centerTo(m_wScreen);
		m_wScreen.addChild(m_wQuitScreen);
		
		m_Game.showBannerAd(true);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		m_Game.getUI().removeChild(m_wScreen);
		m_wScreen = null;
	}

	@Override
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		// The level is reloaded before the camera moves because the "camera_main" flag is looked
		// up in the level just loaded.
		m_wScreen.show();

		// Re-load menu level
		loadMenuLevel();
		
		// Transition to new view
		WorldFlag wfCamera = m_Game.getWorld().getLevel().findWorldFlag("camera_main");
		Camera camera = m_Game.getMenuCamera();
		// Reuses the camera made in onStart and moves it from its current pose to the flag instead
		// of placing it there directly.
		camera.transitionToWorldFlag(wfCamera);
		m_Game.setActiveCamera(camera);
		
		m_Game.showBannerAd(true);
	}

	@Override
	protected void onLooseFocus() {
		super.onLooseFocus();
		m_wScreen.hide();
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();
		int tick = m_Game.getTick();

		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		// allocSceneJob can return null; then nothing is drawn this tick, but onUpdate still
		// returns true.
		TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (rJob != null) {
			Camera camera = m_Game.getActiveCamera();
			// The camera is updated before it is pushed, so the job renders this tick's pose.
			camera.onUpdate(tick);
			rJob.enableSwapBuffers(true);
			rJob.enableWorldMeshes(true);
			rJob.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
			rJob.pushCamera(camera);
			m_Game.getWorld().onRender(rJob);
			m_Game.getUI().onRender(rJob);
			gd.pushJob(rJob);
		}
		return true;
	}

	@Override
	protected boolean onUIEvent( UIEvent e ) {
		// Every gamepad press or release returns inside the switch without reaching the base mode,
		// even for buttons the inner switch ignores. Other gamepad actions and all non-gamepad
		// events fall through to super.onUIEvent.
		boolean handled = true;
		if (e instanceof GamePadEvent) {
			GamePadEvent gpe = (GamePadEvent)e;
			switch (gpe.action) {
			case GamePadEvent.ACTION_PRESSED: {
					switch (gpe.button) {
					case GamePadEvent.BUTTON_A: {
							handled = true;
							// A activates whichever item the carousel currently shows, as if it
							// had been clicked.
							m_wMainMenu.getSelected().onClick(gpe);
						}
						break;
					case GamePadEvent.BUTTON_B: {
							handled = true;
							onEscape();
						}
						break;
					case GamePadEvent.BUTTON_DPAD_LEFT: {
							handled = true;
							// Left and right go through the arrow buttons' onClick, so they reach
							// the same listener as a touch on the arrows, which calls
							// cycleMenu(-1) or cycleMenu(1).
							m_wMainMenu.wPrev.onClick(gpe);
						}
						break;
					case GamePadEvent.BUTTON_DPAD_RIGHT: {
							handled = true;
							m_wMainMenu.wNext.onClick(gpe);
						}
						break;
					}
				}
				return handled;
			case GamePadEvent.ACTION_RELEASED:
				return handled;
			}
		}
		// Everything not handled above goes to the base mode
		handled = super.onUIEvent(e);
		return handled;
	}

	@Override
	protected boolean onEscape() {
		TanksUI ui = (TanksUI)m_Game.getUI();
		ui.playSoundEffect(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// Toggles the overlay: passes true when it is hidden and false when it is visible.
		m_wQuitScreen.showAndActivate(!m_wQuitScreen.isVisible());
		return true;
	}

	/**
	 * Carousel that shows one menu item between a prev and a next arrow. indexMenu indexes the
	 * visible child of wMenuItems and starts at 0. That is the Play item, since it is added first
	 * and is the only item left shown.
	 */
	private class MainMenu extends Window implements Window.OnClickListener {

		int indexMenu;

		Window wMenuItems;
		SpriteButton wPlayButton;
		/**
		 * Stays null unless the lite build runs on one of the two listed stores; in that case the
		 * carousel has six items instead of five.
		 */
		SpriteButton wPurchaseButton;
		SpriteButton wOptionsButton;
		SpriteButton wHighscoreButton;
		SpriteButton wHelpButton;
		SpriteButton wAboutButton;

		SpriteButton wPrev;
		SpriteButton wNext;

		public MainMenu() {
			super("main_menu",0);
			setSize(m_wScreen.getSize());

			// Create menu items
			wMenuItems = new Window("menu_items",0);
			addChild(wMenuItems);
			wPlayButton = createMenuItem("play","main_menu_play");
			wPlayButton.setOnClickListener(this);
			wPlayButton.show();
			Properties config = m_Game.getConfig();
			if (config.getBoolean("tanks.lite") && ((config.getBoolean("android.market"))||config.getBoolean("android.amazon.appstore"))) {
				wPurchaseButton = createMenuItem("purchase","menu_purchase");
				wPurchaseButton.setOnClickListener(this);
			}
			wOptionsButton = createMenuItem("options","main_menu_options");
			wOptionsButton.setOnClickListener(this);
			wHighscoreButton = createMenuItem("highscore","main_menu_highscore");
			wHighscoreButton.setOnClickListener(this);
			wHelpButton = createMenuItem("help","main_menu_help");
			wHelpButton.setOnClickListener(this);
			wAboutButton = createMenuItem("about","main_menu_about");
			wAboutButton.setOnClickListener(this);

			// Position all menu items..
			int maxWidth = 0, maxHeight = 0;
			int numItems = wMenuItems.getNumChildren();
			for (int index=0; index<numItems; ++index) {
				Window wChild = wMenuItems.getChild(index);
				maxWidth = Math.max(maxWidth,wChild.getSize().x);
				maxHeight = Math.max(maxHeight,wChild.getSize().y);
			}

			TanksUI ui = (TanksUI)m_Game.getUI();
			int baselineMargin = (int)ui.vDipToPixels(MENU_BASELINE_MARGIN);
			// The baseline is the vertical centre line for the items: screen height minus half the
			// tallest item, less the "tanks.admob.height" value when "tanks.admob" is set, else
			// less the 10-dip margin. For example, height 480, tallest item 60 and a 15-pixel
			// margin give 480 - 30 - 15 = 435.
			int baseline = m_wScreen.getSize().y - (maxHeight>>1);
			if (config.getBoolean("tanks.admob")) {
				baseline -= config.getInteger("tanks.admob.height");
			} else {
				baseline -= baselineMargin;
			}
			for (int index=0; index<numItems; ++index) {
				Window wChild = wMenuItems.getChild(index);
				// Each item keeps the x it got from centerTo and is centred on the baseline, so a
				// 60-pixel item at baseline 435 gets y 405.
				wChild.setOffset(wChild.getOffset().x,baseline - (wChild.getSize().y>>1));
			}

			// Create cycle controls
			int cycleCntrlsPosX = (m_wScreen.getSize().x - maxWidth)>>1;
			wPlayButton.show();
			wPrev = ui.createSpriteButton("prev","main_menu_prev_arrow",null,null,0);
			wPrev.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			wPrev.setOffset(cycleCntrlsPosX - wPrev.getSize().x,baseline - (wPrev.getSize().y>>1));
			wPrev.setOnClickListener(this);
			addChild(wPrev);
			wNext = ui.createSpriteButton("next","main_menu_next_arrow",null,null,0);
			wNext.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			wNext.setOffset(m_wScreen.getSize().x - cycleCntrlsPosX,baseline - (wNext.getSize().y>>1));
			wNext.setOnClickListener(this);
			addChild(wNext);
		}

		private SpriteButton createMenuItem( String id, String idSprite ) {
			TanksUI ui = (TanksUI)m_Game.getUI();
			SpriteButton wButton = ui.createSpriteButton(id,idSprite,null,null,0);
			wButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			// Items start hidden; only the constructor's Play item and whatever cycleMenu selects
			// are shown.
			wButton.hide();
			wButton.centerTo(m_wScreen);
			wMenuItems.addChild(wButton);
			return wButton;
		}

		Window getSelected() {
			// Reads through m_wMainMenu rather than this, which is the same object once onStart
			// has assigned it.
			return m_wMainMenu.wMenuItems.getChild(m_wMainMenu.indexMenu);
		}

		/**
		 * Hides the current item, moves indexMenu by dir, wraps at both ends, then shows the new
		 * item. With five items, -1 from 0 gives 4, and +1 from 4 gives 0.
		 */
		void cycleMenu( int dir ) {
			int numChildren = wMenuItems.getNumChildren();
			Window wPrevItem = wMenuItems.getChild(indexMenu);
			wPrevItem.hide();
			indexMenu += dir;
			if (indexMenu < 0) {
				indexMenu = numChildren - 1;
			} else if (indexMenu >= numChildren) {
				indexMenu = 0;
			}
			Window wCurrItem = wMenuItems.getChild(indexMenu);
			wCurrItem.show();
		}

		/**
		 * Compares by identity: menu items push a new mode over this one, the purchase item opens
		 * the purchase link, and the arrows cycle the carousel.
		 */
		public void onClick( Window w, InputEvent e ) {
			if (w == wPlayButton) {
				m_Game.pushMode(new PlayGameMode(m_Game));
			} else if (w == wPurchaseButton) {
				m_Game.openPurchaseLink();
			} else if (w == wOptionsButton) {
				m_Game.pushMode(new OptionsMode(m_Game));
			} else if (w == wHighscoreButton) {
				m_Game.pushMode(new HighScoreMode(m_Game,"survival",0,false));
			} else if (w == wHelpButton) {
				m_Game.pushMode(new HelpMode(m_Game));
			} else if (w == wAboutButton) {
				m_Game.pushMode(new AboutMode(m_Game));
			} else if (w == wPrev) {
				cycleMenu(-1);
			} else if (w == wNext) {
				cycleMenu(1);
			}
		}
	}

	/**
	 * Full-screen dimmed overlay that asks whether to quit, with Yes and No stacked by a
	 * VerticalManager. A FocusWindow frame marks the gamepad selection; idxFocus is 0 for Yes and
	 * 1 for No.
	 */
	private class QuitScreen extends SpriteWindow implements Window.OnClickListener {

		int idxFocus;
		SpriteButton wQuitYes;
		SpriteButton wQuitNo;
		FocusWindow wFocus;

		QuitScreen() {
			super("quit_screen",0);

			TanksUI ui = (TanksUI)m_Game.getUI();

			// Setup window
			setSize(m_wScreen.getSize().x,m_wScreen.getSize().y);
			setColor(0,0,0,224);

			// Add content
			VerticalManager manager = new VerticalManager();
			addChild(manager);

			SpriteWindow wQuitTitle = ui.createSpriteWindow(null,"quit_menu_title",1);
			manager.addChild(wQuitTitle);

			manager.addChild(new SpacerWindow(0,(int)ui.vDipToPixels(QUIT_TITLE_SPACING_Y)));

			wQuitYes = ui.createSpriteButton(null,"quit_menu_yes",null,null,1);
			wQuitYes.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wQuitYes.setOnClickListener(this);
			addChild(wQuitYes);
			manager.addChild(wQuitYes);

			manager.addChild(new SpacerWindow(0,(int)ui.vDipToPixels(QUIT_CHOICES_SPACING_Y)));

			wQuitNo = ui.createSpriteButton(null,"quit_menu_no",null,null,1);
			wQuitNo.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wQuitNo.setOnClickListener(this);
			addChild(wQuitNo);
			manager.addChild(wQuitNo);

			manager.addChild(new SpacerWindow(0,(int)ui.vDipToPixels(QUIT_CHOICES_SPACING_Y)));

			// Layout runs before centring so the manager's size is known when it is centred.
			manager.layout();
			manager.centerTo(this);

			wFocus = new FocusWindow(m_Game,"focus",null);
			wFocus.setTargetWindow(wQuitYes);
			// The focus frame is shown only while a gamepad is connected.
			wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
		}

		@Override
		public void onActivate( Window wPrevActive ) {
			// Every activation resets the gamepad selection to Yes.
			idxFocus = 0;
			// Moving the frame activates this window again, so it moves only from No.
			if (wFocus.getParent() != wQuitYes)
				wFocus.setTargetWindow(wQuitYes);
			super.onActivate(wPrevActive);
		}

		@Override
		public void onClick( Window w, InputEvent e ) {
			if (w == wQuitYes) {
				// Yes pops this main menu mode; No only hides the overlay.
				m_Game.popMode();
			} else if (w == wQuitNo) {
				hide();
			}
		}

		@Override
		public boolean onGamePadEvent( GamePadEvent e ) {
			switch (e.action) {
			case GamePadEvent.ACTION_PRESSED: {
					// The old focus is kept so the navigation sound plays only when up or down
					// actually moves the selection; up on Yes or down on No is silent.
					int oldFocus = idxFocus;
					switch (e.button) {
					case GamePadEvent.BUTTON_B: {
							// B behaves like pressing No.
							wQuitNo.onClick(e);
						}
						break;
					case GamePadEvent.BUTTON_DPAD_UP: {
							if (idxFocus == 1) {
								idxFocus = 0;
								wFocus.setTargetWindow(wQuitYes);
							}
						}
						break;
					case GamePadEvent.BUTTON_DPAD_DOWN: {
							if (idxFocus == 0) {
								idxFocus = 1;
								wFocus.setTargetWindow(wQuitNo);
							}
						}
						break;
					}
					if (oldFocus != idxFocus) {
						TanksUI ui = (TanksUI)m_Game.getUI();
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					}
				}
				break;
			}
			// Runs after every gamepad event, so the frame follows the pad connecting or
			// disconnecting. Returning true consumes each event.
			wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
			return true;
		}
	}
}
