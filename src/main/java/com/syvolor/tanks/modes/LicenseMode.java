/*
 * Gates the game behind a per-device activation code. onStart decides whether a license is needed,
 * and it builds a screen with the device ID and the stored key only when that key fails
 * validation. The enter button opens a text dialog whose listener just records the trimmed input.
 * On a later frame, onUpdate checks that input against an MD5-derived code built from the device
 * ID, saves it on success and shows an overlay message either way. Once m_bValidLicense is true,
 * the next onUpdate replaces this mode with the main menu.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.App;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LicenseMode extends BaseMode {
	/**
	 * Appended to the scrambled device ID before hashing, so the expected code depends on both.
	 */
	private static final char[] LIC_KEY = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', 'X' };
	/**
	 * LIC_START and LIC_LEN pick the slice of the digest string that a valid code must equal:
	 * characters 3 through 12, ten in all.
	 */
	private static final int LIC_START = 3;
	private static final int LIC_LEN = 10;
	private static final String LIC_FILENAME = "lic";
	/**
	 * Added to each device-ID character code before taking it modulo the ID length, which gives
	 * the swap position in isValidLicenseKey.
	 */
	private static final int LIC_OFFSET = 3; 
	
	private static final String TITLE_FONT = "ethnocentric24";
	private static final String LABEL_FONT = "arialbd20";
	private static final String BODY_FONT = "arialbd20";
	
	private static final Color TITLE_COLOR = new Color(0x8d, 0x97, 0x75, 0xff);
	private static final Color LABEL_COLOR = new Color(0xc0, 0x10, 0x10, 0xff);
	private static final Color BODY_COLOR = new Color(0x00, 0x00, 0x00, 0xff);
		
	/**
	 * Written by the input dialog listener and reset to null by onUpdate, so each entry is
	 * validated and reported once.
	 */
	private String m_LicenseEntered;
	/**
	 * Set when the simulator, the config or a stored or entered key allows play; onUpdate leaves
	 * this mode as soon as it is true.
	 */
	private boolean m_bValidLicense;
	private SpriteButton m_btCopyDeviceID;
	private SpriteButton m_btCopyLicense;
	private TextWindow m_wLicense;
	private SpriteWindow m_wScreen;
	
	public LicenseMode(TankRecon theGame) {
		super(theGame, "LicenseMode", 0);
	}

	/**
	 * Called only from onStart when the stored key is invalid, so the widget fields stay null in
	 * every other case.
	 */
	private void createUI() {		
		TanksUI ui = (TanksUI)m_Game.getUI();
					
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		Font fontTitle = ui.createFont(TITLE_FONT);
		Font fontLabel = ui.createFont(LABEL_FONT);
		Font fontBody = ui.createFont(BODY_FONT);
		int shadowOffset = (int)ui.hDipToPixels(0.25f);
		
		VerticalManager wContent = new VerticalManager("Content", 0);		
		// Rows are spaced by half the title font height.
		wContent.setVerticalSpacing(fontTitle.getHeight() >> 1);

		TextWindow wTitle = new TextWindow("Title", 1);
		wTitle.setText("Activation");
		wTitle.setFont(fontTitle);
		wTitle.setColor(TITLE_COLOR);
		wTitle.enableShadow(true);
		wTitle.setShadowOffset(shadowOffset, shadowOffset);
		wContent.addChild(wTitle);
		
		HorizontalManager wDeviceRow = new HorizontalManager();
		wDeviceRow.setHorizontalSpacing((int)ui.hDipToPixels(5.0f));

		String deviceID = m_Game.getApp().getDeviceInfo().getDeviceID();

		TextWindow wDeviceIDLabel = new TextWindow(null, 2);
		wDeviceIDLabel.setText("DEVICE ID:");
		wDeviceIDLabel.setFont(fontLabel);
		wDeviceIDLabel.setColor(LABEL_COLOR);
		wDeviceIDLabel.enableShadow(true);
		wDeviceIDLabel.setShadowOffset(shadowOffset, shadowOffset);
		wDeviceRow.addChild(wDeviceIDLabel);

		TextWindow wDeviceID = new TextWindow(null, 2);
		wDeviceID.setText(deviceID);
		wDeviceID.setFont(fontBody);
		wDeviceID.setColor(BODY_COLOR);
		wDeviceRow.addChild(wDeviceID);

		m_btCopyDeviceID = ui.createSpriteButton("copy", "copy_button", null, null, 0);
		m_btCopyDeviceID.setClickSound(ui.getSound(0));
		m_btCopyDeviceID.setOnClickListener(this);
		wDeviceRow.addChild(m_btCopyDeviceID);
		
		wContent.addChild(wDeviceRow);

		HorizontalManager wLicenseRow = new HorizontalManager();
		wLicenseRow.setHorizontalSpacing((int)ui.hDipToPixels(5.0f));
		
		// The stored key is shown as read even though it just failed validation, and it is null
		// when no license file could be read.
		String licenseKey = loadLicenseKey();

		TextWindow wLicenseLabel = new TextWindow(null, 2);
		wLicenseLabel.setText("LICENSE:");
		wLicenseLabel.setFont(fontLabel);
		wLicenseLabel.setColor(LABEL_COLOR);
		wLicenseLabel.enableShadow(true);
		wLicenseLabel.setShadowOffset(shadowOffset, shadowOffset);
		wLicenseRow.addChild(wLicenseLabel);
		
		m_wLicense = new TextWindow(null, 2);
		m_wLicense.setText(licenseKey);
		m_wLicense.setFont(fontBody);
		m_wLicense.setColor(BODY_COLOR);
		wLicenseRow.addChild(m_wLicense);
		
		// Opens the license entry dialog through onClick.
		SpriteButton btCopyLicense = ui.createSpriteButton("enter", "enter_button", null, null, 0);
		btCopyLicense.setClickSound(ui.getSound(0));
		btCopyLicense.setOnClickListener(this);
		wLicenseRow.addChild(btCopyLicense);
		m_btCopyLicense = btCopyLicense;

		wContent.addChild(wLicenseRow);
		
		wContent.centerTo(m_wScreen);
		m_wScreen.addChild(wContent);
	}
	
	/**
	 * Shows a single-line text dialog. Validation is deferred to onUpdate; the listener only
	 * stores the text and refreshes the label.
	 */
	private void enterLicense() {
		InputDialogBuilder builder = m_Game.getApp().createInputDialogBuilder();
		builder.setTitle("License");
		builder.setMessage("Activation\nPlease enter code:");
		builder.addButton("Enter");
		builder.enableAutoText(false);
		builder.enableNewLine(false);
		builder.show(new InputDialogBuilder.Listener() {
			
			@Override
			public boolean onDismissed(String inputText, String buttonName) {
				// Empty or all-whitespace input returns false and leaves m_LicenseEntered
				// unchanged.
				if (inputText != null && inputText.length() > 0) {
					inputText = inputText.trim();
					if (inputText.length() > 0) {
						m_LicenseEntered = inputText;
						// The label's parent is the license row built in createUI, and laying it
						// out again lets the row adapt to the new text width.
						HorizontalManager wLicenseRow = (HorizontalManager)m_wLicense.getParent();						
						m_wLicense.setText(m_LicenseEntered);
						wLicenseRow.layout();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Upper-cases the device ID, scrambles it with in-place swaps, appends the shared key and
	 * MD5-hashes the result. A ten-character slice of the digest string is compared with the input
	 * using case-sensitive equals. Null or empty input is rejected before any hashing.
	 */
	private boolean isValidLicenseKey(String testKey) {
		if (testKey != null && testKey.length() > 0) {
			App app = m_Game.getApp();		
			String pin = app.getDeviceInfo().getDeviceID().toUpperCase();			
			int lenPIN = pin.length();			
			StringBuffer modPIN = new StringBuffer(pin);
			// Swap targets come from the original pin, not the partly scrambled buffer. For the ID
			// "BA", index 0 uses 'B': (66+3)%2=1, so the buffer becomes "AB". Index 1 uses 'A':
			// (65+3)%2=0, which swaps it back to "BA".
			for (int index = 0; index < lenPIN; ++index) {
				int swap = (pin.charAt(index) + LIC_OFFSET) % lenPIN;
				char temp = modPIN.charAt(index);
				modPIN.setCharAt(index, modPIN.charAt(swap));
				modPIN.setCharAt(swap, temp);
			}
			String sharedKey = new String(LIC_KEY);
			String fullKey = modPIN + sharedKey;
			DigestMD5 md5 = new DigestMD5();
			md5.reset();
			// getBytes encodes with the platform default charset.
			md5.update(fullKey.getBytes());
			String key = md5.digestString().substring(LIC_START, LIC_START + LIC_LEN);
			if (testKey.equals(key))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the string read from the license file, or null on any failure, including a missing
	 * file. The stream is closed whenever it was opened.
	 */
	private String loadLicenseKey() {
		FileSystem fileSystem = m_Game.getApp().getFileSystem();
		FileStream fin = null;
		try {
			fin = fileSystem.openFileRead(1, LIC_FILENAME);
			BinaryReader reader = new BinaryReader(fin);
			return reader.readString();
		} catch (Exception e) {
			return null;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Encodes the key in memory first, so the file is opened only after the string has been
	 * serialised. Any exception is swallowed and the key is then not written.
	 */
	private void saveLicenseKey(String testKey) {		
		FileStream fout = null;
		try {
			MemoryStream memFile = new MemoryStream(128);
			BinaryWriter writer = new BinaryWriter(memFile);
			writer.writeString(testKey);
			fout = m_Game.getApp().getFileSystem().openFileWrite(1, LIC_FILENAME);
			fout.write(memFile.getBuffer(), 0, memFile.getLength());
		} catch (Exception e) {
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}	
	}
	
	// State
	
	@Override
	protected void onFinish() {
		super.onFinish();
		
		// m_wScreen is null when onStart did not call createUI.
		if (m_wScreen != null)
			m_wScreen.detatch();
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		App app = m_Game.getApp();
		// A simulator, or a config with tanks.license_required false, marks the license valid
		// without building any UI.
		if (app.getDeviceInfo().isSimulator()) {
			m_bValidLicense = true;
		}
		else if (!m_Game.getConfig().getBoolean("tanks.license_required")) {
			m_bValidLicense = true;
		}
		else {
			String licenseKey = loadLicenseKey();
			m_bValidLicense = isValidLicenseKey(licenseKey);			
			if (!m_bValidLicense) {
				createUI();
			}
		}
	}
	
	@Override
	protected boolean onUpdate() throws InterruptedException {		
		// A pending entry is handled first: it is validated, saved on success, and cleared so its
		// overlay is pushed only once.
		if (m_LicenseEntered != null) {
			Font font = m_Game.getUI().createFont(BODY_FONT);
			if (isValidLicenseKey(m_LicenseEntered)) {
				saveLicenseKey(m_LicenseEntered);
				m_bValidLicense = true;
				m_Game.pushMode(new MessageOverlayMode(m_Game, font, "ACTIVATION SUCCESSFUL", font, "Game unlocked.  Thank you!", 5000));
			}
			else {
				m_Game.pushMode(new MessageOverlayMode(m_Game, font, "INVALID KEY", font, null, 5000));
			}
			m_LicenseEntered = null;
		}
		else if (m_bValidLicense) {			
			m_Game.popMode();
			m_Game.pushMode(new MainMenuMode(m_Game));
			if (m_Game.getOptions().isShowBuyTankrecon2Enabled()) {
				m_Game.pushMode(new BuyTankrecon2Mode(m_Game));
			}
		} 
		else {
			renderUI();
		}
		return true;
	}

	@Override
	protected boolean onEscape() {
		// Escape pops this mode without pushing the main menu.
		m_Game.popMode();
		return true;
	}

	@Override
	public void onClick(Window w, InputEvent e) {
		// When createUI never ran, the button fields are null and these comparisons simply fail.
		if (w == m_btCopyDeviceID) {
			String deviceID = m_Game.getApp().getDeviceInfo().getDeviceID();
			m_Game.getApp().copyToClipboard(deviceID);
			Font font = m_Game.getUI().createFont(BODY_FONT);
			m_Game.pushMode(new MessageOverlayMode(m_Game, font, null, font, "Your Device ID has been copied to the clipboard.", 5000));
		} 
		else if (w == m_btCopyLicense) {
			enterLicense();
		} 
		else {
			super.onClick(w, e);
		}
	}
}
