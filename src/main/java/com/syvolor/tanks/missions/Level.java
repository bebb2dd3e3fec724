/*
 * Loads, runs and tears down one game level: the shared fields hold the level's world flags,
 * textures, meshes, force fields and spawn points, and subclasses add the win condition through
 * isLevelComplete. Static setup comes first: loadDefines must fill the Define table before any
 * Level is built, because the constructor looks up its Define by name. load() then reads the level
 * file in a fixed order: flags, world grid, textures, meshes, spawners. After that spawnLevel()
 * turns flags into entities and scene settings, and onStart() gathers spawn points and builds
 * force fields. At run time the game calls back into onRender, onEntityExplode and
 * onLevelComplete, and save and load write and read the same few fields in the same order.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.Recti;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Mesh;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.beta.BetaArticBase;
import com.syvolor.tanks.missions.beta.BetaConvoy;
import com.syvolor.tanks.missions.beta.BetaRecon;
import com.syvolor.tanks.missions.beta.BetaResearchLab;
import com.syvolor.tanks.missions.resistance.ResistanceAirfield;
import com.syvolor.tanks.missions.resistance.ResistanceBigBen;
import com.syvolor.tanks.missions.resistance.ResistanceCompound;
import com.syvolor.tanks.missions.resistance.ResistanceUndergroundBase;
import com.syvolor.tanks.missions.survival.Ambush;
import com.syvolor.tanks.missions.survival.HoldTheFort;
import com.syvolor.tanks.missions.survival.Survival;
import com.syvolor.tanks.missions.tests.TestExplode;
import com.syvolor.tanks.missions.tests.TestPlanes;
import com.syvolor.tanks.modes.GameOverMode;
import com.syvolor.tanks.modes.MissionCompleteMode;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.modes.VictoryMode;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.Plane;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.FirstPersonCamera;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public abstract class Level {
	/**
	 * Delay value got by passing 4.0 seconds through TankRecon.Seconds2Ticks; the field
	 * m_LevelOverDelay is reset to 0 in onStart and is saved with the game.
	 */
	protected static final int LEVEL_OVER_DELAY = TankRecon.Seconds2Ticks(4.0f);

	protected TankRecon m_Game;
	protected Define m_Define;
	protected Logger m_Logger;
	protected int m_Difficulty;
	protected int m_LevelOverDelay;
	protected Camera m_Camera;
	/**
	 * Filled by loadWorldFlags in file order; every lookup by name or index below scans this
	 * array, so it must be loaded before spawnLevel, onStart or findWorldFlag run.
	 */
	protected WorldFlag[] m_WorldFlags;
	protected ForceField[] m_ForceFields;
	protected Mesh[] m_WorldMeshes;
	protected Texture2D[] m_Textures;
	/**
	 * Only the flags whose type is "spawn_point", rebuilt by loadSpawnPoints both on start and
	 * after a saved game is loaded.
	 */
	protected WorldFlag[] m_SpawnPoints;
	private int m_NumRendered;
	private int m_NumCulled;
	/**
	 * onSpawnPickup adds no new pickup once the world already holds this many.
	 */
	protected int m_MaxPickups;
	/**
	 * Each row is {fromType, toType}; onSpawnPickup swaps the first row whose fromType matches the
	 * rolled type. A fromType of -1 never matches, because only types >= 0 reach the remap step.
	 */
	protected int[][] m_PickupRemap;
	private int m_TypeDefaultPickup;

	/**
	 * One entry of the static level table; field order here matches the read order in load.
	 */
	public static class Define {
		public String name;
		public String missionName;
		public String shortName;
		public String mapTextureName;
		public Recti mapRect;
		public String[] missionText;
		public int[][] objectiveEntities;
		public int[] completionBonus;
		public String nextLevel;

		/**
		 * Reads one entry in a fixed order: four strings, the map rectangle, a counted list of
		 * text lines, counted objective pairs, three bonus values and the next level name. Writers
		 * must use the same layout, or every later entry is misread.
		 */
		public void load(TankRecon game, BinaryReader memFile) throws IOException {
			name = memFile.readString();
			missionName = memFile.readString();
			shortName = memFile.readString();
			mapTextureName = memFile.readString();
			
			mapRect = new Recti();
			mapRect.read(memFile);
			
			int numLines = memFile.readS32();
			missionText = new String[numLines];
			for (int i = 0; i < numLines; i++) {
				missionText[i] = memFile.readString();
			}
			
			// Each objective is stored as {rtti, entityType}, the pair that getObjectiveEntity
			// passes to World.spawnEntity.
			int numObjectives = memFile.readS32();
			objectiveEntities = new int[numObjectives][];
			for (int i = 0; i < numObjectives; i++) {
				int rtti = memFile.readS32();
				int entityType = memFile.readS32();
				objectiveEntities[i] = new int[] { rtti, entityType };
			}
			
			// One bonus per difficulty; getCompletionBonus indexes it with m_Difficulty, so
			// difficulty must be 0, 1 or 2.
			completionBonus = new int[3];
			for (int i = 0; i < 3; i++) {
				completionBonus[i] = memFile.readS32();
			}
			
			nextLevel = memFile.readString();
		}
	}

	/**
	 * findDefine returns null for an unknown name, and the getters below then fail on m_Define, so
	 * defineName must match an entry loaded by loadDefines.
	 */
	public Level(TankRecon game, String defineName, int difficulty) {
		m_Game = game;
		m_Define = findDefine(defineName);
		m_Logger = game.getApp().getLogger();
		m_Difficulty = difficulty;
		
		m_MaxPickups = 3;
		
		// Four remap rows, all disabled by setting their source to -1; the target column stays 0
		// until a subclass fills the row.
		m_PickupRemap = new int[4][2];
		for (int i = 0; i < m_PickupRemap.length; i++)
			m_PickupRemap[i][0] = -1;
		m_TypeDefaultPickup = Pickup.typeFromName("SHIELDS");
	}
	
	/**
	 * Spawns the building named in text slot 0 of the flag, places it at the flag's transform and
	 * adds it to the world grid so it can be found spatially. Throws if the type name is unknown
	 * or the building list returns null. Used both for "building" flags and for force field posts.
	 */
	private Building spawnBuilding(WorldFlag flag) {
		// Setup variables
		World world = m_Game.getWorld();
		String typeName = flag.getTextData(0);
		String flagName = flag.getName();
		int buildingType = Building.typeFromName(typeName);
		
		// Validate type
		if (buildingType == -1)
			throw new RuntimeException("World.loadLevel: unknown building type ["+typeName+"]");
		
		// Spawn
		Building building = (Building)world.getBuildings().spawn(buildingType);
		if (building == null)
			throw new RuntimeException("World.loadLevel: failed to spawn building ["+flagName+":"+typeName+"]");
		
		// Setup flag
		building.setLocal(flag.getTransform());
        // Links the building to its flag, so later code can reach the flag from the building.
        building.setWorldFlag(flag);
		
		// Insert into world grid
		world.getWorldGrid().insert(building);
		
		return building;
	}
	
	/**
	 * Replaces m_WorldFlags with a new array sized by the count read first; a count of zero leaves
	 * an empty array, not null.
	 */
	protected void loadWorldFlags(BinaryReader memFile) throws IOException {
		// Read the number of flags
		int numWorldFlags = memFile.readS32();
		m_WorldFlags = new WorldFlag[numWorldFlags];
		
		// Read all the world flags
		for (int i = 0; i < numWorldFlags; i++) {
			WorldFlag flag = new WorldFlag();
			flag.load(memFile);
			m_WorldFlags[i] = flag;
		}
	}
	
	/**
	 * Each texture record is three strings: file name, internal format and one wrap mode. The wrap
	 * mode is used for both S and T. Each texture is uploaded to the graphics device and also
	 * registered with the game, and unload later undoes both steps.
	 */
	protected void loadTextures(BinaryReader memFile) throws InterruptedException, IOException {
		// Setup vars
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		
		// Read the number of textures
		int numTextures = memFile.readS32();
		m_Textures = new Texture2D[numTextures];
		
		// Read all the textures
		for (int i = 0; i < numTextures; i++) {
			String textureName = memFile.readString();
			String internalFormat = memFile.readString();
			String wrapMode = memFile.readString();
			
			Texture2D texture = new Texture2D();
			// The texture name is the file name up to its first '.', so "rock.png" becomes "rock";
			// a file name with no '.' makes substring throw.
			texture.setName(textureName.substring(0, textureName.indexOf('.')));
			texture.setFileName(textureName);
			texture.setInternalFormat(Texture.formatFromName(internalFormat));
			texture.setMinFilter(9985); // GL_LINEAR_MIPMAP_NEAREST
			texture.setMagFilter(9729); // GL_LINEAR
			texture.setWrapS(Texture.wrapModeFromName(wrapMode));
			texture.setWrapT(Texture.wrapModeFromName(wrapMode));
			
			gd.loadObject(texture);
			m_Textures[i] = texture;
			m_Game.addTexture(texture);
		}
	}
	
	/**
	 * Returns the meshes rather than storing them, so the caller decides where they go; load keeps
	 * them in m_WorldMeshes for culling in onRender and for unload.
	 */
	protected Mesh[] loadMeshes(BinaryReader memFile) throws InterruptedException, IOException {
		// Setup vars
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		
		// Read the number of meshes
		int numMeshes = memFile.readS32();
		Mesh[] meshes = new Mesh[numMeshes];
		
		// Read all the meshes
		for (int i = 0; i < numMeshes; i++) {
            Mesh mesh = new Mesh();
			mesh.load(m_Game, memFile);
			meshes[i] = mesh;
			// Upload happens after mesh.load so the device receives fully read data.
			gd.loadObject(mesh);
		}
		
		return meshes;
	}
	
	/**
	 * Spawners are created as type 0 and fill themselves from the stream; they are not kept in
	 * this class but live in the world's spawner list, which onEntityExplode walks.
	 */
	protected void loadSpawners(BinaryReader memFile) throws IOException {
		// Setup vars
		World world = m_Game.getWorld();
		
		// Read the number of spawners
		int numSpawners = memFile.readS32();
		
		// Read all the spawners
		for (int i = 0; i < numSpawners; i++) {
			// The cast assumes spawn returns a Spawner; the result is used without a null check.
			Spawner spawner = (Spawner)world.getSpawners().spawn(0);
			spawner.load(memFile);
		}
	}
	
	/**
	 * Walks every flag once and acts on its type: building, obstacle and tower flags spawn
	 * entities, and the rest set fog, terrain detail, sky, brightness or ambient light. Brightness
	 * is first reset to 1.0 so a level without a world_brightness flag does not keep the previous
	 * level's value.
	 */
	protected void spawnLevel() {
		World world = m_Game.getWorld();
		
		// Setup default values
		world.setWorldBrightness(1.0f);
		
		// Spawn all world flags
		for (int i = 0, numWorldFlags = m_WorldFlags.length; i < numWorldFlags; i++) {
			WorldFlag flag = m_WorldFlags[i];
			String flagName = flag.getName();
			String flagType = flag.getType();
			// Raw transform elements; indices 12, 13 and 14 are read below as the sun direction
			// for the light0_pos flag.
			float[] mFlag = flag.getTransform().e;
			// Flags with no type are skipped here but can still match by name, such as light0_pos
			// below, or be found later by findWorldFlag.
			if (flagType != null) {
				if (flagType.equals("building")) {
					spawnBuilding(flag);
				} else if (flagType.equals("obstacle")) {
					// Determine the obstacle type
					int obstacleType = Obstacle.typeFromName(flag.getTextData(0));
					// Spawn obstacle
					Obstacle obstacle = (Obstacle)world.getObstacles().spawn(obstacleType);
					obstacle.setLocal(flag.getTransform());
					obstacle.setWorldFlag(flag);
					world.getWorldGrid().insert(obstacle);
				} else if (flagType.equals("tower")) {
					// Determine the tower type
					int towerType = EnemyTower.typeFromName(flag.getTextData(0));
					// Spawn the tower
					EnemyTower tower = (EnemyTower)world.getEnemyTowers().spawn(towerType);
			        // Towers take the player as their target, so the world's player must exist
			        // before spawnLevel runs.
			        tower.place(flag.getTransform(), 0);
			        tower.setTarget(world.getPlayer());
                    tower.setWorldFlag(flag);
			        world.getWorldGrid().insert(tower);
				} else if (flagType.equals("fog")) {
					// Any text other than "off" (in any case) turns fog on.
					world.enableFog(!flag.getTextData(0).equalsIgnoreCase("off"));
				} else if (flagType.equals("detail_texture")) {
					world.setTerrainDetailTexture(flag.getTextData(0));
				} else if (flagType.equals("sky_color")) {
					float[] skyColor = new float[4]; // RGBA
					float[] fogColor = new float[4]; // RGBA
					for (int c = 0; c < 4; c++) {
						skyColor[c] = flag.getIntData(c) / 255.0f;
						// Fog is half the sky colour in every channel, alpha included; for example
						// sky red 200 gives 200/255 ≈ 0.784, and fog red is ≈ 0.392.
						fogColor[c] = skyColor[c] * 0.5f;
					}
					world.setSkyColor(skyColor[0], skyColor[1], skyColor[2], skyColor[3]);
					world.setFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
			     } else if (flagType.equals("world_brightness")) {
			        // Brightness is a byte value scaled into 0..1, so 128 gives about 0.502.
			        float fValue = flag.getIntData(0) / 255.0f;
					world.setWorldBrightness(fValue);
			    } else if (flagType.equals("scene_ambient")) {
                    float[] fAmbient = new float[4]; // RGBA
                    for (int c = 0; c < 4; c++) {
                        fAmbient[c] = flag.getIntData(c) / 255.0f;
                    }
                    world.setSceneAmbient(fAmbient[0], fAmbient[1], fAmbient[2], fAmbient[3]);
				}
			}
			
			// Checked for every flag whatever its type, so a light0_pos flag can also carry one of
			// the types handled above.
			if (flagName.equals("light0_pos")) {
				world.setSceneSunDir(mFlag[12], mFlag[13], mFlag[14]);
			}
		}
	}
	
	/**
	 * Runs in a fixed order: drop mission sprites, build the camera, open the level file, then
	 * parse it section by section, reporting progress steps 1 to 10. The reads must follow the
	 * file layout exactly, because each section starts where the last one ended. Any IO failure is
	 * rethrown as a RuntimeException carrying the file name.
	 */
	public void load(ProgressListener listener) throws InterruptedException {
		// Unload sprites
		m_Game.getMissionManager().unloadSprites(m_Game);
		
		// Setup vars
		String name = getName();
		m_Logger.info("Loading level: "+name);
		listener.progressTick(1);
		
		// Setup the camera
		m_Camera = new FirstPersonCamera(m_Game, name);
		m_Camera.setFOV(50);
		m_Camera.setAspect(m_Game.getUI().getAspect());
		m_Camera.setNear(0.75f);
		m_Camera.setFar(3800.0f);
		m_Logger.verbose("Game.load: camera created.");

		// Load the world
		Stream stin = null;
		String fileName = getLevelFileName();
		try {
			// Setup vars
			FileSystem fileSystem = m_Game.getApp().getFileSystem();
			
			// Load the level file
			String fullName = fileName + ".lvl";
			// The plain ".lvl" file is tried first; if that open throws any IOException, the same
			// name with ".gz" is opened and decompressed instead, and a failure there escapes to
			// the catches below.
			try {
				stin = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fullName);
			} catch (IOException e) { // Attempt to open as a .gz file
				stin = new GZipStream(fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fullName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader memFile = new BinaryReader(stin);
			
			// Parse the level file
			loadWorldFlags(memFile);
			listener.progressTick(2);
			m_Game.getWorld().getWorldGrid().loadLevel(memFile);
			listener.progressTick(3);
			loadTextures(memFile);
			listener.progressTick(6);
			m_WorldMeshes = loadMeshes(memFile);
			listener.progressTick(8);
			loadSpawners(memFile);
			listener.progressTick(9);
			// Entities are spawned only after the grid, textures and meshes are in place, so
			// spawned buildings and towers can be inserted into the loaded grid.
			spawnLevel();
			listener.progressTick(10);
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass and would otherwise never reach its own handler.
			throw new RuntimeException("Level.load: file not found ["+fileName+"]", e);
		} catch (IOException e) {
			throw new RuntimeException("Level.load: failed to load level ["+fileName+"]", e);
		} finally {
			// The stream is closed on every path, including failure, and a failure to close is
			// ignored so it cannot hide the first error.
			if (stin != null) {
				try {
					stin.close();
				} catch (IOException e) {
					// Just close
				}
			}
		}
	}
	
	/**
	 * Waits for the graphics device to drain before unloading, so no queued work still uses the
	 * textures or meshes. Afterwards both arrays are null, so onRender and a second unload must
	 * not run until load has run again.
	 */
	public void unload() throws InterruptedException {
		// Setup vars
		m_Logger.info("Level.unload:");
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		gd.waitEmpty();
		
		// Unload textures
		for (int i = 0; i < m_Textures.length; i++) {
			Texture texture = m_Textures[i];
			if (texture != null) {
				gd.unloadObject(texture);
				m_Game.removeTexture(texture);
			}
		}
		m_Textures = null;
		
		// Unload meshes
		for (int i = 0; i < m_WorldMeshes.length; i++) {
			// Mesh entries are unloaded without a null check, unlike textures; every slot is
			// filled by loadMeshes, so each one is set after a full load.
			gd.unloadObject(m_WorldMeshes[i]);
		}
		m_WorldMeshes = null;
	}
	
	/**
	 * Reads the flags through the world's current level, not through this object directly. Vector
	 * keeps the file order, so m_SpawnPoints lists spawn points in flag order.
	 */
	private void loadSpawnPoints() {
		World world = m_Game.getWorld();
		Level level = world.getLevel();
		
		int numFlags = level.getNumWorldFlags();
		Vector list = new Vector(numFlags);
		
		// Setup the list of spawn points
		for (int i = 0; i < numFlags; i++) {
			WorldFlag flag = level.getWorldFlag(i);
			String flagType = flag.getType();
			if (flagType != null && flagType.equals("spawn_point"))
				list.addElement(flag);
		}
		m_SpawnPoints = new WorldFlag[list.size()];
		for (int i = 0; i < m_SpawnPoints.length; i++)
			m_SpawnPoints[i] = (WorldFlag)list.elementAt(i);
	}
	
	private void loadForceFields() {
		m_Logger.verbose("Level.loadForceFields:");
		// Setup vars
		World world = m_Game.getWorld();
		
		// Create force field entities
		ForceField[] allFields = new ForceField[10];
		// The scratch array has room for ten force_field flags; it is then trimmed to the real
		// count so m_ForceFields has no null slots.
		int numFields = 0;
		for (int i = 0; i < m_WorldFlags.length; i++) {
			WorldFlag flag = m_WorldFlags[i];
			String type = flag.getType();
			if (type != null && type.equalsIgnoreCase("force_field")) {
				String fieldName = flag.getTextData(0);
				m_Logger.verbose("\tField: "+fieldName);
				ForceField forceField = new ForceField(world);
				forceField.setName(fieldName);
				allFields[numFields++] = forceField;
			}
		}
		m_ForceFields = new ForceField[numFields];
		System.arraycopy(allFields, 0, m_ForceFields, 0, numFields);
		
		// Setup force field posts
		for (int i = 0; i < m_WorldFlags.length; i++) {
			// Second pass, run after all fields exist, so a post can refer to a field whose flag
			// comes later in the file. Posts are not spawned by spawnLevel; here each one spawns
			// its own building and joins the field named in text slot 1.
			WorldFlag flag = m_WorldFlags[i];
			String type = flag.getType();
			if (type != null && type.equalsIgnoreCase("force_field_post")) {
				String buildingName = flag.getTextData(0);
				String fieldName = flag.getTextData(1);
				m_Logger.verbose("\tPost: "+" field->"+fieldName+" building->"+buildingName);
				Building building = spawnBuilding(flag);
				ForceField field = findForceField(fieldName);
				field.addPost(flag);
				field.addBuilding(building);
			}
		}
	}
	
	/**
	 * Linear search by exact, case-sensitive name; returns null when no field matches.
	 */
	protected ForceField findForceField(String name) {
		for (int i = 0; i < m_ForceFields.length; i++) {
			ForceField field = m_ForceFields[i];
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Compares squared distances between the translation parts (offset 12) of the two matrices,
	 * which gives the same nearest flag as true distance without a square root. Returns null if
	 * there are no spawn points.
	 */
	protected WorldFlag findClosestSpawnPoint(float[] mLocal) {
		float fSqrClosest = Float.MAX_VALUE;
		WorldFlag closest = null;
		for (int i = 0; i < m_SpawnPoints.length; i++) {
			WorldFlag flag = m_SpawnPoints[i];
			float fSqrDist = MathUtils.SqrDistance(mLocal, 12, flag.getTransform().e, 12);
			if (fSqrDist < fSqrClosest) {
				fSqrClosest = fSqrDist;
				closest = flag;
			}
		}
		return closest;
	}
	
	/**
	 * Throws when the named flag is missing, rather than leaving the entity where it is.
	 */
	protected void placeOnGround(String flagName, Entity e, float fOffset) {
		World world = m_Game.getWorld();
		WorldFlag flag = findWorldFlag(flagName);
		if (flag == null)
			throw new RuntimeException("Level.placeOnGround: flag not found ["+flagName+"]");
		world.placeOnGround(e, flag.getTransform(), fOffset);
	}
	
	/**
	 * Requires a flag named "start"; the camera is attached only after the player is placed and
	 * told it has spawned.
	 */
	protected void placePlayer() {
		Player player = m_Game.getWorld().getPlayer();
		placeOnGround("start", player, 0.0f);
		player.onSpawnLevel();
		m_Camera.attach(player);
	}
	
	protected int[] getPickupList(Entity e) {
		int[] pickups = null;
		int rtti = e.getRTTI();
		switch (rtti) {
		default:
			pickups = null;
		}
		return pickups;
	}
	
	/**
	 * Writes difficulty, level-over delay, camera state, then the force field count and each
	 * field. onLoadGame reads these in the same order, so the two must change together.
	 */
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		memFile.writeInt(m_Difficulty);
		memFile.writeInt(m_LevelOverDelay);
		m_Camera.onSaveGame(memFile);
		int numForceFields = m_ForceFields.length;
		memFile.writeInt(numForceFields);
		for (int i = 0; i < numForceFields; i++)
			m_ForceFields[i].onSaveGame(memFile);
	}
	
	/**
	 * Force fields are rebuilt from the save data rather than from the flags, so loadForceFields
	 * is not run again and no post buildings are spawned twice. Spawn points are rebuilt from the
	 * flags at the end.
	 */
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		World world = theGame.getWorld();
		m_Difficulty = memFile.readInt(); 
		m_LevelOverDelay = memFile.readInt();
		m_Camera.onLoadGame(m_Game, memFile);
		int numForceFields = memFile.readInt();
		m_ForceFields = new ForceField[numForceFields];
		for (int i = 0; i < numForceFields; i++) {
			ForceField forceField = new ForceField(world);
			forceField.onLoadGame(theGame, memFile);
			m_ForceFields[i] = forceField;
		}

		// Unpack
		loadSpawnPoints();
	}
	
	public String getName() {
		return m_Define.name;
	}
	
	public String getMissionName() {
		return m_Define.missionName;
	}
	
	public String getShortName() {
		return m_Define.shortName;
	}
	
	/**
	 * Same value as getName: the level file is found by the Define's name.
	 */
	public String getLevelFileName() {
		return m_Define.name;
	}
	
	public Camera getCamera() {
		return m_Camera;
	}
	
	public abstract boolean isLevelComplete();

	public int getDifficulty() {
		return m_Difficulty;
	}
	
	public String getMapTextureName() {
		return m_Define.mapTextureName;
	}
	
	public Recti getMapRect() { 
		return m_Define.mapRect;
	}
	
	public int getNumMissionText() {
		return m_Define.missionText.length;
	}
	
	public String getMissionText(int index) {
		return m_Define.missionText[index];
	}
	
	/**
	 * Each call spawns a new entity from the stored {rtti, entityType} pair; an index past the end
	 * gives null, and a negative index throws.
	 */
	public Entity getObjectiveEntity(int index) {
		Entity entity;
		if (index < m_Define.objectiveEntities.length) {
			int[] data = m_Define.objectiveEntities[index];
			entity = m_Game.getWorld().spawnEntity(data[0], data[1]);
		} else {
			entity = null;
		}
		return entity;
	}
	
	/**
	 * Index 0, 1 or 2 by difficulty; another difficulty value throws.
	 */
	public int getCompletionBonus() {
		return m_Define.completionBonus[m_Difficulty];
	}
	
	public String getNextLevel() {
		return m_Define.nextLevel;
	}
	
	public final int getNumWorldFlags() {
		return m_WorldFlags.length;
	}
	public final WorldFlag getWorldFlag(int index) {
		return m_WorldFlags[index];
	}
	/**
	 * Returns the first flag with an exactly equal name, or null for a null or unmatched name.
	 */
	public final WorldFlag findWorldFlag(String name) {
		WorldFlag theFlag = null;
		if (name != null) {
			for (int i = 0; i < m_WorldFlags.length; i++) {
				if (m_WorldFlags[i].getName().equals(name)) {
					theFlag = m_WorldFlags[i];
					break;
				}
			}
		}
		return theFlag;
	}
	
	/**
	 * Must run after load: spawn points and force fields are built from m_WorldFlags, and force
	 * field posts spawn buildings into the world at this point.
	 */
	public void onStart() {
		m_Logger.info("Level.onStart:");
		loadSpawnPoints();
		loadForceFields();
		m_LevelOverDelay = 0;
	}
	
	public void onUpdate(int tick) {
	}
	
	/**
	 * Culls each world mesh by its bounding box against only the left, right and near camera
	 * planes; meshes beyond the far plane or outside top and bottom are still pushed. Force fields
	 * are then drawn without culling.
	 */
	public void onRender(TanksSceneJob rJob) {
		// Bare bones frustrum culling
		int numRendered = 0;
		int numCulled = 0;
		
		// Setup vars
		Camera camera = rJob.m_Camera;
		Plane plane;
		float lx, ly, lz, ld;
		float rx, ry, rz, rd;
		float nx, ny, nz, nd;
		// Plane indices 1, 2 and 0 are read as left, right and near; each plane is copied into
		// four floats once per frame, outside the mesh loop.
		plane = camera.getPlane(1); // Left
		lx = plane.e[0];
		ly = plane.e[1];
		lz = plane.e[2];
		ld = plane.e[3];
		plane = camera.getPlane(2); // Right
		rx = plane.e[0];
		ry = plane.e[1];
		rz = plane.e[2];
		rd = plane.e[3];
		plane = camera.getPlane(0); // Near
		nx = plane.e[0];
		ny = plane.e[1];
		nz = plane.e[2];
		nd = plane.e[3];

		// Render all world meshes
		for (int i = 0, numMeshes = m_WorldMeshes.length; i < numMeshes; i++) {
			// Get the mesh to render
			Mesh mesh = m_WorldMeshes[i];
			float[] vMin = mesh.vMin;
			float[] vMax = mesh.vMax;
			float px, py, pz, d;

			// Frustum culling
			// Left plane test
			px = lx >= 0 ? vMax[0] : vMin[0];
			py = ly >= 0 ? vMax[1] : vMin[1];
			pz = lz >= 0 ? vMax[2] : vMin[2];
			d = lx * px + ly * py + lz * pz + ld;
			// Example: normal (1,0,0) with d term -10 and a box spanning x 2 to 5 gives corner x
			// 5, so 5 - 10 = -5 and the mesh is culled.
			if (d < 0) {
				numCulled++;
				continue;
			}
			// Right plane test
			px = rx >= 0 ? vMax[0] : vMin[0];
			py = ry >= 0 ? vMax[1] : vMin[1];
			pz = rz >= 0 ? vMax[2] : vMin[2];
			d = rx * px + ry * py + rz * pz + rd;
			if (d < 0) {
				numCulled++;
				continue;
			}
			// Near plane test
			px = nx >= 0 ? vMax[0] : vMin[0];
			py = ny >= 0 ? vMax[1] : vMin[1];
			pz = nz >= 0 ? vMax[2] : vMin[2];
			d = nx * px + ny * py + nz * pz + nd;
			if (d < 0) {
				numCulled++;
				continue;
			}

			// Render mesh
			rJob.pushMesh(mesh);
			numRendered++;
		}
		
		// Render all force fields
		if (m_ForceFields != null)
			for (int i = 0; i < m_ForceFields.length; i++)
				m_ForceFields[i].onRender(rJob);
	}

	public void onArrivedWorldFlag(Entity entity, WorldFlag flag) {
		// Default do nothing
	}
	
	/**
	 * Passes every exploding building to each force field, which decides for itself whether the
	 * building belongs to it.
	 */
	protected void onBuildingExplode(Building building) {	
		for (int i = 0; i < m_ForceFields.length; i++) {
			ForceField forceField = m_ForceFields[i];
			forceField.onBuildingExplode(building);
		}
	}
	
	/**
	 * Drops at most one pickup per explosion, and only for entities flagged as able to, while the
	 * world holds fewer than m_MaxPickups pickups.
	 */
	protected void onSpawnPickup(Entity entity) {
		if (!entity.isFlagEnabled(Entity.FLAG_CAN_SPAWN_PICKUP))
			return;
		
		// Limit the number of pickups in the world
		World world = m_Game.getWorld();
		EntityList pickups = world.getPickups();
		if (pickups.size() >= m_MaxPickups)
			return;
		
		// This entity may spawn a powerup on destruction
		int[] list = entity.getPickupList(); 
		if (list != null) {
			int chance = entity.getPickupChance();
			// Harder levels lower the drop chance by integer division: a chance of 30 becomes 15
			// on difficulty 1 and 10 on difficulty 2, and other difficulties keep 30.
			switch (m_Difficulty) {
			case 1: chance /= 2; break;
			case 2: chance /= 3; break;
			}
			if (world.getRand().nextInt(0, 100) < chance) {
				// The entity has a chance to drop a pickup
				if (list.length > 0) {
					int type = list[world.getRand().nextInt(0, list.length)];
					// A negative entry in the entity's list means no drop on this roll.
					if (type >= 0) {
						// Check for weapon upgrades in non full game mode
			            if (m_Game.getConfig().getBoolean("tanks.lite")) {
			                // In lite mode, a pickup whose define has bit 0x1000000 set becomes
			                // the shields pickup; this runs before remapping, so a remap row can
			                // still change the result.
			                Pickup.Define pickupDef = Pickup.getDefine(type);
			                if ((pickupDef.flags & 0x1000000) != 0)
			                    type = m_TypeDefaultPickup; // Weapon upgrade replaced with shields
			            }
			            // Now check remapping
			            for (int i = 0; i < m_PickupRemap.length; i++) {
			            	// Only the first matching row applies, so rows cannot chain one remap
			            	// into another.
			            	if (m_PickupRemap[i][0] == type) {
			            		type = m_PickupRemap[i][1];
			            		break;
			            	}
			            }
						// Spawn the pickup
						float[] mLocal = entity.LocalArray;
						// Spawn may return null, for example when the list cannot give a new
						// entity; then nothing is dropped.
						Entity pickup = pickups.spawn(type);
						// Successfully spawned?
						if (pickup != null) {
							// Yes
							pickup.setPos(mLocal[12], mLocal[13], pickup.getGeom().getExtents()[2]);
						}
					}
				}
			}
        }
	}
	
	/**
	 * Handles every explosion in order: force fields for buildings, a possible pickup drop, then
	 * each spawner in the world's spawner list.
	 */
	public void onEntityExplode(Entity entity) {
		int rtti = entity.getRTTI();
		switch (rtti) {
		case 7: // Building
			onBuildingExplode((Building) entity);
			break;
		}
		// Runs for every exploding entity, not only buildings; onSpawnPickup does its own flag and
		// limit checks.
		onSpawnPickup(entity);
		// Notify spawners
		EntityList spawners = m_Game.getWorld().getSpawners();
		int numSpawners = spawners.size();
		for (int i = 0; i < numSpawners; i++) {
			Spawner spawner = (Spawner)spawners.get(i);
			spawner.onEntityExplode(entity);
		}
	}
	
	public void onGameOver() {
		m_Logger.debug("Level.onGameOver:");
		// Push the game over menu mode
		m_Game.pushMode(new GameOverMode(m_Game));
	}
	
	/**
	 * Adds the difficulty's completion bonus, then restores health: difficulty 0 fills shields and
	 * health, and difficulty 1 raises each to at least half its maximum. For example, with a
	 * maximum of 100, shields at 30 rise to 50, while 70 stays 70. Other difficulties restore
	 * nothing.
	 */
	public void onLevelComplete() {
		m_Logger.debug("Level.onLevelComplete:");
		// Player completed level.  Award bonus points
		Player player = m_Game.getWorld().getPlayer();
		player.addScore(getCompletionBonus());
		// Top up player's health based on difficulty
		switch (m_Difficulty) {
		case 0: // Easy
			player.setShields(player.getMaxShields());
			player.setHealth(player.getMaxHealth());
			break;
		case 1: // Medium
			player.setShields(Math.max(player.getShields(), player.getMaxShields() >> 1));
			player.setHealth(Math.max(player.getHealth(), player.getMaxHealth() >> 1));
			break;
		}
		// Top up the player's ammo
		if (m_Difficulty != 2) {
			// Ammo in slots 0 to 3 is raised to at least its initial amount on every difficulty
			// except 2, and never lowered.
			for (int i = 0; i < 4; i++)
				player.setAmmo(i, Math.max(player.getAmmo(i), Player.INITIAL_AMMO[i]));
		}
		// Move to the mission end state
		onStartNextLevel();
	}
	
	/**
	 * A null next level name in the Define marks the last mission, which leads to the victory mode
	 * instead of the mission complete mode.
	 */
	public void onStartNextLevel() {
		m_Logger.debug("Level.onStartNextLevel:");
		// Move to the next level?
		String nextLevel = getNextLevel();
		if (nextLevel != null) {
			// Proceed to the next level
			m_Game.pushMode(new MissionCompleteMode(m_Game, nextLevel, m_Difficulty));
		} else {
			// There is no next level, player has finished the last mission
			m_Game.pushMode(new VictoryMode(m_Game));
		}
	}
	
	/**
	 * Maps each known level name to its subclass; the name is also checked case-sensitively, and
	 * any other name throws.
	 */
	public static Level createLevel(TankRecon game, String name, int difficulty) {
		Level level;
		if (name.equals("menu")) {
			level = new Menu(game, difficulty);
		} else if (name.equals("survival")) {
			level = new Survival(game, difficulty);
		} else if (name.equals("ambush")) {
			level = new Ambush(game, difficulty);
		} else if (name.equals("hold_fort")) {
			level = new HoldTheFort(game, difficulty);
		} else if (name.equals("beta_recon")) {
			level = new BetaRecon(game, difficulty);
		} else if (name.equals("beta_convoy")) {
			level = new BetaConvoy(game, difficulty);
		} else if (name.equals("beta_artic_base")) {
			level = new BetaArticBase(game, difficulty);
		} else if (name.equals("beta_research_lab")) {
			level = new BetaResearchLab(game, difficulty);
		} else if (name.equals("resistance_compound")) {
			level = new ResistanceCompound(game, difficulty);
		} else if (name.equals("resistance_underground_base")) {
			level = new ResistanceUndergroundBase(game, difficulty);
		} else if (name.equals("resistance_airfield")) {
			level = new ResistanceAirfield(game, difficulty);
		} else if (name.equals("resistance_big_ben")) {
			level = new ResistanceBigBen(game, difficulty);
		} else if (name.equals("test_explode")) {
			level = new TestExplode(game, difficulty);
		} else if (name.equals("test_planes")) {
			level = new TestPlanes(game, difficulty);
		} else {
			throw new RuntimeException("Level.createLevel: unknown level "+name);
		}
		return level;
	}
	
	/**
	 * Static table shared by every level; it is null until loadDefines runs.
	 */
	private static Define[] TypeDefs;
	
	/**
	 * Replaces the whole table with the count-prefixed list of Define entries read from the
	 * stream.
	 */
	public static void loadDefines(TankRecon game, BinaryReader reader) throws IOException {
		int numTypes = reader.readS32();
		TypeDefs = new Define[numTypes];
		for (int i = 0; i < numTypes; i++) {
			Define def = new Define();
			def.load(game, reader);
			TypeDefs[i] = def;
		}
	}
	
	/**
	 * Returns the first entry whose name matches exactly, or null; it throws if loadDefines has
	 * not run yet.
	 */
	public static Define findDefine(String name) {
		Define def = null;
		for (int i = 0; i < TypeDefs.length; i++) {
			if (TypeDefs[i].name.equals(name)) {
				def = TypeDefs[i];
				break;
			}
		}
		return def;
	}
}
