/*
 * Shows a 3D preview of one entity. Each visible render pushes a separate scene job that draws the
 * entity into this window's texture, using its own camera and the world's preview clear colour,
 * sun direction and ambient. The window then draws itself as a sprite of that texture. Setting an
 * entity or resizing marks the setup dirty, and the next render rebuilds a square viewport and
 * re-centres the entity and camera. Each frame it also hands a fixed 1.5-degree rotation about z
 * to the entity's preview rotation.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Entity;

public class EntityWindow extends SpriteWindow {
	/**
	 * Holds the viewport as x, y, width and height; cleanEntity fills it.
	 */
	protected int[] m_vViewport = new int[]{0, 0, 0, 0};
	
	private TankRecon m_TheGame;
	private Texture2D m_SceneTexture;
	protected Camera m_Camera;
	private Entity m_Entity;
	private boolean m_bDirtyEntity;
	private Matrix4f m_mRot;
	
	public EntityWindow(TankRecon theGame, Texture2D texture, String name) {
		super(name, 0);
		
		m_TheGame = theGame;
		m_SceneTexture = texture;
		
		// Initialize camera
		m_Camera = new Camera(m_TheGame, "EntityWindow");
		// An aspect of 1 matches the square viewport that cleanEntity builds.
		m_Camera.setAspect(1);
		m_Camera.setNear(1);
		m_Camera.setFar(750);
		m_Camera.setFOV(50);
		
		// Others
		setTexture(m_SceneTexture);
		
		m_mRot = new Matrix4f();
		m_mRot.loadAxisAngle(0, 0, 1, FastMath.toRadians(1.5f));
	}
	
	private void cleanEntity() {
		UI ui = m_TheGame.getUI();
		int w = MathUtils.minPow2(ui.getSize().x);
		int h = MathUtils.minPow2(ui.getSize().y);
		
		// Largest power of two that fits the screen
		while (w > ui.getSize().x) {w >>= 1;}
		// Halving stops once each value fits the screen. For a 1280x720 screen, starting values of
		// 2048 and 1024 become 1024 and 512, so dim is 512.
		while (h > ui.getSize().y) {h >>= 1;}
		
		int dim = Math.min(w, h);
		m_vViewport[0] = 0;
		m_vViewport[1] = 0;
		m_vViewport[2] = dim;
		m_vViewport[3] = dim;

		// The sprite samples the full texture.
		setTexCoords(0, 0, 1, 1);
		
		// The entity is moved to the origin before the camera focuses on it.
		m_Entity.place(0, 0, 0);
		m_Camera.focusOn(m_Entity);
		
		m_bDirtyEntity =  false;
	}
	
	public void setEntity(Entity e) {
		m_Entity = e;
		// Shadow rendering is turned off for the preview. m_Entity must be set before the first
		// visible render, since onRender uses it.
		m_Entity.clearFlags(Entity.FLAG_RENDER_SHADOW);
		m_bDirtyEntity = true;
	}
	
	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		m_bDirtyEntity = true;
	}
	
	@Override
	public void onRender(SceneJob job) {
		if (m_bVisible) {
			try {
				if (m_bDirtyEntity) {
					cleanEntity();
				}
			
				// The camera is advanced with the game tick on every frame.
				m_Camera.onUpdate(m_TheGame.getTick());

				GraphicsDevice gd = m_TheGame.getApp().getGraphicsDevice();
				TanksSceneJob subJob = (TanksSceneJob)m_TheGame.allocSceneJob(1000);
				// When no sub-job is available, this frame draws neither the preview nor the
				// window's own sprite.
				if (subJob != null) {
					subJob.enableEntities(true);
					subJob.enableEntityLighting(true);
					subJob.setViewport(m_vViewport[0], m_vViewport[1], m_vViewport[2], m_vViewport[3]);
					subJob.pushSceneToTexture(m_SceneTexture);
					subJob.pushCamera(m_Camera);
					subJob.pushClearColor(World.PREVIEW_CLEAR_COLOR);
					subJob.pushSunDir(World.PREVIEW_SUN_DIR);
					subJob.pushSceneAmbient(World.PREVIEW_SCENE_AMBIENT);
					
					// The rotation is applied before the entity renders into the sub-job.
					m_Entity.unitRotatePreview(m_mRot);
					m_Entity.onRender(subJob);
					
					gd.pushJob(subJob);
					
					// The window's own sprite is drawn only after the sub-job has been pushed.
					super.onRender(job);
				}
			} catch(InterruptedException e) {
				// Catching InterruptedException clears the thread's interrupt flag, so it is set
				// again here for callers to see.
				Thread.currentThread().interrupt();
			}
		}
	}
}
