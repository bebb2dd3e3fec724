/*
 * Models a force field stretched between two posts and tied to two buildings. clean() lazily
 * builds a strip of upright quads between the posts, colours it by health and paints that line
 * into the world grid, and it does this only while the dirty flag is set. onRender() calls clean()
 * and then, while the field is active, scrolls the texture coordinates and pushes the quads. Each
 * linked building that explodes costs one health point, and the field switches off at zero.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ForceField {
	/**
	 * Z of each quad's top edge; the bottom edge sits at 0.
	 */
	private static final float FORCE_FIELD_HEIGHT = 5.25f;
	private static final float TEXTURE_ROTATION_SPEED = 0.01f;

	private String      m_Name;
	private Matrix4f[]  m_Posts;
	private Entity[]    m_Buildings;
	private boolean     m_bActive;
	private int         m_Health;
	/**
	 * Set by every change to posts, buildings, health or loaded state; clean() works only while it
	 * is set.
	 */
	private boolean     m_bDirty;
	private Color       m_ColorFull = new Color(0xFF, 0xFF, 0xFF, 0x80);
	private Color       m_ColorHalf = new Color(0xFF, 0xFF, 0xFF, 0x40);
	private float[]     m_vb;
	private int[]       m_cb;
	private float[]     m_tcb;
	private float       m_fTexOffset;
	private int         m_NumQuads;
	private Texture2D   m_Texture;
	
	private World       m_World;
	
	public ForceField(World world) {
		m_World = world;
		m_Posts = new Matrix4f[2];
		m_Buildings = new Entity[2];
		m_bActive = true;
		m_Health = 2;
		m_bDirty = true;
	}
	
	void setName(String name) {
		m_Name = name;
	}
	
	String getName() {
		return m_Name;
	}
	
	/**
	 * Copies the flag's transform into the first free slot; a third post throws because only two
	 * slots exist.
	 */
	void addPost(WorldFlag flag) {
		m_bDirty = true;
		for(int i = 0; i < m_Posts.length; ++i) {
			if(m_Posts[i] == null) {
				m_Posts[i] = new Matrix4f(flag.getTransform());
				return;
			}
		}
		throw new RuntimeException("ForceField.addPost: no more room", null);
	}
	
	void addBuilding(Building building) {
		m_bDirty = true;
		for(int i = 0; i < m_Buildings.length; ++i) {
			if(m_Buildings[i] == null) {
				m_Buildings[i] = building;
				return;
			}
		}
		throw new RuntimeException("ForceField.addBuilding: no more room", null);
	}
	
	void clean() {
		if(m_bDirty) {
			float tx = 0f;
			float ty = 0f;
			float tw = 1f;
			float th = 1f;
			
			float[] elms1 = m_Posts[0].e;
			float[] elms2 = m_Posts[1].e;
			m_Texture = (Texture2D)m_World.getGame().getTexture("force_field");
		
			// Geometry is built only while m_vb is null, and onLoadGame clears it; colour and grid
			// painting below repeat on every dirty pass.
			if(m_vb == null) {
				float x1 = elms1[12];
				float y1 = elms1[13];
				float x2 = elms2[12];
				float y2 = elms2[13];
				
				float dx = x2 - x1;
				float dy = y2 - y1;
				
				// One quad per whole 32 units of post distance, truncated, and never fewer than one.
				// For example, posts 100 apart give 3 quads, each about 33.3 long.
				m_NumQuads = Math.max(1, (int)(FastMath.sqrtf(dx * dx + dy * dy) / 32));

				float juiceX = dx / m_NumQuads;
				float juiceY = dy / m_NumQuads;
				
				m_vb = new float[m_NumQuads * 4 * 3];
				m_cb = new int[m_NumQuads * 4];
				m_tcb = new float[m_NumQuads * 4 * 2];
				
				float t2_x1 = x1;
				float t2_y1 = y1;
				float t2_x2 = t2_x1 + juiceX;
				float t2_y2 = t2_y1 + juiceY;
				float t2_tx1 = tx;
				float t2_ty1 = ty;
				float t2_tx2 = tw;
				float t2_ty2 = th;
				// Vertices go bottom start, bottom end, top end, top start; u spans one whole
				// texture width per quad (0 to 1, then 1 to 2, and so on) and v runs from 0 at the
				// bottom to 1 at the top.
				for(int i = 0; i < m_NumQuads; ++i) {
					int idx = i * 4 * 3;
					m_vb[idx++] = t2_x1;
					m_vb[idx++] = t2_y1;
					m_vb[idx++] = 0;
					m_vb[idx++] = t2_x2;
					m_vb[idx++] = t2_y2;
					m_vb[idx++] = 0;
					m_vb[idx++] = t2_x2;
					m_vb[idx++] = t2_y2;
					m_vb[idx++] = FORCE_FIELD_HEIGHT;
					m_vb[idx++] = t2_x1;
					m_vb[idx++] = t2_y1;
					m_vb[idx++] = FORCE_FIELD_HEIGHT;
					
					t2_x1 = t2_x2;
					t2_y1 = t2_y2;
					t2_x2 += juiceX;
					t2_y2 += juiceY;
					
					idx = i * 4 * 2;
					m_tcb[idx++] = t2_tx1;
					m_tcb[idx++] = t2_ty1;
					m_tcb[idx++] = t2_tx2;
					m_tcb[idx++] = t2_ty1;
					m_tcb[idx++] = t2_tx2;
					m_tcb[idx++] = t2_ty2;
					m_tcb[idx++] = t2_tx1;
					m_tcb[idx++] = t2_ty2;
					t2_tx1 = t2_tx2;
					t2_tx2 += 1f;
				}
			}
			
			// Full health uses alpha 0x80, and any lower health uses 0x40.
			int color = 0;
			if(m_Health == 2) {
				color = m_ColorFull.toRGBA();
			}
			else {
				color = m_ColorHalf.toRGBA();
			}
			for(int i = 0; i < m_cb.length; ++i) {
				m_cb[i] = color;
			}
			
			// Paints the post-to-post line with one argument pair while active and with another
			// once the field is off.
			WorldGrid grid = m_World.getWorldGrid();
			if(m_bActive) {
				grid.paintCells(elms1[12], elms1[13], elms2[12], elms2[13], 0x02, 0xFF);
			}
			else {
				grid.paintCells(elms1[12], elms1[13], elms2[12], elms2[13], 0x00, 0x01);
			}
			
			m_bDirty = false;
		}
	}
	
	/**
	 * Field order must match onLoadGame, and both building slots must be filled; the texture
	 * offset and the geometry are not saved.
	 */
	void onSaveGame(BinaryWriter memFile) throws IOException {
		memFile.writeString(m_Name);
		memFile.writeMatrix4x3f(m_Posts[0]);
		memFile.writeMatrix4x3f(m_Posts[1]);
		memFile.writeInt(m_Buildings[0].getID());
		memFile.writeInt(m_Buildings[1].getID());
		memFile.writeBoolean(m_bActive);
		memFile.writeInt(m_Health);
	}
	
	void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		World world = theGame.getWorld();
		
		m_Name = memFile.readString();
		m_Posts[0] = memFile.readMatrix4x3f();
		m_Posts[1] = memFile.readMatrix4x3f();
		m_Buildings[0] = world.getEntity(memFile.readInt());
		m_Buildings[1] = world.getEntity(memFile.readInt());
		m_bActive = memFile.readBoolean();
		m_Health = memFile.readInt();
		
		// Dropping the buffers makes the next clean() rebuild the geometry from the loaded posts
		// and repaint the grid.
		m_bDirty = true;
		m_vb = null;
		m_cb = null;
		m_tcb = null;
	}
	
	void onRender(TanksSceneJob rJob) {
		clean();
		
		if(m_bActive) {
			// Shifts every u by the offset: at 0.25, quad 0 spans 0.25 to 1.25 and quad 1 spans
			// 1.25 to 2.25.
			float tx = m_fTexOffset;
			float ty = 0;
			float tw = m_fTexOffset + 1;
			float th = 1;
			int idx;
			for(int i = 0; i < m_NumQuads; ++i) {
				idx = i * 4 * 2;
				m_tcb[idx++] = tx;
				m_tcb[idx++] = ty;
				m_tcb[idx++] = tw;
				m_tcb[idx++] = ty;
				m_tcb[idx++] = tw;
				m_tcb[idx++] = th;
				m_tcb[idx++] = tx;
				m_tcb[idx++] = th;
				tx = tw;
				tw += 1f; 
			}
			
			// Damaged fields scroll at half speed; once past 1 the offset wraps, so 0.995 + 0.01
			// becomes 0.005.
			float rotSpeed = (m_Health == 2 ? TEXTURE_ROTATION_SPEED : TEXTURE_ROTATION_SPEED / 2f);
			m_fTexOffset += rotSpeed;
			if(m_fTexOffset > 1f) {
				m_fTexOffset -= 1f;
			}
			rJob.pushSprites3D(m_Texture, m_NumQuads, m_vb, m_cb, m_tcb);
		}
	}
	
	/**
	 * Matches by identity against the two linked buildings; the break limits each call to one
	 * health loss, and the second loss switches the field off.
	 */
	void onBuildingExplode(Entity building) {
		for(int i = 0; i < m_Buildings.length; ++i) {
			if(m_Buildings[i] == building) {
				--m_Health;
				if(m_Health <= 0) {
					m_bActive = false;
				}
				m_bDirty = true;
				break;
			}
		}
	}
}
