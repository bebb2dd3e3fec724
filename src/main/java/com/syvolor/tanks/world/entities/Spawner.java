/*
 * A spawner entity that holds a shuffled list of enemies and creates them one at a time while the
 * local player's x/y position lies inside a box. Spawns happen at a fixed tick interval and stop
 * while the alive count has reached a cap. load reads the level data: it converts seconds to
 * ticks, expands named entity counts into packed type/RTTI ints, and reads spawn points. onUpdate
 * then works through that list, placing each entity at a chosen spawn point or near the player.
 * onEntityExplode frees alive slots. onSaveGame and onLoadGame write and read the same fields in
 * the same order. The static TypeDefs must be filled by loadDefines before onSpawn or onLoadGame
 * index it.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;

import java.io.IOException;
import java.util.Vector;

public class Spawner extends Entity {

	
	
	/**
	 * Each unit of every count read by load takes one slot here, so a level's summed counts must
	 * not exceed this.
	 */
	static final int	MAX_SPAWN_LIST_SIZE	= 50;
	/**
	 * load fills m_SpawnPoints up to the count read from the data, so a level must list at most
	 * this many points.
	 */
	static final int	MAX_SPAWN_POINTS	= 4;


	public static final int TYPE_DEFAULT = 0, TYPE_TOTAL = 1;
	/**
	 * Indexed by entity type; with TYPE_TOTAL of 1 only TYPE_DEFAULT has a slot.
	 */
	private static Entity.Define[] TypeDefs = new Entity.Define[ TYPE_TOTAL ];

	private String		m_Name;
	private String		m_BuildingName;
	private int			m_MaxSpawned;
	private int			m_TicksPerSpawn;
	private boolean		m_bSpawnClosest;
	private boolean		m_bSpawnCycle;
	
	private float[]		m_vMin = new float[3];
	private float[]		m_vMax = new float[3];
	
	/**
	 * Re-evaluated only on every 30th tick, so entering or leaving the box takes effect with up to
	 * 29 ticks' delay.
	 */
	private boolean		m_bActive;
	private int			m_NumSpawned;
	private int			m_NextSpawnTick;
	private int			m_NextSpawnPoint;

	private int[]		m_SpawnList	= new int[ MAX_SPAWN_LIST_SIZE ];		// msb16 = entity type, lsb16 = entity RTTI
	private int			m_SpawnListSize;

	private Matrix4f[]	m_SpawnPoints	= new Matrix4f[ MAX_SPAWN_POINTS ];
	private int			m_NumSpawnPoints;

	/**
	 * Holds the entities this spawner created that have not yet exploded; its size is what
	 * m_MaxSpawned caps.
	 */
	private Vector	m_AliveList	= new Vector();

	
	
	public Spawner( World theWorld, int the_ID ) {
		super( theWorld, the_ID );
		
		// Matrices are allocated once here because the load paths fill them in place with
		// readMatrix4x3f.
		for ( int p = 0; p < m_SpawnPoints.length; p++ ) {
			m_SpawnPoints[ p ] = new Matrix4f();
		}
	}
	
	public int getRTTI() {
		return 13;
	}
	
	public void onSpawn( int type ) {
		onSpawn( TypeDefs[ type ] );
	}

    /**
     * m_vMin, m_vMax and the spawn list contents are left untouched; load or onLoadGame overwrites
     * them.
     */
    protected void onSpawn( Define def ) {
		super.onSpawn( def );
		
    	m_Name = null;
    	m_BuildingName = null;
    	m_MaxSpawned = 0;
    	m_TicksPerSpawn = 0;
		m_bSpawnClosest = true;
		m_bSpawnCycle = false;
		
    	m_bActive = false;
    	m_NumSpawned = 0;
    	m_NextSpawnTick = 0;
    	m_NextSpawnPoint = 0;
    	m_SpawnListSize = 0;
    	m_NumSpawnPoints = 0;
    	
    	m_AliveList.removeAllElements();
	}
	
	public void onSaveGame( BinaryWriter memFile ) throws IOException {
		super.onSaveGame( memFile );

		memFile.writeString( m_Name );
		memFile.writeString( m_BuildingName );
		memFile.writeInt( m_MaxSpawned );
		memFile.writeInt( m_TicksPerSpawn );
		memFile.writeBoolean( m_bSpawnClosest );
		memFile.writeBoolean( m_bSpawnCycle );
		
		memFile.write( m_vMin );
		memFile.write( m_vMax );
		
		memFile.writeBoolean( m_bActive );
		memFile.writeInt( m_NumSpawned );
		memFile.writeInt( m_NextSpawnTick );
		memFile.writeInt( m_NextSpawnPoint );
		
		memFile.writeInt( m_SpawnListSize );
		for ( int i = 0; i < m_SpawnListSize; i++ ) {
			memFile.writeInt( m_SpawnList[i] );
		}
		
		memFile.writeInt( m_NumSpawnPoints );
		for ( int i = 0; i < m_NumSpawnPoints; i++ ) {
			memFile.writeMatrix4x3f( m_SpawnPoints[i] );
		}
		
		// Entities are saved by ID, with -1 for a null entry, and turned back into references
		// through world.getEntity in onLoadGame.
		int numAlive = m_AliveList.size();
		memFile.writeInt( numAlive );
		for ( int i = 0; i < numAlive; i++ ) {
			Entity e = (Entity)m_AliveList.elementAt( i );
			memFile.writeInt( e != null ? e.getID() : -1 );
		}
	}
	
	public void onLoadGame( TankRecon theGame, BinaryReader memFile ) throws IOException {
		super.onLoadGame( theGame, memFile );
		
		World world = theGame.getWorld();
		
		// m_Type is read here after super.onLoadGame, so loadDefines must already have run.
		m_Define = TypeDefs[ m_Type ];
		
		m_Name = memFile.readString();
		m_BuildingName = memFile.readString();
		m_MaxSpawned = memFile.readInt();
		m_TicksPerSpawn = memFile.readInt();
		m_bSpawnClosest = memFile.readBoolean();
		m_bSpawnCycle = memFile.readBoolean();
		
		memFile.read( m_vMin );
		memFile.read( m_vMax );
		
		m_bActive = memFile.readBoolean();
		m_NumSpawned = memFile.readInt();
		m_NextSpawnTick = memFile.readInt();
		m_NextSpawnPoint = memFile.readInt();
		
		m_SpawnListSize = memFile.readInt();
		for ( int i = 0; i < m_SpawnListSize; i++ ) {
			m_SpawnList[i] = memFile.readInt();
		}
		
		m_NumSpawnPoints = memFile.readInt();
		for ( int i = 0; i < m_NumSpawnPoints; i++ ) {
			memFile.readMatrix4x3f( m_SpawnPoints[i] );
		}
		
		int numAlive = memFile.readInt();
		// Cleared before the refill so entries from the previous state are not kept alongside the
		// loaded ones.
		m_AliveList.removeAllElements();
		for ( int i = 0; i < numAlive; i++ ) {
			m_AliveList.addElement( world.getEntity( memFile.readInt() ) );
		}
	}

	public void load( BinaryReader memFile ) throws IOException {
		m_Name = memFile.readString();
		m_BuildingName = memFile.readString();
		m_MaxSpawned = memFile.readS32();
		// The level data gives the interval in seconds; the rest of the class works in ticks.
		m_TicksPerSpawn = TankRecon.Seconds2Ticks( memFile.readS32() );
		m_bSpawnClosest = memFile.readBoolean();
		m_bSpawnCycle = memFile.readBoolean();

// Read in all spawn lists
{
		// Exactly four (name, count) pairs are read; a null name skips the slot, but its count has
		// still been consumed from the stream.
		for ( int j = 0; j < 4; j++ ) {
			String	entityType = memFile.readString();
			int		count = memFile.readS32();

			if ( entityType != null ) {
// Convert string name to type and RTTI
				int		type = EnemyTank.typeFromName( entityType );
				int		rtti = -1;
				if ( type != -1 ) {
					rtti = 3;
				}
				if ( rtti == -1 ) {
					type = EnemyPlane.typeFromName( entityType );
					if ( type != -1 ) {
						rtti = 4;
					}
				}
				if ( rtti == -1 ) {
					type = EnemyHelicopter.typeFromName( entityType );
					if ( type != -1 ) {
						rtti = 5;
					}
				}
				if ( type == -1 || rtti == -1 ) {
					throw new RuntimeException( "Spawner.load: unknown entity [" + entityType + "]", null );
				}
				
				// Example: a count of 3 for helicopter type 2 appends (2<<16)|5 = 131077 three
				// times; a count of zero or less appends nothing.
				for ( int i = count; i > 0; i-- ) {
					m_SpawnList[ m_SpawnListSize++ ] = (type << 16) | rtti;
				}
			}
		}
}
 
		memFile.read( m_vMin );
		memFile.read( m_vMax );
		
// Read in all spawn points
{
		// Read straight from the data, so it must be at most MAX_SPAWN_POINTS.
		m_NumSpawnPoints = memFile.readS32();
		for ( int i = 0; i < m_NumSpawnPoints; i++ ) {
			memFile.readMatrix4x3f( m_SpawnPoints[i] );
		}
}

		
		// Shuffling mixes the expanded entries so units no longer come out grouped by the pair
		// they were read from.
		MathUtils.Shuffle( m_SpawnList, m_SpawnListSize, 5 );
		
		m_AliveList.removeAllElements();
	}


	/**
	 * Cycle mode takes priority over closest, and furthest is the fallback. Cycle mode hands out
	 * points in order and wraps, for example 0,1,2,0 with three points. The distance modes compare
	 * squared distances between translation elements 12 to 14. Furthest starts from zero, so it
	 * returns null if every point sits exactly at the player.
	 */
	private Matrix4f chooseSpawnPoint( float[] mPlayer ) {
		Matrix4f mClosest;
		
		
		if ( m_NumSpawnPoints == 0 ) {
			// No spawn points to choose from
			
			mClosest = null;
		} else if ( m_bSpawnCycle ) {
			// Choose the next spawn point in the sequence
		
			mClosest = m_SpawnPoints[ m_NextSpawnPoint++ ];
			if ( m_NextSpawnPoint >= m_NumSpawnPoints ) {
				m_NextSpawnPoint = 0;
			}
		} else if ( m_bSpawnClosest ) {
			// Find closest spawn point to the local player
		
			float diff_x, diff_y, diff_z;
			float closest_dist2 = Float.MAX_VALUE;
			
			mClosest = null;

			for ( int i = 0; i < m_NumSpawnPoints; i++ ) {
				float m[] = m_SpawnPoints[i].e;
	
				diff_x = mPlayer[12] - m[12];
				diff_y = mPlayer[13] - m[13];
				diff_z = mPlayer[14] - m[14];
				float dist2 = diff_x * diff_x + diff_y * diff_y + diff_z * diff_z;
				if ( dist2 < closest_dist2 ) {
					mClosest = m_SpawnPoints[i];
					closest_dist2 = dist2;
				}
			}
		} else {
			// Find the spawn point furthest from the local player
			
			float diff_x, diff_y, diff_z;
			float furthest_dist2 = 0.0f;
			
			Matrix4f	mFurthest = null;

			for ( int i = 0; i < m_NumSpawnPoints; i++ ) {
				float m[] = m_SpawnPoints[i].e;
	
				diff_x = mPlayer[12] - m[12];
				diff_y = mPlayer[13] - m[13];
				diff_z = mPlayer[14] - m[14];
				float dist2 = diff_x * diff_x + diff_y * diff_y + diff_z * diff_z;
				if ( dist2 > furthest_dist2 ) {
					mFurthest = m_SpawnPoints[i];
					furthest_dist2 = dist2;
				}
			}
			
			mClosest = mFurthest;
		}
		
		return mClosest;
	}
	
	public boolean onUpdate( int tick ) {
		float[] mPlayer;
		int i;
		
		if ( !super.onUpdate( tick ) ) {
			return false;
		}
		
		mPlayer = m_World.getPlayer().getLocal().e;
		
		// Adding m_ID staggers spawners so they do not all test on the same tick. The box test
		// uses only x and y (elements 12 and 13); height is ignored.
		if ( ((m_ID + tick) % 30) == 0 ) {
			// Don't spawn any more units if the player is outside the specified box region
		
			if ( mPlayer[12] >= m_vMin[0] && mPlayer[12] <= m_vMax[0] &&
				 mPlayer[13] >= m_vMin[1] && mPlayer[13] <= m_vMax[1] ) {
				// Entering the box clears flag 1024 on every alive entity, and leaving sets it;
				// each happens only on the transition.
				if ( !m_bActive ) {
					for ( i = 0; i < m_AliveList.size(); i++ ) {
						Entity e = (Entity)m_AliveList.elementAt( i );
						e.clearFlags( 1024 );
					}
					m_bActive = true;
				}
			} else {
				if ( m_bActive ) {
					for ( i = 0; i < m_AliveList.size(); i++ ) {
						Entity e = (Entity)m_AliveList.elementAt( i );
						e.enableFlags( 1024 );
					}
					m_bActive = false;
				}
			}
		}
		
		if ( m_bActive ) {
			if ( (tick >= m_NextSpawnTick) && (m_AliveList.size() < m_MaxSpawned) ) {
				// The next spawn is scheduled before the spawn attempt, so a failed spawn still
				// waits a full interval.
				m_NextSpawnTick = tick + m_TicksPerSpawn;
				
				if ( m_NumSpawned >= m_SpawnListSize ) {
					// Stop updating once the whole spawn list has been spawned
					return false;
				}
				World world = m_World;
				// Low 16 bits hold the RTTI and the high bits the type, reversing the packing done
				// in load.
				int		rtti = m_SpawnList[ m_NumSpawned ] & 0x0000FFFF;
				int		type = m_SpawnList[ m_NumSpawned ] >> 16;
				Entity	entity;
				EntityList	entityList = null;

				float	fSpawnHeight = 0.0f;
				// Helicopters are placed 20 units up; planes and tanks use height zero. load only
				// produces RTTI 3, 4 or 5.
				switch ( rtti ) {
					case 5: {		entityList = world.getEnemyHelicopters();	fSpawnHeight = 20.0f; }		break;
					case 4: {		entityList = world.getEnemyPlanes();									}		break;
					case 3: {		entityList = world.getEnemyTanks();										}		break;
				}
				entity = entityList.spawn( type );
				// When spawn returns null, m_NumSpawned does not advance, so the same entry is
				// retried on the next due tick.
				if ( entity != null ) {
					m_AliveList.addElement( entity );
					m_NumSpawned++;
						
// Set the player as the "target"
{
					entity.setTarget( m_World.getPlayer() );
}

// Place on ground
{
					Matrix4f m = chooseSpawnPoint( mPlayer );
					if ( m != null ) {
						world.placeOnGround( entity, m, fSpawnHeight );
					} else {
						// With no spawn point, the entity is placed within 100 units of the
						// player; if that fails, its flag 1 is cleared.
						if ( !world.placeOnGroundNear( entity, mPlayer[12], mPlayer[13], 100, fSpawnHeight ) ) {
							entity.clearFlags( 1 );
						}
					}
}
				}
				
				// Checking again after the increment lets the spawner stop right after its last
				// entry instead of waiting another interval.
				if ( m_NumSpawned >= m_SpawnListSize ) {
					// Stop updating once the whole spawn list has been spawned
					return false;
				}
			}
		}

		return true;
	}
	
	public void onEntityExplode( Entity entity ) {
		// When the named building explodes, clear this spawner's flag

		int rtti = entity.getRTTI();
		switch ( rtti ) {
			case 7:
			{
				if ( m_BuildingName != null ) {
					Building	building = (Building)entity;
					WorldFlag	flag = building.getWorldFlag();
					if ( flag != null ) {
						if ( m_BuildingName.equals( flag.getName() ) ) {
							this.clearFlags( 1 );
						}
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
		
		// Done for every exploding entity, not only buildings, which frees a slot under
		// m_MaxSpawned for the next spawn.
		m_AliveList.removeElement( entity );
	}
	
	
	/**
	 * Each define is stored at its own type index rather than in read order; the same static array
	 * is returned.
	 */
	public static Define[] loadDefines( TankRecon game, BinaryReader reader ) throws IOException {
		int numTypes = reader.readInt();
		for ( int i = 0; i < numTypes; i++ ) {
			Define def = new Define();
			def.load( game, reader );
			TypeDefs[ def.type ] = def;
		}
		return TypeDefs;
	}
	public static int getNumDefines() {
		return TypeDefs.length;
	}
	public static Define getDefine( int type ) {
		return TypeDefs[ type ];
	}
	
	/**
	 * Linear search by typeName, returning -1 when nothing matches; name must be non-null and
	 * every TypeDefs slot filled.
	 */
	public static int typeFromName( String name ) {
		for ( int i = 0; i < TypeDefs.length; i++ ) {
			if ( name.equals( TypeDefs[i].typeName ) ) {
				return i;
			}
		}
		return -1;
	}
}
