/*
 * An options screen that builds several pages of checkboxes, sliders and a playlist picker when it
 * starts, loads their state from the game's Options, and writes the state back and saves it when
 * it finishes. Each page builder registers a Page in m_Pages and fills that page's wTabs array,
 * which sets the order gamepad focus follows. The D-pad moves focus within the current page. The
 * shoulder buttons and gamepad axis 2 nudge a focused Slider, and onChangePage swaps the visible
 * frame and resets focus. The playlist button either opens a file dialog or pushes
 * SelectPlaylistMode, and the playlist name label is refreshed when the dialog is dismissed and
 * whenever this mode regains focus.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.GamePad;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.Checkbox;
import com.syvolor.tanks.ui.CheckboxGroup;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.Slider;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class OptionsMode extends ControlRoomMode implements FileDialogBuilder.Listener {
    /**
     * Text shown in the playlist name label when no playlist ID is stored or the stored ID matches
     * no playlist in the audio device.
     */
    private static final String EMPTY = "EMPTY";
    private static final String TITLE_FONT = "ethnocentric24";
    private static final String LABEL_FONT = "arialbd20";
    private static final Color TITLE_COLOR = new Color(141, 151, 117, 255);
    private static final Color LABEL_COLOR = new Color(0, 0, 0, 255);
    /**
     * Spacing in dips inside the nested sub-groups of a page, converted with vDipToPixels; it is
     * tighter than the title spacing set in makePage.
     */
    private static final float VERTICAL_SPACING = 3.5f;
    /**
     * Fixed capacity of m_Pages; the six builders called from onStart register one page each.
     */
    private static final int MAX_PAGES = 20;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTION
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public OptionsMode(TankRecon game) {
        super(game, "OptionsMode", "camera_options", false);
    }

    //**********************************************************************************************
    private Checkbox createCheckbox(String id, int flags, CheckboxGroup group) {
        // Builds the checkbox from two sprite windows, a background and a check mark, and attaches
        // the checkbox click sound; a non-null group ties it to a CheckboxGroup such as the
        // shadows set.
        TanksUI ui = (TanksUI)m_Game.getUI();

        SpriteWindow wBackground = ui.createSpriteWindow(null, "checkbox_back", 0);
        SpriteWindow wCheck = ui.createSpriteWindow(null, "checkbox_check", 0);
        Checkbox cb = new Checkbox(id, wBackground, wCheck, flags, group);
        cb.setClickSound(ui.getSound(TanksUI.SOUND_CHECKBOX_CLICK));

        return cb;
    }

    //**********************************************************************************************
    private CheckboxItem createCheckboxItem(String id, String text, int flags, CheckboxGroup group) {
        // Builds one row made of a checkbox, a spacer and a shadowed label. The id and flags go to
        // the row manager, while the inner checkbox gets a null id and flags 0. The row is
        // returned for layout and the checkbox for state and focus.
        UI ui = m_Game.getUI();
        Font font = ui.createFont(LABEL_FONT);
        // Quarter-dip shadow offset in pixels, the same offset every label in this mode uses.
        int pix = (int)ui.hDipToPixels(0.25f);

        Checkbox wCheckbox = createCheckbox(null, 0, group);

        TextWindow wLabel = new TextWindow(null, 2);
        wLabel.setText(text);
        wLabel.setFont(font);
        wLabel.setColor(LABEL_COLOR);
        wLabel.enableShadow(true);
        wLabel.setShadowOffset(pix, pix);
        wLabel.setShadowColor(128, 128, 128, 128);

        HorizontalManager wManager = new HorizontalManager(id, flags);
        wManager.addChild(wCheckbox);
        // The gap is half the checkbox width; for example, a 40-pixel checkbox gives a 20-pixel
        // gap before the label.
        wManager.addChild(new SpacerWindow(wCheckbox.getSize().x >> 1, 0));
        wManager.addChild(wLabel);
        wManager.layout();

        CheckboxItem item = new CheckboxItem();
        item.wManager = wManager;
        item.wCheckbox = wCheckbox;

        return item;
    }

    //**********************************************************************************************
    private SliderItem createSliderItem(String id, String text, int flags) {
        // Builds a label, spacer, slider row whose total width is 50 dips, so sliders line up on
        // the right edge whatever the label length.
        UI ui = m_Game.getUI();
        Font font = ui.createFont(LABEL_FONT);
        int pix = (int)ui.hDipToPixels(0.25f);
        int total = (int)ui.hDipToPixels(50);
        int slider = (int)ui.hDipToPixels(35);

        TextWindow wLabel = new TextWindow(null, 2);
        wLabel.setText(text);
        wLabel.setFont(font);
        wLabel.setColor(LABEL_COLOR);
        wLabel.enableShadow(true);
        wLabel.setShadowOffset(pix, pix);
        wLabel.setShadowColor(128, 128, 128, 128);

        Slider wSlider = new Slider(m_Game, null, slider, 0);

        HorizontalManager wManager = new HorizontalManager(id, flags);
        wManager.addChild(wLabel);
        // The spacer fills the row up to the total width; for example, with total 500, slider 350
        // and a label 120 pixels wide, the spacer is 30 pixels and the row is 500 pixels.
        wManager.addChild(new SpacerWindow(total - slider - wLabel.getSize().x, 0));
        wManager.addChild(wSlider);

        SliderItem item = new SliderItem();
        item.wManager = wManager;
        item.wSlider = wSlider;

        return item;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// PAGE STUFF
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class Page {
        /**
         * wFrame is the full-width frame shown and hidden per page, wContent is its vertical stack
         * starting with the title, idxFocus indexes wTabs, wTabs lists focusable widgets in
         * navigation order, and wFocus highlights wTabs[idxFocus].
         */
        Window wFrame;
        VerticalManager wContent;
        int idxFocus;
        Window wTabs[];
        FocusWindow wFocus;

        //**********************************************************************************************
        Page(Window wFrame, VerticalManager wContent) {
            this.wFrame = wFrame;
            this.wContent = wContent;
            idxFocus = 0;
            // Starts empty; each builder replaces it after adding its rows. onChangePage reads
            // wTabs[0], so every page needs at least one tab.
            wTabs = new Window[0];
            wFocus = new FocusWindow(m_Game, "focus", null);
        }
        
        //**********************************************************************************************
        void center() {
            // Called after all rows are added, so the centering uses the final content size.
            wContent.centerTo(wFrame);
        }
        
        //**********************************************************************************************
        void cycleVertical(int dir) {
            // Moves idxFocus by dir and clamps it with no wrap-around. For example, with 3 tabs at
            // index 2 and dir +1, min(3, 2) keeps it at 2, so no sound plays. The focus window
            // itself is not retargeted here.
            int oldFocus = idxFocus;
            idxFocus = Math.max(0, Math.min(idxFocus + dir, wTabs.length - 1));
            if (oldFocus != idxFocus) {
                TanksUI ui = (TanksUI)m_Game.getUI();
                ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
            }
        }

        //**********************************************************************************************
        void cycleHorizontal(float fMove) {
            // Only a focused Slider reacts; its value stays clamped to 0 to 1, so 0.95 + 0.1 gives
            // 1. Checkboxes and buttons are ignored.
            Window wTarget = wTabs[idxFocus];
            if (wTarget != null && wTarget instanceof Slider) {
                Slider wSlider = (Slider)wTarget;
                float fValue = Math.max(0, Math.min(wSlider.getValue() + fMove, 1));
                wSlider.setValue(fValue);
            }
        }
    }

    //**********************************************************************************************
    @Override
    protected void onChangePage(int oldPage, int newPage) {
        // Null checks cover unused slots of m_Pages.
        if (m_Pages[oldPage] != null)
            m_Pages[oldPage].wFrame.hide();

        if (m_Pages[newPage] != null) {
            Page page = m_Pages[newPage];
            page.wFrame.show();
            // Focus is reset to the first tab each time a page is shown, and the focus window is
            // activated according to whether a gamepad is connected.
            page.idxFocus = 0;
            page.wFocus.setTargetWindow(page.wTabs[page.idxFocus]);
            page.wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// PAGE CONSTRUCTION
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //**********************************************************************************************
    private Page makePage(String title, boolean bMainPage) {
        // Creates a hidden frame holding a titled vertical stack. The frame height runs down to
        // the previous-page button's y offset, so content centers in the area above the page
        // buttons. m_wPrevPageButton and m_FontTitle must be set before this runs, which onStart
        // ensures by calling makePageButtons and creating the fonts first.
        UI ui = m_Game.getUI();
        Window wScreen = getScreen();
        int pix = (int)ui.hDipToPixels(0.25f);

        Window wFrame = new Window("GamePlay", 0);
        // Hidden until onChangePage shows it.
        wFrame.hide();
        wFrame.setSize(wScreen.getSize().x, m_wPrevPageButton.getOffset().y);

        TextWindow wTitle = new TextWindow("Title", 1);
        wTitle.setText(title);
        wTitle.setFont(m_FontTitle);
        wTitle.setColor(TITLE_COLOR);
        wTitle.enableShadow(true);
        wTitle.setShadowOffset(pix, pix);

        VerticalManager wContent = new VerticalManager("Content", 0);
        // Row spacing is half the title font height; for example, a 24-pixel font gives 12 pixels.
        wContent.setVerticalSpacing(m_FontTitle.getHeight() >> 1);
        wContent.addChild(wTitle);

        wFrame.addChild(wContent);

        Page page = new Page(wFrame, wContent);
        // Registration order defines page indices. Here that is 0 GamePlay, 1 Controls, 2 shadows,
        // 3 Graphics, 4 Sound Effects and 5 Playlists; changePage(0) in onStart shows GamePlay.
        if (bMainPage)
            m_Pages[m_NumPages++] = page;

        return page;
    }

    //**********************************************************************************************
    private void makeGamePlay() {
        Page page = makePage("GamePlay", true);

        m_wVibrate = createCheckboxItem("Vibrate", "Vibrate when damaged", 0, null);
        page.wContent.addChild(m_wVibrate.wManager);
        page.center();

        // Tab order matches the order rows were added.
        page.wTabs = new Window[1];
        page.wTabs[0] = m_wVibrate.wCheckbox;
    }

    //**********************************************************************************************
    private void makeControls() {
        Page page = makePage("Controls", true);

        m_wSouthpaw = createCheckboxItem("Southpaw", "Southpaw layout", 0, null);
        page.wContent.addChild(m_wSouthpaw.wManager);

        m_wControlSize = createSliderItem("ControlSize", "Scale", 0);
        page.wContent.addChild(m_wControlSize.wManager);
        page.center();

        // The checkbox comes first and the slider second, so the D-pad moves down the page and the
        // shoulder buttons adjust the scale when the slider is focused.
        page.wTabs = new Window[2];
        page.wTabs[0] = m_wSouthpaw.wCheckbox;
        page.wTabs[1] = m_wControlSize.wSlider;
    }

    //**********************************************************************************************
    private void makeShadows() {
        // Puts a "Shadows:" heading and three grouped checkboxes in a nested stack with the
        // tighter VERTICAL_SPACING. The group's selected index 0, 1 or 2 matches Off, Low and High
        // in the order created, and onStart and onFinish exchange that index directly with the
        // shadow detail option.
        UI ui = m_Game.getUI();
        int rSpacing = (int)ui.vDipToPixels(VERTICAL_SPACING);
        int pix = (int)ui.hDipToPixels(0.25f);
        Page page = makePage("Graphics", true);

        VerticalManager wContent = new VerticalManager("Content", 0);
        wContent.setVerticalSpacing(rSpacing);

        // Kept as a field because onStart sets and onFinish reads its selected index.
        m_ShadowsGroup = new CheckboxGroup();

        TextWindow wShadows = new TextWindow(null, 0);
        wShadows.setText("Shadows:");
        wShadows.setFont(m_FontSection);
        wShadows.setColor(LABEL_COLOR);
        wShadows.enableShadow(true);
        wShadows.setShadowOffset(pix, pix);
        wShadows.setShadowColor(128, 128, 128, 128);

        CheckboxItem wShadowsOff = createCheckboxItem("ShadowsOff", "Off", 0, m_ShadowsGroup);
        CheckboxItem wShadowsLow = createCheckboxItem("ShadowsLow", "Low", 0, m_ShadowsGroup);
        CheckboxItem wShadowsHigh = createCheckboxItem("ShadowsHigh", "High", 0, m_ShadowsGroup);

        wContent.addChild(wShadows);
        wContent.addChild(wShadowsOff.wManager);
        wContent.addChild(wShadowsLow.wManager);
        wContent.addChild(wShadowsHigh.wManager);
        page.wContent.addChild(wContent);
        page.center();

        page.wTabs = new Window[3];
        page.wTabs[0] = wShadowsOff.wCheckbox;
        page.wTabs[1] = wShadowsLow.wCheckbox;
        page.wTabs[2] = wShadowsHigh.wCheckbox;
    }

    //**********************************************************************************************
    private void makeGraphics() {
        UI ui = m_Game.getUI();
        // The Ground Detail row is always created but shown and tabbed only when the graphics
        // device has a GL11 interface. Its checkbox still exists, so onStart and onFinish read and
        // write the detail-texture option even when the row is hidden.
        int rSpacing = (int)ui.vDipToPixels(VERTICAL_SPACING);
        Page page = makePage("Graphics", true);

        VerticalManager wContent = new VerticalManager("Content", 0);
        wContent.setVerticalSpacing(rSpacing);

        m_wLighting = createCheckboxItem("Lighting", "Dynamic lighting", 0, null);
        wContent.addChild(m_wLighting.wManager);

        m_wGroundDetail = createCheckboxItem("GroundDetail", "Ground Detail", 0, null);
        boolean bGroundDetail = m_Game.getApp().getGraphicsDevice().getGL11() != null;
        if (bGroundDetail)
            wContent.addChild(m_wGroundDetail.wManager);

        page.wContent.addChild(wContent);
        page.center();

        // Sized to the visible rows, so focus never lands on a hidden checkbox.
        page.wTabs = new Window[bGroundDetail ? 2 : 1];
        page.wTabs[0] = m_wLighting.wCheckbox;
        if (bGroundDetail)
            page.wTabs[1] = m_wGroundDetail.wCheckbox;
    }

    //**********************************************************************************************
    private void makeAudio() {
        UI ui = m_Game.getUI();
        // The engine sound row follows the same pattern as Ground Detail, shown only when looping
        // effects are supported; the volume slider row is always present and always first.
        int rSpacing = (int)ui.vDipToPixels(VERTICAL_SPACING);
        Page page = makePage("Sound Effects", true);

        VerticalManager wContent = new VerticalManager();
        wContent.setVerticalSpacing(rSpacing);

        Options options = m_Game.getOptions();

        // Flags 2 go to the row manager, not to the slider.
        m_wEffectsVolume = createSliderItem("EffectsVolume", "Volume", 2);
        wContent.addChild(m_wEffectsVolume.wManager);

        m_wEngineSound = createCheckboxItem("EngineSound", "Engine sound", 0, null);
        boolean bEngineSound = options.canSupportLoopingEffects();
        if (bEngineSound)
            wContent.addChild(m_wEngineSound.wManager);

        page.wContent.addChild(wContent);
        page.center();

        page.wTabs = new Window[bEngineSound ? 2 : 1];
        page.wTabs[0] = m_wEffectsVolume.wSlider;
        if (bEngineSound)
            page.wTabs[1] = m_wEngineSound.wCheckbox;
    }

    //**********************************************************************************************
    private void makePlaylists() {
        // Builds the Enable, Shuffle, Volume and select-button rows. When music and effects cannot
        // play together, this mode listens to clicks on Enable, and onClick passes those clicks to
        // the superclass.
        TanksUI ui = (TanksUI)m_Game.getUI();
        Options options = m_Game.getOptions();
        Page page = makePage("Playlists", true);

        m_wPlaylist = createCheckboxItem("Playlist", "Enable", 0, null);
        if (!options.canSupportMusicWithEffects())
            m_wPlaylist.wCheckbox.setOnClickListener(this);
        page.wContent.addChild(m_wPlaylist.wManager);

        m_wPlaylistShuffle = createCheckboxItem("PlaylistShuffle", "Shuffle", 0, null);
        page.wContent.addChild(m_wPlaylistShuffle.wManager);

        m_wMusicVolume = createSliderItem("MusicVolume", "Volume", 2);
        page.wContent.addChild(m_wMusicVolume.wManager);

        HorizontalManager wNameRow = new HorizontalManager();
        // Two dips between the select button and the playlist name.
        wNameRow.setHorizontalSpacing((int)ui.hDipToPixels(2));

        m_btSelectPlaylists = ui.createSpriteButton("select_playlist", "select_button", null, null, 0);
        m_btSelectPlaylists.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
        m_btSelectPlaylists.setOnClickListener(this);
        wNameRow.addChild(m_btSelectPlaylists);

        Font font = ui.createFont(LABEL_FONT);
        int pix = (int)ui.hDipToPixels(0.25f);
        m_wPlaylistName = new TextWindow(null, 2);
        // Placeholder until updatePlaylistName runs at the end of onStart.
        m_wPlaylistName.setText(EMPTY);
        m_wPlaylistName.setFont(font);
        m_wPlaylistName.setColor(LABEL_COLOR);
        m_wPlaylistName.enableShadow(true);
        m_wPlaylistName.setShadowOffset(pix, pix);
        m_wPlaylistName.setShadowColor(128, 128, 128, 128);
        wNameRow.addChild(m_wPlaylistName);

        page.wContent.addChild(wNameRow);
        page.center();

        // Four tabs with the button last, so the D-pad can reach it after the volume slider.
        page.wTabs = new Window[4];
        page.wTabs[0] = m_wPlaylist.wCheckbox;
        page.wTabs[1] = m_wPlaylistShuffle.wCheckbox;
        page.wTabs[2] = m_wMusicVolume.wSlider;
        page.wTabs[3] = m_btSelectPlaylists;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// MANAGEMENT
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //**********************************************************************************************
    private void updatePlaylistName() {
        // Resolves the stored playlist ID through the audio device and shows its name. The label
        // falls back to EMPTY when no ID is stored or the lookup returns null.
        String playlistName = EMPTY;
        String playlistID = m_Game.getOptions().getPlaylistID();
        if (playlistID != null) {
            AudioPlaylist playlist = m_Game.getApp().getAudioDevice().findPlaylistID(playlistID);
            if (playlist != null)
                playlistName = playlist.getName();
        }
        m_wPlaylistName.setText(playlistName);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// STATUS
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //**********************************************************************************************
    @Override
    protected void onStart() throws InterruptedException, FileNotFoundException {
        // The superclass starts first, then come the page array, fonts, page buttons, page
        // builders, frame attachment and widget sync. changePage(0) runs last, so the first page
        // appears with focus after all values are loaded.
        super.onStart();

        UI ui = m_Game.getUI();
        Window wScreen = getScreen();

        // A fresh array on each start; onFinish clears it and the page count.
        m_Pages = new Page[MAX_PAGES];

        m_FontTitle = ui.createFont(TITLE_FONT);
        m_FontSection = ui.createFont("ethnocentric18");

        makePageButtons(wScreen);

        makeGamePlay();
        makeControls();
        makeShadows();
        makeGraphics();
        makeAudio();
        makePlaylists();

        // Frames are attached in registration order, one per page.
        for (int index = 0; index < m_NumPages; index++)
            wScreen.addChild(m_Pages[index].wFrame);
        
        // Synchronize UI with options
        Options options = m_Game.getOptions();

        m_wVibrate.wCheckbox.setChecked(options.isVibrateEnabled());
        m_wSouthpaw.wCheckbox.setChecked(options.isSouthpawEnabled());
        // The control scale is passed straight to the slider, so it is treated as a 0 to 1 value.
        m_wControlSize.wSlider.setValue(options.getControlScale());

        m_wLighting.wCheckbox.setChecked(options.isDynamicLightingEnabled());
        m_wGroundDetail.wCheckbox.setChecked(options.isDetailTextureEnabled());
        m_ShadowsGroup.setSelectedIndex(options.getShadowDetail());

        m_wEngineSound.wCheckbox.setChecked(options.isEngineSoundEnabled());
        // Options hold volumes as 0 to 100 integers and sliders use 0 to 1; for example, 75
        // becomes 0.75.
        m_wEffectsVolume.wSlider.setValue(options.getEffectsVolume() / 100.0f);
        m_wMusicVolume.wSlider.setValue(options.getMusicVolume() / 100.0f);

        m_wPlaylist.wCheckbox.setChecked(options.isPlaylistEnabled());
        m_wPlaylistShuffle.wCheckbox.setChecked(options.isShuffleEnabled());
        updatePlaylistName();

        changePage(0);
    }

    //**********************************************************************************************
    @Override
    protected void onGainFocus() throws InterruptedException {
        // Refreshes the playlist label every time this mode regains focus, for example after the
        // SelectPlaylistMode pushed from onClick returns.
        super.onGainFocus();

        updatePlaylistName();
    }

    //**********************************************************************************************
    @Override
    protected void onFinish() {
        // Copies every widget back into Options, including hidden ones, then saves once.
        super.onFinish();

        // Save changes
        Options options = m_Game.getOptions();

        options.enableVibrate(m_wVibrate.wCheckbox.isChecked());
        options.enableSouthpaw(m_wSouthpaw.wCheckbox.isChecked());
        options.setControlScale(m_wControlSize.wSlider.getValue());

        options.enableDynamicLighting(m_wLighting.wCheckbox.isChecked());
        options.enableDetailTexture(m_wGroundDetail.wCheckbox.isChecked());
        options.setShadowDetail(m_ShadowsGroup.getSelectedIndex());

        options.enableEngineSound(m_wEngineSound.wCheckbox.isChecked());
        // Converts back to 0 to 100 with truncation; for example, 0.756 becomes 75.6 and is stored
        // as 75.
        int rVolume = (int)(m_wEffectsVolume.wSlider.getValue() * 100);
        options.setEffectsVolume(rVolume);
        rVolume = (int)(m_wMusicVolume.wSlider.getValue() * 100);
        options.setMusicVolume(rVolume);
        options.enablePlaylist(m_wPlaylist.wCheckbox.isChecked());
        options.enableShuffle(m_wPlaylistShuffle.wCheckbox.isChecked());

        options.save();

        // Reset so the next onStart rebuilds the pages and counts from zero.
        m_Pages = null;
        m_NumPages = 0;
    }

    //**********************************************************************************************
    @Override
    protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
        // Runs every update while a gamepad is connected. Axis 2 is scaled by 0.05 and added to
        // the focused slider, so a reading of 1.0 moves it 0.05 per update and sweeps the full
        // range in 20 updates.
        GamePad gamePad = m_Game.getApp().getGamePad();
        if (gamePad.isConnected()) {
            Page page = m_Pages[m_IdxPage];
            page.cycleHorizontal(gamePad.getAxis(2) * 0.05f);
        }

        return super.onUpdate();
    }

    //**********************************************************************************************
    @Override
    protected boolean onUIEvent(UIEvent e) {
        // Shoulder presses step the focused slider by 0.1 and D-pad presses move focus. Handled
        // presses skip both the focus retarget and the superclass.
        boolean bHandled = false;

        if (e instanceof GamePadEvent) {
            GamePadEvent gpe = (GamePadEvent)e;
            Page page = m_Pages[m_IdxPage];

            // Only presses are handled here; releases and other buttons fall through.
            if (gpe.action == GamePadEvent.ACTION_PRESSED) {
                switch (gpe.button) {
                    case GamePadEvent.BUTTON_L1:
                        page.cycleHorizontal(-0.1f);
                        bHandled = true;
                        break;

                    case GamePadEvent.BUTTON_R1:
                        page.cycleHorizontal(0.1f);
                        bHandled = true;
                        break;

                    case GamePadEvent.BUTTON_DPAD_UP:
                        page.cycleVertical(-1);
                        bHandled = true;
                        break;

                    case GamePadEvent.BUTTON_DPAD_DOWN:
                        page.cycleVertical(1);
                        bHandled = true;
                        break;

                }
            }

            if (!bHandled) {
                // Unhandled gamepad events retarget the focus window to wTabs[idxFocus], picking
                // up any focus index changed by earlier D-pad presses.
                page.wFocus.setTargetWindow(page.wTabs[page.idxFocus]);
                page.wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
            }
        }

        // Non-gamepad events and unhandled gamepad events go to the superclass.
        if (!bHandled)
            bHandled = super.onUIEvent(e);

        return bHandled;
    }

    //**********************************************************************************************
    @Override
    public void onClick(Window w, InputEvent e) {
        // Handle clicks on window
        if (w == m_btSelectPlaylists) {
            // The platform is chosen from the "platform.name" config property. On BlackBerry a
            // file dialog filtered to .m3u files reports back through onDismissed; on other
            // platforms SelectPlaylistMode is pushed and the label refreshes in onGainFocus.
            if (m_Game.getConfig().getProperty("platform.name").equals("BlackBerry")) {
                FileDialogBuilder dialog = m_Game.getApp().createFileDialogBuilder();
                dialog.setTitle("Select Playlist");
                dialog.addExtension(".m3u");
                dialog.show(this);
            } else {
                m_Game.pushMode(new SelectPlaylistMode(m_Game));
            }
        }
        else {
            // Every other click, including the Enable checkbox registered in makePlaylists, goes
            // to the superclass.
            super.onClick(w, e);
        }
    }

    //**********************************************************************************************
    // Listener
    //**********************************************************************************************

    //******************************************************************************************
    @Override
    public void onDismissed(String fileName) {
        // Stores the chosen file name as the playlist ID, then refreshes the label from it.
        m_Game.getOptions().setPlaylistID(fileName);
        updatePlaylistName();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// DATA
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // UI
    private Font m_FontTitle;
    /**
     * Font for the "Shadows:" sub-heading in makeShadows.
     */
    private Font m_FontSection;
    /**
     * Indexed by page number; filled up to m_NumPages by makePage and cleared in onFinish.
     */
    private Page m_Pages[];

    // Tab items
    private CheckboxItem m_wVibrate;

    private CheckboxItem m_wSouthpaw;
    private SliderItem m_wControlSize;

    /**
     * Holds the shadow radio selection read in onFinish.
     */
    private CheckboxGroup m_ShadowsGroup;
    private CheckboxItem m_wLighting;
    /**
     * Exists even when its row is hidden, so onStart and onFinish can always access it.
     */
    private CheckboxItem m_wGroundDetail;

    /**
     * Exists even when its row is hidden, like the Ground Detail checkbox.
     */
    private CheckboxItem m_wEngineSound;
    private SliderItem m_wEffectsVolume;
    private SliderItem m_wMusicVolume;
    private CheckboxItem m_wPlaylist;
    private CheckboxItem m_wPlaylistShuffle;
    private SpriteButton m_btSelectPlaylists;
    /**
     * Label beside the select button, written only by updatePlaylistName.
     */
    private TextWindow m_wPlaylistName;

    /**
     * Pairs a row manager, which goes into the page layout, with its checkbox, which holds state
     * and serves as a focus tab.
     */
    private class CheckboxItem {
        HorizontalManager wManager;
        Checkbox wCheckbox;
    }

    /**
     * Pairs a row manager with its slider, which holds a 0 to 1 value and serves as a focus tab.
     */
    private class SliderItem {
        HorizontalManager wManager;
        Slider wSlider;
    }
}
