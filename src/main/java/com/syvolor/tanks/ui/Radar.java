/*
 * Draws the radar: a base element for the player at a screen origin, then coloured points for
 * eight groups of world entities. load builds one draw list per world entity list, scaling each
 * point size by the radar scale. onRender then pushes the radar base and each list's entity
 * positions into the scene job every frame. load must run before setOrigin or onRender, and unload
 * drops the lists and origin.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.Vector2i;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;

/**
 * Radar UI class.
 */
public final class Radar
{
	/**
	 * This is the largest entity list capacity a draw list accepts; EntityDrawList checks it.
	 */
	public static final int MAX_CAPACITY = 30;
	/**
	 * This must match the number of slots filled in load.
	 */
	public static final int NUM_DRAW_LISTS = 8;
	
	private static final float	SIZE_BUILDINGS = 6;
	private static final float	SIZE_BULLETS = 1.65f;
	private static final float	SIZE_HELICOPTERS = 2.75f;
	private static final float	SIZE_PICKUPS = 3;
	private static final float	SIZE_PLANES = 2.75f;
	private static final float	SIZE_PLAYER_BULLETS = 1.65f;
	private static final float	SIZE_TANKS = 3;
	private static final float	SIZE_TOWERS = 3;
	
	/**
	 * These are four-component colours whose last component is 0.75 in every group; helicopters
	 * and planes share the same values.
	 */
	public static final float[]	COLOR_BUILDINGS = {1,1,1,0.75f};
	public static final float[]	COLOR_PICKUPS = {1,1,0,0.75f};
	public static final float[]	COLOR_TOWERS = {1,0,1,0.75f};
	public static final float[]	COLOR_TANKS = {0,0,1,0.75f};
	public static final float[]	COLOR_HELICOPTERS = {0,1,1,0.75f};
	public static final float[]	COLOR_PLANES = {0,1,1,0.75f};
	public static final float[]	COLOR_BULLETS = {1,0,0,0.75f};
	public static final float[]	COLOR_PLAYER_BULLETS = {1,0.75f,0,0.75f};
	
	private EntityDrawList[]	m_PointLists;
	private Vector2i			m_vOrigin;
	private TankRecon			m_Game;
	private float				m_fScale;
	
	/**
	 * This pairs one world entity list with its point size, colour and a reusable vertex array.
	 */
	private class EntityDrawList
	{
		EntityList entities;
		float fSize;
		float[] vColor;
		float[] vb;
		int fill;
		
		EntityDrawList(EntityList entities, float fSize, float[] vColor)
		{
			this.entities = entities;
			// The size is scaled once here, so the radar scale is fixed when load runs.
			this.fSize = m_fScale * fSize;
			this.vColor = vColor;
			// The array holds three floats per capacity slot, so a full list fits without
			// resizing.
			this.vb = new float[entities.capacity() * 3];
			this.fill = 0;
			
			if (MAX_CAPACITY < entities.capacity())
			{
				throw new RuntimeException("Radar MAX_CAPACITY: to small!", null);
			}
		}
		
		void render(TanksSceneJob rJob)
		{
			// The array is refilled from the start every frame rather than reallocated.
			fill = 0;
			
			final int numEntities = entities.size();
			for (int index = 0; index < numEntities; ++index)
			{
				final Entity entity = entities.get(index);
				// Null entries are skipped, so fewer points than entities.size() can be pushed.
				if (entity != null)
				{
					final float[] localArray = entity.LocalArray;
					vb[fill++] = localArray[12];
					vb[fill++] = localArray[13];
					// The third coordinate is always 0.
					vb[fill++] = 0;
				}
			}
			
			if (fill > 0)
			{
				// Three floats per point, so 4 entities fill 12 floats and push 4 points; empty
				// groups push nothing.
				rJob.pushRadarList(fSize, vColor, vb, fill / 3);
			}
		}
	}
	
	public Radar(TankRecon game, float fScale)
	{
		m_Game = game;
		m_fScale = fScale;
	}
	
	public void load()
	{
		World world = m_Game.getWorld();
		
		m_vOrigin = new Vector2i();

		// The lists are pushed in this order each frame, buildings first and player bullets last.
		m_PointLists = new EntityDrawList[NUM_DRAW_LISTS];
		m_PointLists[0] = new EntityDrawList(world.getBuildings(), SIZE_BUILDINGS, COLOR_BUILDINGS);
		m_PointLists[1] = new EntityDrawList(world.getPickups(), SIZE_PICKUPS, COLOR_PICKUPS);
		m_PointLists[2] = new EntityDrawList(world.getEnemyTowers(), SIZE_TOWERS, COLOR_TOWERS);
		m_PointLists[3] = new EntityDrawList(world.getEnemyTanks(), SIZE_TANKS, COLOR_TANKS);
		m_PointLists[4] = new EntityDrawList(world.getEnemyPlanes(), SIZE_PLANES, COLOR_PLANES);
		m_PointLists[5] = new EntityDrawList(world.getEnemyHelicopters(), SIZE_HELICOPTERS, COLOR_HELICOPTERS);
		m_PointLists[6] = new EntityDrawList(world.getEnemyBullets(), SIZE_BULLETS, COLOR_BULLETS);
		m_PointLists[7] = new EntityDrawList(world.getPlayerBullets(), SIZE_PLAYER_BULLETS, COLOR_PLAYER_BULLETS);
	}
	
	public void unload()
	{
		m_vOrigin = null;
		m_PointLists = null;
	}
	
	public void setOrigin(int x, int y)
	{
		// The existing vector is changed in place, so the object pushRadar receives stays the
		// same.
		m_vOrigin.x = x;
		m_vOrigin.y = y;
	}
	
	public void onRender(TanksSceneJob rJob)
	{
		// The radar base and player go in before any entity points.
		rJob.pushRadar(m_vOrigin, m_Game.getWorld().getPlayer());
		
		int index;
		for (index = 0; index < m_PointLists.length; ++index)
		{
			m_PointLists[index].render(rJob);
		}
	}
}
