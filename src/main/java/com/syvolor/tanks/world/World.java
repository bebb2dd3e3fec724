/*
 * Holds every entity of a running level and moves it through load, tick updates, overlap
 * resolution, rendering and save/restore. Entities are created with sequential ids and kept in
 * fixed-capacity EntityLists, indexed by their rtti code. WorldGrid answers the spatial queries:
 * nearby entities, free cells, line of sight, ray casts and terrain collision. The required order
 * is construct, load, then loadLevel or onLoadGame, then onUpdate and onRender each tick, and
 * finally unload before another load. Queries reuse shared scratch records, vectors and arrays, so
 * a result must be read before the next query overwrites it.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.ParticleEmitter;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.IOException;

public final class World {

	/**
	 * Collision modes stored in m_CollideLUT; resolveCollisions has no branch for 0
	 * (COLLIDE_INVALID), so such pairs are never pushed apart.
	 */
	private static final int CIRCLE_VS_CIRCLE = 1;

	/**
	 * In SPHERE_VS_OBB the entity being resolved is the sphere and the other entity is the box;
	 * OBB_VS_SPHERE swaps those roles.
	 */
	private static final int SPHERE_VS_OBB = 4;
	private static final int OBB_VS_SPHERE = 3;

	private static final int COLLIDE_INVALID = 0;

	private static final int SPHERE_VS_SPHERE = 2;

	public static final int EFFECT_PRIORITY_ENGINE = 1000;
	
	public static final int EFFECT_PRIORITY_MINIGUNNER = 15;
	public static final int EFFECT_PRIORITY_EXPLODE = 20;
	public static final int EFFECT_PRIORITY_BULLET = 10;
	public static final int EFFECT_PRIORITY_PLAYER_BULLET = 30;
	
	public static final int EFFECT_PRIORITY_PICKUP = 30;

	public static final float FOG_START = 350.0f;
	public static final float FOG_END = 800.0f;

	/**
	 * Equals the list capacities below (30+20+40+12+7+10+4+4+20+20+4+8 = 179) plus one for the
	 * player.
	 */
	public static final int MAX_ENTITIES = 180;
	public static final int MAX_BUILDINGS = 20;
	public static final int MAX_OBSTACLES = 40;
	public static final int MAX_SPAWNERS = 12;
	public static final int MAX_PICKUPS = 7;
	public static final int MAX_ENEMY_TANKS = 10;
	public static final int MAX_ENEMY_PLANES = 4;
	public static final int MAX_ENEMY_HELICOPTER = 4;	
	public static final int MAX_ENEMY_TOWERS = 20;
	public static final int MAX_ENEMY_BULLETS = 20;
	public static final int MAX_PLAYER_BULLETS = 30;
	public static final int MAX_EXPLOSIONS = 4;
	public static final int MAX_PARTICLE_EMITTERS = 8;

	/**
	 * Must stay a power of two, because getRandomUnitVector picks an index with a bit mask (127
	 * here) rather than a modulo.
	 */
	private static final int RAND_NUM_UNITVECS = 128;
	private static final int RAND_NUM_UNITVECS_MASK = RAND_NUM_UNITVECS - 1;

	public static final float[] PREVIEW_SUN_DIR = new float[] {
		0.8f, 1.0f, 1.0f, 0.0f
	};

	public static final float[] PREVIEW_CLEAR_COLOR = new float[] {
		0.65f, 0.65f, 0.5f, 1.0f
	};

	public static final float[] PREVIEW_SCENE_AMBIENT = new float[] {
		0.4f, 0.4f, 0.4f, 1.0f
	};

	private float m_fWorldBrightness;

	private Level m_Level;
	private Player m_Player;
	private EntityList m_Buildings;
	private EntityList m_Obstacles;
	private EntityList m_Spawners;
	private EntityList m_Pickups;
	private EntityList m_EnemyTanks;
	private EntityList m_EnemyPlanes;
	private EntityList m_EnemyHelicopters;
	private EntityList m_EnemyTowers;
	private EntityList m_PlayerBullets;
	private EntityList m_EnemyBullets;
	private EntityList m_Exploding;
	private EntityList m_Particles;

	/**
	 * Index equals the rtti code, so spawnEntity, despawnEntity and getEntityList use an entity's
	 * rtti directly as the slot.
	 */
	private EntityList[] m_EntityLists;

	/**
	 * Slot i holds the entity created with id i; sized once in load and never grown.
	 */
	private Entity[] m_AllEntities;

	private int m_NextIDEntity;

	/**
	 * Filled once by the constructor; the same Vector3f instances are handed out on every draw, so
	 * a caller that modifies one changes later draws too.
	 */
	private Vector3f[] m_RandUnitVecs = new Vector3f[RAND_NUM_UNITVECS];

	private float[] m_vSkyColor = new float[4];
	private boolean m_bFog = true;
	private float[] m_vFogColor = new float[4];
	private float[] m_vDirSun0 = new float[4];
	private float[] m_vSceneAmbient = new float[4];

	private Texture2D m_TerrainDetailTexture;

	private WorldGrid m_WorldGrid;

	/**
	 * Indexed [rtti of the entity being resolved][rtti of the other]; any cell not set in load
	 * stays 0 and produces no response.
	 */
	private int m_CollideLUT[][] = new int[14][14];

	/**
	 * Reused by every resolveCollisions, placeOnGroundNear and hasLineOfSight call rather than
	 * allocated per query.
	 */
	private WorldCollideRec m_WorldCollideRec = new WorldCollideRec();
	private LineOfSightRec m_LineOfSightRec = new LineOfSightRec();
	
	// Temp arrays for collision questions
	private int[] m_TmpCellList = new int[RAND_NUM_UNITVECS];
	/**
	 * Overwritten by each resolveCollisions call and also handed out by getTempCollideList, so a
	 * caller's contents last only until the next resolve.
	 */
	private Entity[] m_TmpCollideList = new Entity[RAND_NUM_UNITVECS];
	
	// Temp variables/arrays for reducing heap usage
	private Vector3f m_vTmp0 = new Vector3f();
	private Vector3f m_vTmp1 = new Vector3f();
	private Vector3f m_vTmp2 = new Vector3f();
	private float[] m_fTmpArray = new float[16];
	
	private TankRecon m_Game;
	private RandomMT m_Rand;
	private Logger m_Logger;

	/**
	 * m_Rand must be assigned before makeRandomStreams, which draws the unit-vector table from it.
	 */
	public World(TankRecon theGame) {
		m_Game = theGame;
		m_Rand = theGame.getRand();
		m_Logger = m_Game.getApp().getLogger();
		makeRandomStreams();
	}
	
	/**
	 * Must run before any createEntity call, since it allocates m_AllEntities and resets the id
	 * counter.
	 */
	public void load() {
		m_Logger.info("World.load");
		
		// Only rows 1, 3, 4 and 5 (player, enemy tanks, planes, helicopters) are filled, so only
		// those entity types get pushed when they are the one being resolved.
		m_CollideLUT[1][1] = COLLIDE_INVALID;
		m_CollideLUT[1][3] = SPHERE_VS_OBB;
		m_CollideLUT[1][4] = SPHERE_VS_SPHERE;
		m_CollideLUT[1][5] = SPHERE_VS_SPHERE;
		m_CollideLUT[1][6] = SPHERE_VS_OBB;
		m_CollideLUT[1][7] = SPHERE_VS_OBB;
		m_CollideLUT[1][8] = SPHERE_VS_OBB;

		m_CollideLUT[3][1] = OBB_VS_SPHERE;
		m_CollideLUT[3][3] = CIRCLE_VS_CIRCLE;
		m_CollideLUT[3][4] = SPHERE_VS_SPHERE;
		m_CollideLUT[3][5] = CIRCLE_VS_CIRCLE;
		m_CollideLUT[3][6] = CIRCLE_VS_CIRCLE;
		m_CollideLUT[3][7] = SPHERE_VS_OBB;
		m_CollideLUT[3][8] = CIRCLE_VS_CIRCLE;

		m_CollideLUT[4][1] = SPHERE_VS_SPHERE;
		m_CollideLUT[4][3] = SPHERE_VS_SPHERE;
		m_CollideLUT[4][4] = SPHERE_VS_SPHERE;
		m_CollideLUT[4][5] = SPHERE_VS_SPHERE;
		m_CollideLUT[4][6] = SPHERE_VS_SPHERE;
		m_CollideLUT[4][7] = SPHERE_VS_OBB;
		m_CollideLUT[4][8] = SPHERE_VS_SPHERE;

		m_CollideLUT[5][1] = SPHERE_VS_SPHERE;
		m_CollideLUT[5][3] = SPHERE_VS_SPHERE;
		m_CollideLUT[5][4] = SPHERE_VS_SPHERE;
		m_CollideLUT[5][5] = SPHERE_VS_SPHERE;
		m_CollideLUT[5][6] = SPHERE_VS_SPHERE;
		m_CollideLUT[5][7] = SPHERE_VS_OBB;
		m_CollideLUT[5][8] = SPHERE_VS_SPHERE;

		// Reset first so the player created next always receives id 0.
		m_NextIDEntity = 0;

		m_AllEntities = new Entity[MAX_ENTITIES];

		// The player is held in m_Player; slot 1 of m_EntityLists is an empty list, so list-wide
		// passes never touch it.
		m_Player = (Player)createEntity(1);

		// Player bullets share rtti 9 with enemy bullets but are not placed in m_EntityLists,
		// which is why unload and resetEntities handle them with separate calls.
		m_PlayerBullets = new EntityList(MAX_PLAYER_BULLETS, 9, this);
		m_Buildings = new EntityList(MAX_BUILDINGS, 7, this);
		m_Obstacles = new EntityList(MAX_OBSTACLES, 8, this);
		m_Spawners = new EntityList(MAX_SPAWNERS, 13, this);
		m_Pickups = new EntityList(MAX_PICKUPS, 12, this);
		m_EnemyTanks = new EntityList(MAX_ENEMY_TANKS, 3, this);
		m_EnemyPlanes = new EntityList(MAX_ENEMY_PLANES, 4, this);
		m_EnemyHelicopters = new EntityList(MAX_ENEMY_HELICOPTER, 5, this);
		m_EnemyTowers = new EntityList(MAX_ENEMY_TOWERS, 6, this);
		m_EnemyBullets = new EntityList(MAX_ENEMY_BULLETS, 9, this);
		m_Exploding = new EntityList(MAX_EXPLOSIONS, 10, this);
		m_Particles = new EntityList(MAX_PARTICLE_EMITTERS, 11, this);

		m_EntityLists = new EntityList[14];

		// Invalid entities
		m_EntityLists[0] = new EntityList(0, 0, this);
		m_EntityLists[1] = new EntityList(0, 0, this);
		m_EntityLists[2] = new EntityList(0, 0, this);
		
		// Valid collidable entities
		m_EntityLists[3] = m_EnemyTanks;
		m_EntityLists[4] = m_EnemyPlanes;
		m_EntityLists[5] = m_EnemyHelicopters;
		m_EntityLists[6] = m_EnemyTowers;
		m_EntityLists[7] = m_Buildings;
		m_EntityLists[8] = m_Obstacles;

		// Valid non-collidable entities
		m_EntityLists[9] = m_EnemyBullets;
		m_EntityLists[10] = m_Exploding;
		m_EntityLists[11] = m_Particles;
		m_EntityLists[12] = m_Pickups;
		m_EntityLists[13] = m_Spawners;

		// Stays null until loadLevel or onLoadGame installs one; onUpdate, onRender and onSaveGame
		// dereference it.
		m_Level = null;

		m_vSkyColor[0] = 1.0f;
		m_vSkyColor[1] = 1.0f;
		m_vSkyColor[2] = 1.0f;
		m_vSkyColor[3] = 1.0f;

		m_vFogColor[0] = 1.0f;
		m_vFogColor[1] = 1.0f;
		m_vFogColor[2] = 1.0f;
		m_vFogColor[3] = 1.0f;

		m_vDirSun0[0] = 0.0f;
		m_vDirSun0[1] = 0.0f;
		m_vDirSun0[2] = 1.0f;
		m_vDirSun0[3] = 0.0f;

		m_vSceneAmbient[0] = 0.4f;
		m_vSceneAmbient[1] = 0.4f;
		m_vSceneAmbient[2] = 0.4f;
		m_vSceneAmbient[3] = 1.0f;

		m_WorldGrid = new WorldGrid(this);
	}

	/**
	 * Frees every list and drops the entity table and grid; load must run again before the world
	 * is used.
	 */
	public void unload() throws InterruptedException {
		m_Logger.info("World.unload");
		
		for(int r=0; r<m_EntityLists.length; r++) {
			EntityList entityList = m_EntityLists[r];
			entityList.free();
		}
		m_PlayerBullets.free();

		m_PlayerBullets = null;

		m_NextIDEntity = 0;
		m_AllEntities = null;

		if(m_Level != null) {
			m_Level.unload();
			m_Level = null;
		}

		m_WorldGrid = null;
	}

	/**
	 * Writes the level name, then the level state, then the player, then each m_EntityLists entry
	 * in index order; onLoadGame reads in exactly this order.
	 */
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		m_Logger.debug("World.onSaveGame:");
		memFile.writeString(m_Level.getName());
		m_Level.onSaveGame(memFile);
		m_Player.onSaveGame(memFile);
		
		int numLists = m_EntityLists.length;
		for(int r=0; r<numLists; r++) {
			EntityList entityList = m_EntityLists[r];
			entityList.saveGame(memFile);
		}
	}


	public void onLoadGame(TankRecon theGame, BinaryReader memFile, ProgressListener listener) throws InterruptedException, IOException {
		m_Logger.debug("World.onLoadGame:");
		
		// Recreates the level from the saved name so its layout exists before the saved state is
		// applied to it.
		Level level = Level.createLevel(m_Game, memFile.readString(), 0);

		// Unloads any current level before loading the new one.
		loadLevel(level, listener);

		level.onLoadGame(theGame, memFile);
		
		m_Player.onLoadGame(theGame, memFile);

		int numLists = m_EntityLists.length;
		for(int r=0; r<numLists; r++) {
			EntityList entityList = m_EntityLists[r];
			entityList.loadGame(theGame, memFile);
		}
		// Entity positions have just been restored, so the grid rebuilds its occupancy from them
		// rather than keeping stale cells.
		m_WorldGrid.reloadOccupants();
	}


	/**
	 * Each component is drawn from [-0.5, 0.5) and the vector is divided by its length, so it
	 * points uniformly within a cube; a zero-length draw is kept as the zero vector instead of
	 * dividing by zero.
	 */
	private void makeRandomStreams() {
		
		for(int r=0; r<RAND_NUM_UNITVECS; r++) {
			float x = m_Rand.nextFloat() - 0.5f;
			float y = m_Rand.nextFloat() - 0.5f;
			float z = m_Rand.nextFloat() - 0.5f;
			float fMag = FastMath.sqrtf(x*x+y*y+z*z);

			Vector3f v = new Vector3f(x, y, z);
			if(fMag>0.0f)
				Vector3f.scale(v, 1.0f/fMag, v);

			m_RandUnitVecs[r] = v;
		}
	}

	public final TankRecon getGame() {
		return m_Game;
	}

	public final RandomMT getRand() {
		return m_Rand;
	}

	/**
	 * The mask also clears the sign bit, so a negative nextInt still yields an index in 0..127.
	 */
	public final Vector3f getRandomUnitVector() {
		return m_RandUnitVecs[m_Rand.nextInt() & RAND_NUM_UNITVECS_MASK];
	}

	public final Level getLevel() {
		return m_Level;
	}

	/**
	 * A null level is accepted; it just unloads the current one.
	 */
	public final void loadLevel(Level level, ProgressListener listener) throws InterruptedException {
		if(m_Level != null)
			m_Level.unload();

		m_Level = level;

		if(m_Level != null)
			m_Level.load(listener);
	}

	/**
	 * Ids come from a counter that only rises until load or unload resets it. An rtti code with no
	 * case (2, or anything above 13) stores null but still consumes an id. A creation past
	 * MAX_ENTITIES overflows m_AllEntities and throws.
	 */
	public final Entity createEntity(int rttiType) {

		int id = m_NextIDEntity;
		++m_NextIDEntity;

		Entity entity = null;

		switch(rttiType) {
		case 0:
			entity = new Entity(this, id);
			break;
		case 7:
			entity = new Building(this, id);
			break;
		case 8:
			entity = new Obstacle(this, id);
			break;
		case 13:
			entity = new Spawner(this, id);
			break;
		case 3:
			entity = new EnemyTank(this, id);
			break;
		case 1:
			entity = new Player(this, id);
			break;
		case 4:
			entity = new EnemyPlane(this, id);
			break;
		case 5:
			entity = new EnemyHelicopter(this, id);
			break;
		case 6:
			entity = new EnemyTower(this, id);
			break;
		case 9:
			entity = new Bullet(this, id);
			break;			
		case 10:
			entity = new Exploding(this, id);
			break;			
		case 11:
			entity = new ParticleEmitter(this, id);
			break;
		case 12:
			entity = new Pickup(this, id);
			break;
		}

		m_AllEntities[id] = entity;
		return entity;
	}

	public final int getNumEntities() {
		return m_NextIDEntity;
	}

	/**
	 * -1 is the "no entity" id and maps to null; any other id indexes the table unchecked.
	 */
	public final Entity getEntity(int id) {
		return id == -1 ? null : m_AllEntities[id];
	}

	/**
	 * Despawns everything in every list, but keeps the entity objects and ids.
	 */
	public final void resetEntities() {
		for(int r=0; r<m_EntityLists.length; r++) {
			m_EntityLists[r].despawn();
		}
		m_PlayerBullets.despawn();
	}

	public final EntityList getEntityList(int rtti) {
		return m_EntityLists[rtti];
	}

	/**
	 * Out-of-range rtti codes return null instead of throwing; codes 0–2 reach the zero-capacity
	 * placeholder lists.
	 */
	public final Entity spawnEntity(int rtti, int type) {
		return rtti >= 0 && rtti < m_EntityLists.length ? m_EntityLists[rtti].spawn(type) : null;
	}

	/**
	 * Routes to the list whose index equals the entity's rtti; null is ignored.
	 */
	public final void despawnEntity(Entity entity) {
		
		if(entity != null) {
			int rtti = entity.getRTTI();
			m_EntityLists[rtti].despawn(entity);
		}
	}

	public final Player getPlayer() {
		return m_Player;
	}

	public final EntityList getBuildings() {
		return m_Buildings;
	}

	public final EntityList getObstacles() {
		return m_Obstacles;
	}

	public final EntityList getSpawners() {
		return m_Spawners;
	}

	public final EntityList getPickups() {
		return m_Pickups;
	}

	public final EntityList getEnemyTanks() {
		return m_EnemyTanks;
	}

	public final EntityList getEnemyPlanes() {
		return m_EnemyPlanes;
	}

	public final EntityList getEnemyHelicopters() {
		return m_EnemyHelicopters;
	}
	
	public final EntityList getEnemyTowers() {
		return m_EnemyTowers;
	}

	public final EntityList getEnemyBullets() {
		return m_EnemyBullets;
	}

	public final EntityList getPlayerBullets() {
		return m_PlayerBullets;
	}

	public final EntityList getExploding() {
		return m_Exploding;
	}

	public final EntityList getParticles() {
		return m_Particles;
	}

	public final void setWorldGrid(WorldGrid grid) {
		m_WorldGrid = grid;
	}

	public final WorldGrid getWorldGrid() {
		return m_WorldGrid;
	}

	public final Entity[] getTempCollideList() {
		return m_TmpCollideList;
	}
	
	public void setSkyColor(float r, float g, float b, float a) {

		m_vSkyColor[0] = r;
		m_vSkyColor[1] = g;
		m_vSkyColor[2] = b;
		m_vSkyColor[3] = a;
	}

	public void enableFog(boolean bEnable) {
		m_bFog = bEnable;
	}

	public void setFogColor(float r, float g, float b, float a) {
		m_vFogColor[0] = r;
		m_vFogColor[1] = g;
		m_vFogColor[2] = b;
		m_vFogColor[3] = a;
	}

	public void setSceneSunDir(float x, float y, float z) {
		m_vDirSun0[0] = x;
		m_vDirSun0[1] = y;
		m_vDirSun0[2] = z;
		m_vDirSun0[3] = 0.0f;
		MathUtils.Normalize3f(m_vDirSun0);
	}

	public void setSceneAmbient(float r, float g, float b, float a) {
		m_vSceneAmbient[0] = r;
		m_vSceneAmbient[1] = g;
		m_vSceneAmbient[2] = b;
		m_vSceneAmbient[3] = a;
	}

	public void setWorldBrightness(float fValue) {
		m_fWorldBrightness = fValue;
	}

	public void setTerrainDetailTexture(String name) {
		m_TerrainDetailTexture = (Texture2D)m_Game.getTexture(name);
	}

	/**
	 * Copies the flag's transform into the entity and registers it in the grid; the level must
	 * define the named flag.
	 */
	public final void placeAtWorldFlag(Entity e, String flagName) {
		
		WorldFlag flag = m_Level.findWorldFlag(flagName);
		e.setLocal(flag.getTransform());

		m_WorldGrid.insert(e);
	}


	/**
	 * Keeps the given transform but overrides height with the geometry's z extent plus fOffsetZ,
	 * then pushes the entity out of anything it overlaps.
	 */
	public final void placeOnGround(Entity e, Matrix4f m, float fOffsetZ) {
		
		e.setLocal(m);
		e.getLocal().e[14] = e.getGeom().getExtents()[2]+fOffsetZ;
		resolveCollisions(e);
	}

	/**
	 * Each axis gets an offset between fMinRange and fMaxRange with a random sign, so the target
	 * lands in one of four quadrants around (fPosX, fPosY), never closer than fMinRange on either
	 * axis. A line of sight from the origin to that target decides whether the target is
	 * reachable.
	 */
	public final void placeOnGroundNear(Entity e, float fPosX, float fPosY, float fOffsetZ, float fMinRange, float fMaxRange) {
		
		float fOffsetX = m_Rand.nextFloat(fMinRange, fMaxRange);
		float fOffsetY = m_Rand.nextFloat(fMinRange, fMaxRange);

		if(m_Rand.nextBool())
			fOffsetX *= -1.0f;

		if(m_Rand.nextBool())
			fOffsetY *= -1.0f;

		// Shares the single record with hasLineOfSight.
		LineOfSightRec losRec = m_LineOfSightRec;
		losRec.fX1 = fPosX;
		losRec.fY1 = fPosY;
		losRec.fX2 = fPosX + fOffsetX;
		losRec.fY2 = fPosY + fOffsetY;
		losRec.collideMask = e.getCollideMask();
		losRec.bCollide = false;
		m_WorldGrid.isLineOfSightBlocked(losRec);

		float fX1;
		float fY1;

		// Finally check to see if anything is in the way
		if(losRec.bCollide)
		{
			// Stops one radius short of the hit along the origin-to-target direction. For example,
			// fDistance 15 and radius 3 place the entity 12 units from the origin. A hit closer
			// than the radius gives a negative distance and places it behind the origin.
			float fDist = losRec.fDistance - e.getGeom().m_fRadius;
			float fDiffX = losRec.fX2 - losRec.fX1;
			float fDiffY = losRec.fY2 - losRec.fY1;

			fX1 = losRec.fX1;
			fY1 = losRec.fY1;

			float fMag = FastMath.sqrtf((fDiffX*fDiffX) + (fDiffY*fDiffY));
			if(fMag > 0.0f)
			{
				fX1 += (fDiffX / fMag) * fDist;
				fY1 += (fDiffY / fMag) * fDist;
			}
		}
		else
		{
			fX1 = losRec.fX2;
			fY1 = losRec.fY2;
		}
		
		// loadIdentity discards any earlier rotation, so the entity keeps only the new
		// translation.
		Matrix4f mEntity = e.getLocal();
		mEntity.loadIdentity();
		mEntity.e[12] = fX1;
		mEntity.e[13] = fY1;
		mEntity.e[14] = e.getGeom().getExtents()[2]+fOffsetZ;
		e.onMoved();

		// Check to see if entity is knee deep in anything
		resolveCollisions(e);
	}

	/**
	 * Picks a random grid cell within fRadius that passes the entity's collide mask, with a random
	 * heading and a random point inside that cell. It returns false and leaves the entity
	 * untouched when no cell qualifies. Unlike the other placement methods, it does not call
	 * resolveCollisions.
	 */
	public final boolean placeOnGroundNear(Entity e, float fPosX, float fPosY, float fRadius, float fOffsetZ) {
		int[] idxCells = m_TmpCellList;
		int numCells = m_WorldGrid.gatherCells(fPosX, fPosY, fRadius, idxCells, e.getCollideMask());
		boolean spawned;

		if(numCells>0) {
			int idxCell = idxCells[m_Rand.nextInt(0, numCells)];
			float[] mLocal = e.getLocal().e;
			e.setHeading(m_Rand.nextFloat(0.0f, 359.0f));
			WorldGrid.RandomPointInCell(m_Rand, idxCell, mLocal, 12, e.getGeom().m_fRadius);
			mLocal[14] = e.getGeom().getExtents()[2]+fOffsetZ;
			e.onMoved();
			spawned = true;
		}
		else
			spawned = false;

		return spawned;
	}

	/**
	 * Like the radius version, but it tries to land farther than fMinDistance from (fPosX, fPosY).
	 */
	public final boolean placeOnGroundRanged(Entity e, float fPosX, float fPosY, float fMinDistance, float fMaxDistance, float fOffsetZ) {
		int[] idxCells = m_TmpCellList;
		int numCells = m_WorldGrid.gatherCells(fPosX, fPosY, fMaxDistance, idxCells, e.getCollideMask());
		boolean spawned;

		if(numCells > 0) {
			
			float[] mLocal = e.getLocal().e;
			
			// Up to three tries to find a point beyond the minimum distance
			for(int r=0; r<3; r++) {
				int idxCell = idxCells[m_Rand.nextInt(0, numCells)];
				e.setHeading(m_Rand.nextFloat(0.0f, 359.0f));
				WorldGrid.RandomPointInCell(m_Rand, idxCell, m_fTmpArray, 0, e.getGeom().m_fRadius);
				float fDiffX = fPosX - m_fTmpArray[0];
				float fDiffY = fPosY - m_fTmpArray[1];
				float fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY;
				// Squared distances avoid a sqrt; with fMinDistance 50, a sample must be more than
				// 2500 squared units away.
				if(fSqrDist > fMinDistance*fMinDistance) {
					break;
				}
			}
			
			// If none of the three samples passed the test, the last one is used anyway and the
			// method still reports success.
			mLocal[12] = m_fTmpArray[0];
			mLocal[13] = m_fTmpArray[1];
			mLocal[14] = e.getGeom().getExtents()[2]+fOffsetZ;
			e.onMoved();
			spawned = true;
		}
		else
			spawned = false;

		return spawned;
	}

	public final void rayCast(RayCastRec rec) {
		
		m_WorldGrid.rayCast(rec);
	}

	/**
	 * Starts from a cleared record so a hit left over from an earlier query cannot leak into this
	 * answer.
	 */
	public final boolean hasLineOfSight(float fX0, float fY0, float fX1, float fY1, int collideMask) {
		
		LineOfSightRec losRec = m_LineOfSightRec;
		losRec.fX1 = fX0;
		losRec.fY1 = fY0;
		losRec.fX2 = fX1;
		losRec.fY2 = fY1;
		losRec.collideMask = collideMask;
		losRec.bCollide = false;
		// isLineOfSightBlocked reports a hit, so its result is negated.
		return !m_WorldGrid.isLineOfSightBlocked(losRec);
	}

	public final int gatherEntities(float fPosX, float fPosY, float fRadius, Entity[] list) {
		
		return m_WorldGrid.gatherEntities(fPosX, fPosY, fRadius, list);
	}

	/**
	 * One record is passed through the tank, plane, helicopter and tower lists in that order;
	 * other entity types are never considered as targets.
	 */
	public final void findClosestTargetInView(ClosestRec rec) {
		
		m_EnemyTanks.closestTargetInView(rec);
		m_EnemyPlanes.closestTargetInView(rec);
		m_EnemyHelicopters.closestTargetInView(rec);
		m_EnemyTowers.closestTargetInView(rec);
	}

	/**
	 * Pushes apart this entity and each nearby entity whose rtti pair has a mode in m_CollideLUT,
	 * then lets the grid collide it with the static world. Only the two translation elements [12]
	 * and [13] are adjusted, plus [14] when the responder may leave the ground.
	 */
	public final void resolveCollisions(Entity me) {
		
		final int myRTTI = me.getRTTI();
		final float[] mMe = me.LocalArray;
		final Geom geomMe = me.getGeom();
		final float fMyRadius = geomMe.m_fRadius;
		final float fMyRadius2d = geomMe.getRadius2d();

		// Candidates come from the grid using this entity's 3D radius as the search radius around
		// its x/y position.
		int numEntities = m_WorldGrid.gatherEntities(mMe[12], mMe[13], fMyRadius, m_TmpCollideList);

		for(int r=0; r<numEntities; r++) {
			Entity entity = m_TmpCollideList[r];
			if(entity != me) {
				final float[] mEntity = entity.getLocal().e;
				int collide = m_CollideLUT[myRTTI][entity.getRTTI()];

				if(collide == CIRCLE_VS_CIRCLE) {
					float fDiffX = mMe[12] - mEntity[12];
					float fDiffY = mMe[13] - mEntity[13];
					float fSqrDist2d = fDiffX*fDiffX+fDiffY*fDiffY;
					float fSumRadii = fMyRadius2d + entity.getGeom().getRadius2d();
					// Squares are compared so the sqrt is paid only when the two entities really
					// overlap.
					if(fSqrDist2d<fSumRadii*fSumRadii) {
						float[] mResponder = mMe;
						// The lighter entity moves; on equal weight this entity moves. When the
						// other one moves, the difference vector is flipped so it still points
						// away from the stationary one.
						if(me.getWeight() > entity.getWeight()) {
							mResponder = mEntity;
							fDiffX *= -1.0f;
							fDiffY *= -1.0f;
						}
						float fDist2d = FastMath.sqrtf(fDiffX*fDiffX + fDiffY*fDiffY);
						if(fDist2d > 0.0f) {
							// Moves the responder by exactly the overlap. For example, radii 2 and
							// 3 with centres 4 apart overlap by 1, so the push factor is 1/4
							// applied to a length-4 vector, leaving them 5 apart.
							float fDistPush = (entity.getGeom().getRadius2d() + fMyRadius2d - fDist2d) / fDist2d;
							mResponder[12] += fDiffX * fDistPush;
							mResponder[13] += fDiffY * fDistPush;
						}
						else {
							// Coincident centres give no direction, so the responder is pushed
							// backward along its second basis column (e[4], e[5]) by the full sum
							// of radii.
							float fDistPush = fMyRadius2d + entity.getGeom().getRadius2d();
							mResponder[12] += -mResponder[4]*fDistPush;
							mResponder[13] += -mResponder[5]*fDistPush;
						}
						// Called on this entity even when the other entity was the one moved.
						me.onMoved();
						me.onCollision(entity);
					}
				}
				else if(collide == SPHERE_VS_SPHERE) {

					float fDiffX = mMe[12] - mEntity[12];
					float fDiffY = mMe[13] - mEntity[13];
					float fDiffZ = mMe[14] - mEntity[14];

					float fSqrDist = fDiffX*fDiffX+fDiffY*fDiffY+fDiffZ*fDiffZ;
					float fSumRadii = fMyRadius + entity.getGeom().m_fRadius;
					if(fSqrDist < fSumRadii*fSumRadii) {

						Entity responder = me;
						float[] mResponder = mMe;
						if(me.getWeight() > entity.getWeight()) {
							responder = entity;
							mResponder = mEntity;
							fDiffX *= -1.0f;
							fDiffY *= -1.0f;
							fDiffZ *= -1.0f;
						}

						float fDist = FastMath.sqrtf(fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ);
						if(fDist > 0.0f) {
							float fDistPush = (entity.getGeom().m_fRadius + fMyRadius - fDist) / fDist;
							mResponder[12] += fDiffX * fDistPush;
							mResponder[13] += fDiffY * fDistPush;
							// Entities flagged to stay on the ground are separated only
							// horizontally.
							if(!responder.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND)) {
								mResponder[14] += fDiffZ * fDistPush;
							}
						}
						else {
							// Coincident centres fall back to a horizontal push only, whatever the
							// flag says.
							float fDistPush = fMyRadius + entity.getGeom().m_fRadius;
							mResponder[12] += -mResponder[4]*fDistPush;
							mResponder[13] += -mResponder[5]*fDistPush;
						}

						me.onMoved();
						me.onCollision(entity);
					}
				}
				else if(collide == SPHERE_VS_OBB || collide == OBB_VS_SPHERE) {
					// Basic sphere vs OBB test
					float fDiffX = mMe[12] - mEntity[12];
					float fDiffY = mMe[13] - mEntity[13];
					float fDiffZ = mMe[14] - mEntity[14];
					float fSqrDist = fDiffX*fDiffX+fDiffY*fDiffY+fDiffZ*fDiffZ;
					float fSumRadii = fMyRadius + entity.getGeom().m_fRadius;
					// The bounding-sphere pre-test counts exact touching as a possible hit, unlike
					// the strict tests above.
					if(!(fSqrDist > fSumRadii*fSumRadii)) {

						Entity eSphere = me;
						Entity eOBB = entity;
						if(collide == OBB_VS_SPHERE) {
							eSphere = entity;
							eOBB = me;
						}

						// Transform sphere center into space of OBB
						Vector3f vInvPos = m_vTmp0;
						Vector3f vPosClosest = m_vTmp1;
						eSphere.getLocal().getColumn(3, vInvPos);
						eOBB.getInvLocal().transform(vInvPos);

						// Find closest point on OBB by clamping point to min/max
						Geom geomOBB = eOBB.getGeom();
						final float[] vMin = geomOBB.getMin();
						final float[] vMax = geomOBB.getMax();
						vPosClosest.x = vInvPos.x < vMin[0] ? vMin[0] : vInvPos.x > vMax[0] ? vMax[0] : vInvPos.x;
						vPosClosest.y = vInvPos.y < vMin[1] ? vMin[1] : vInvPos.y > vMax[1] ? vMax[1] : vInvPos.y;
						vPosClosest.z = vInvPos.z < vMin[2] ? vMin[2] : vInvPos.z > vMax[2] ? vMax[2] : vInvPos.z;

						// Check to see if sphere center is still out of range
						fDiffX = vPosClosest.x - vInvPos.x;
						fDiffY = vPosClosest.y - vInvPos.y;
						fDiffZ = vPosClosest.z - vInvPos.z;
						float fSqrDistClosest = fDiffX*fDiffX+fDiffY*fDiffY+fDiffZ*fDiffZ;
						// The squared distance is compared against the sphere's own squared
						// radius. A centre inside the box clamps to itself, giving distance 0,
						// which always counts as a hit and leads to the zero-distance fallback
						// below.
						if(fSqrDistClosest < eSphere.getGeom().getSqrRadius()) {

							// Transform contact point back to world space
							Vector3f vPosContact = m_vTmp2;
							eOBB.getLocal().transform(vPosClosest, vPosContact);

							// Find displacement vector and push vector
							Entity responder = me;
							float[] mResponder = mMe;
							boolean bFlipCollision = false;
							float fDistPush;
							// Same weight rule as above; when the heavier entity is this one, the
							// push sign is flipped so the other entity moves away instead.
							if(me.getWeight() > entity.getWeight()) {
								responder = entity;
								mResponder = mEntity;
								bFlipCollision = true;
							}
							// Either way the vector runs from the sphere centre toward the box
							// contact when this entity is the box, or from the contact to the
							// sphere when this entity is the sphere. Moving the responder along it
							// (sign adjusted) separates the pair.
							if(collide == OBB_VS_SPHERE) {
								fDistPush = entity.getGeom().m_fRadius;
								fDiffX = vPosContact.x - mEntity[12];
								fDiffY = vPosContact.y - mEntity[13];
								fDiffZ = vPosContact.z - mEntity[14];
							}
							else {
								fDistPush = fMyRadius;
								fDiffX = mMe[12] - vPosContact.x;
								fDiffY = mMe[13] - vPosContact.y;
								fDiffZ = mMe[14] - vPosContact.z;
							}

							float fDist = FastMath.sqrtf(fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ);
							if(fDist > 0.0f) {
								// The move equals the penetration depth. For example, radius 2
								// with the contact 1.5 away gives a factor of (2 - 1.5) / 1.5,
								// which moves the responder 0.5.
								fDistPush = (fDistPush - fDist) / fDist;
								if(bFlipCollision)
									fDistPush *= -1.0f;
								mResponder[12] += fDiffX * fDistPush;
								mResponder[13] += fDiffY * fDistPush;
								if(!responder.isFlagEnabled(Entity.FLAG_ALWAYS_ON_GROUND)) {
									mResponder[14] += fDiffZ * fDistPush;
								}
							}
							else {
								if(bFlipCollision)
									fDistPush *= -1.0f;
								mResponder[12] += -mResponder[4] * fDistPush;
								mResponder[13] += -mResponder[5] * fDistPush;
							}
							me.onMoved();
							me.onCollision(entity);
						}
					}
				}
			}
		}

		// After the entity-to-entity passes, the 2D radius and collide mask are used for the
		// grid's static-world collision.
		WorldCollideRec worldCollideRec = m_WorldCollideRec;
		worldCollideRec.entity = me;
		worldCollideRec.mLocal = mMe;
		worldCollideRec.fRadius2d = fMyRadius2d;
		worldCollideRec.mask = me.getCollideMask();
		worldCollideRec.bCollide = false;
		m_WorldGrid.collideWorld(worldCollideRec);
	}

	/**
	 * Counts only moving enemies; towers are excluded.
	 */
	public final int getNumSpawned() {
		return m_EnemyHelicopters.size() + m_EnemyPlanes.size() + m_EnemyTanks.size();
	}

	/**
	 * Assumes 30 ticks per second and truncates; 1.5 to 3 seconds becomes nextInt(45, 90).
	 */
	public final int randSecondsInTicks(float fMinSeconds, float fMaxSeconds) {
		return m_Rand.nextInt((int)(30.0f * fMinSeconds), (int)(30.0f * fMaxSeconds));
	}

	/**
	 * The level and the player update first, then moving enemies, effects and bullets, then static
	 * entities, spawners and pickups.
	 */
	public final void onUpdate(int tick) {

		m_Level.onUpdate(tick);
		m_Player.onUpdate(tick);
		
		m_EnemyTanks.update(tick);
		m_EnemyPlanes.update(tick);
		m_EnemyHelicopters.update(tick);
		m_EnemyTowers.update(tick);
		m_Particles.update(tick);		
		m_EnemyBullets.update(tick);
		m_PlayerBullets.update(tick);		
		m_Buildings.update(tick);
		m_Obstacles.update(tick);
		m_Spawners.update(tick);
		m_Pickups.update(tick);

		// Check to see if player is grabbing any pickups
		Player player = m_Player;
		// Runs after pickups have updated, so the test uses this tick's positions.
		int numPickups = m_Pickups.size();
		for(int r=0; r<numPickups; r++) {
			Pickup pickup = (Pickup)m_Pickups.get(r);
			if(pickup.collideSphereWithSphere(player)) {
				pickup.onPickup(player);
			}
		}

		// Explosions update after the pickup check, and the camera updates last so it follows the
		// final positions of this tick.
		m_Exploding.update(tick);

		m_Game.getActiveCamera().onUpdate(tick);
	}

	/**
	 * Environment state (fog, sun, ambient, brightness, detail texture) is pushed before any
	 * geometry, so the level and every entity list render under it.
	 */
	public final void onRender(TanksSceneJob rJob) {
		
		boolean bFog = m_bFog;
		boolean bDetailTexture = m_Game.getOptions().isDetailTextureEnabled();

		// Fog runs linearly from FOG_START to FOG_END and is pushed only while enabled.
		if(bFog) {
			rJob.pushFog(m_vFogColor, FOG_START, FOG_END);
		}

		rJob.pushSunDir(m_vDirSun0);
		rJob.pushSceneAmbient(m_vSceneAmbient);
		rJob.pushWorldBrightness(m_fWorldBrightness);

		if(bDetailTexture) {
			rJob.pushTerrainDetailTexture(m_TerrainDetailTexture);
		}

		m_Level.onRender(rJob);
		m_EnemyTanks.render(rJob);
		m_EnemyPlanes.render(rJob);
		m_EnemyHelicopters.render(rJob);
		m_EnemyTowers.render(rJob);
		m_EnemyBullets.render(rJob);		
		m_PlayerBullets.render(rJob);
		m_Buildings.render(rJob);
		m_Obstacles.render(rJob);
		m_Pickups.render(rJob);
		m_Exploding.render(rJob);
		m_Particles.render(rJob);
	}
}
