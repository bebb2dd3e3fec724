/*
 * Plays the victory sequence: a black overlay holding the victory image fades in over the world,
 * and after ten seconds of updates EnterHighScoreMode is pushed. Each update raises the overlay
 * alpha by 3 and draws the world only while the overlay is not yet opaque; the UI is drawn on
 * every update. Escape jumps the duration counter to its end, so the next update pushes the high
 * score mode. onFinish removes the overlay and stops all audio.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;

import java.io.FileNotFoundException;

//////////////////////////////////////////////////////////////////////
// VictoryMode
//////////////////////////////////////////////////////////////////////
public final class VictoryMode extends BaseMode
{
	/**
	 * Ten seconds in ticks; onUpdate pushes the next mode once the counter reaches this.
	 */
	private static final int DURATION_TICKS = TankRecon.Seconds2Ticks(10.f);
	
	/**
	 * Overlay alpha from 0 to 255, applied to the overlay on each update.
	 */
	private int m_Alpha;
	private int m_Duration;
	private SpriteWindow m_wOverlay;
	
	//////////////////////////////////////////////////////////////////////
	// VictoryMode::VictoryMode
	//////////////////////////////////////////////////////////////////////
	public VictoryMode(TankRecon theGame)
	{
		super(theGame, "VictoryMode");
	}

	//////////////////////////////////////////////////////////////////////
	// VictoryMode::onStart
	//////////////////////////////////////////////////////////////////////
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		// Get UI
		final UI ui = m_Game.getUI();

		// Create overlay
		m_wOverlay = new SpriteWindow("VictoryScreen", 0);
		// The opaque alpha here is replaced by setColorAlpha on the first update, starting at 3.
		m_wOverlay.setColor(0, 0, 0, 255);
		m_wOverlay.setSize(ui.getSize().x, ui.getSize().y);
		
		// Create image of victory screen
		final SpriteWindow wImage = new SpriteWindow(null, 0);
		wImage.initFromSprite(m_Game.getSprite("victory"));
		wImage.scaleUniformTo(m_wOverlay);
		wImage.centerTo(m_wOverlay);
		m_wOverlay.addChild(wImage);
		
		ui.addChild(m_wOverlay);
		
		// Initiate overlay alpha
		m_Alpha = 0;
		
		// Reset duration
		m_Duration = 0;
	}

	//////////////////////////////////////////////////////////////////////
	// VictoryMode::onFinish
	//////////////////////////////////////////////////////////////////////
	protected void onFinish()
	{
		super.onFinish();
		m_Game.getUI().removeChild(m_wOverlay);
		m_Game.getApp().getAudioDevice().stopAll();
	}	
	
	//////////////////////////////////////////////////////////////////////
	// VictoryMode::onUpdate
	//////////////////////////////////////////////////////////////////////
	protected boolean onUpdate() throws InterruptedException
	{
		// Count duration		
		if(m_Duration++ >= DURATION_TICKS)
		{
			// The post-increment compares before counting, so the push happens on update
			// DURATION_TICKS + 1.
			m_Game.pushMode(new EnterHighScoreMode(m_Game));
		}
		else
		{
			// Update fade of overlay
			if(m_Alpha <= 255)
			{
				// At 3 per update the alpha reaches 255 after 85 updates. Because the test is <=
				// 255, the block keeps running after that and the clamp re-applies 255.
				m_Alpha += 3;
				if(m_Alpha > 255)
					m_Alpha = 255;
				m_wOverlay.setColorAlpha(m_Alpha);
			}
			
			// Create scene render job
			final GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
			final TanksSceneJob rJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
			if(rJob != null)
			{
				rJob.enableSwapBuffers(true);
				rJob.enableSkybox(true);
				rJob.enableWorldMeshes(true);
				rJob.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
				rJob.enableEntities(true);
				rJob.enableEntityLighting(true);
				rJob.enableEffects(true);
				
				rJob.pushCamera(m_Game.getActiveCamera());
				
				// World rendering is skipped once the overlay is fully opaque, since it would be
				// hidden.
				if(m_Alpha < 255)
				{
					m_Game.getWorld().onRender(rJob);
				}
				
				m_Game.getUI().onRender(rJob);
				gd.pushJob(rJob);
			}
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// VictoryMode::onEscape
	//////////////////////////////////////////////////////////////////////
	protected boolean onEscape()
	{
		m_Duration = DURATION_TICKS; // simulate duration over
		return true;
	}
}
