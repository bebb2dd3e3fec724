package com.syvolor.tanks.world.entities;

import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.ClosestRec;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.IOException;

public class Entity {

	/**
	 * 200 units, compared against the 2D squared camera distance in updateLOD().
	 */
	public static final float DESPAWN_RANGE_SQUARED = 200.0f*200.0f;
	
	//
	// Derives
	//
	public static final int RTTI_ENTITY			= 0;
	public static final int RTTI_PLAYER			= 1;
	public static final int RTTI_ENEMY			= 2;
	public static final int RTTI_ENEMY_TANK		= 3;
	public static final int RTTI_ENEMY_PLANE	= 4;
	public static final int RTTI_ENEMY_HELICOPTER= 5;
	public static final int RTTI_ENEMY_TOWER	= 6;
	public static final int RTTI_BUILDING		= 7;
	public static final int RTTI_OBSTACLE		= 8;
	public static final int RTTI_BULLET			= 9;
	public static final int RTTI_EXPLODE		= 10;
	public static final int RTTI_PARTICLE_EMITTER=11;
	public static final int RTTI_PICKUP			= 12;
	public static final int RTTI_SPAWNER		= 13;
	/**
	 * Count of RTTI values. New values go before it and it must be raised to match.
	 */
	public static final int RTTI_TOTAL			= 14;	
	
	//
	// Flags
	//
	public static final int FLAG_ALIVE					= (1 << 0);	// Object is in play and active
	public static final int FLAG_EXPLODE_SOUND			= (1 << 2);	// Explode this object with sound
	public static final int FLAG_EXPLODE_PARTICLES		= (1 << 3);	// Explode this object with particle effects
	public static final int FLAG_EXPLODE_PARTS			= (1 << 4);	// Explode this object with debris
	public static final int FLAG_HEAVY_TRUCK			= (1 << 5); // Use heavy truck movement model
	public static final int FLAG_MISSILE_CANT_TRACK		= (1 << 6);	// If set target can't be tracked by missiles
	public static final int FLAG_RENDER_SHADOW			= (1 << 7);	// Object can be rendered with a shadow
	public static final int FLAG_HAS_SHADOW_PLANAR		= (1 << 8);	// Object has a low LOD model which can be used to render planar shadows
	public static final int FLAG_ALWAYS_ON_GROUND		= (1 << 9); // Objects with this flag set will snap to the ground when moved
	public static final int FLAG_CAN_DESPAWN			= (1 << 10);// Object can be despawned if it gets too far from the camera
	public static final int FLAG_CAN_SPAWN_PICKUP		= (1 << 11);// Object can spawn a pickup when destroyed
	public static final int FLAG_USE_AVOIDANCE			= (1 << 12);// Object uses avoidance
	public static final int FLAG_TRACKS_TARGET			= (1 << 13);// Object tracks a target, if set need to call setTarget()
	public static final int FLAG_MIRROR_GUNS			= (1 << 14);// Object has two guns - alternates between the two
	public static final int FLAG_FIRES_TARGET_LEVEL		= (1 << 15);// When targeting a target of different height, adjust pitch
	public static final int FLAG_FIRES_RANDOM_OFFSET	= (1 << 16);// Adds random offset to fire aim
	//
	public static final int FLAG_NEWTON_PHYSICS			= (1 << 17);// Object uses Newton's physics model
	public static final int FLAG_TARGET_ATTACKED		= (1 << 18);// If the entity is hit by a bullet, set the bullet's owner as the target
	//
	public static final int FLAG_FULL_VERSION_ONLY		= (1 << 24);		// This entity only spawns in the full version of the game
	//
	public static final int FLAG_SHOW_HELP_PREVIEW		= (1 << 25);		// An object that can exist as a unit rendered for the in game help
	//
	public static final int FLAG_DIRTY_INVLOCAL			= (1 << 31);
	public static final int FLAG_DIRTY_HEADING			= (1 << 30);
	/**
	 * Union of the two dirty bits (31 and 30). A new dirty bit must be added here too, or
	 * onMoved() and onSpawn() will not mark it.
	 */
	public static final int FLAG_DIRTY_ALL				= (0xc0000000);
	//
	// Collide masks + damage masks
	//
	public static final int MASK_COLLIDE_TERRAIN		= (1 << 0);
	public static final int MASK_COLLIDE_FORCEFIELD		= (1 << 1);
	public static final int MASK_COLLIDE_TUNNEL			= (1 << 2);
	public static final int MASK_COLLIDE_WATER			= (1 << 3);
	//
	public static final int MASK_COLLIDE_DAMAGE_MASK	= (0x0000ffff);
	/**
	 * The damage/collide int is split in two halves. Bits 0-15 hold the collide mask and bits
	 * 16-31 hold the damage mask, each read back through MASK_COLLIDE_DAMAGE_MASK.
	 */
	public static final int MASK_COLLIDE_DAMAGE_SHIFT	= 16;

	//
	// Define
	//
	public static class Define
	{
		public int		type;
		public String	typeName;
		public int		flags;
		public int		collideMask;
		public Model	model;
		public Model	shieldModel;
		public float	fDistLOD[] = new float[5];		
		public float	fMaxSpeed;
		public float	fMaxAccel;
		public float	fMaxTurnRate;
		public int		weight;
		public int		maxHealth;
		public int		maxShields;
		public int		points;
		public int		pickupChance;
		public int		pickupList[];
		public int		explodeSoundID;
		public int		explodeParticleType;
		public String	unitName;
		public String	unitDesc;
		
		/**
		 * Load
		 * 
		 * @param memFile
		 * @throws IOException
		 */
		public void load(TankRecon theGame, BinaryReader memFile) throws IOException {
			//
			type			=  memFile.readInt();
			typeName		=  memFile.readString();
			flags			=  memFile.readInt();
			collideMask		=  memFile.readInt();
			model			=  theGame.findModel(memFile.readString()); 
			shieldModel		=  theGame.findModel(memFile.readString()); 
			for( int i = 0; i < fDistLOD.length; i++ ) fDistLOD[i] = memFile.readFloat(); 
			// Max speed, acceleration and turn rate pass through TankRecon.SecondsPerTick, so the
			// entity works with the converted values.
			fMaxSpeed		=  TankRecon.SecondsPerTick(memFile.readFloat()); 
			fMaxAccel		=  TankRecon.SecondsPerTick(memFile.readFloat());
			fMaxTurnRate	=  TankRecon.SecondsPerTick(memFile.readFloat());
			weight			=  memFile.readInt();
			maxHealth  		=  memFile.readInt();
			maxShields 		=  memFile.readInt();
			points	 		=  memFile.readInt();
			pickupChance 	=  memFile.readInt();
			final int pickupListSize = memFile.readInt();
			pickupList  	=  new int[pickupListSize];
			for( int i = 0; i < pickupListSize; i++ ) pickupList[i] = memFile.readInt();
			explodeSoundID 	=  theGame.getApp().getAudioDevice().getBuffer(memFile.readString());
			explodeParticleType = memFile.readInt();
			unitName		=  memFile.readString();
			unitDesc		=  memFile.readString();
			//
			if( theGame.getConfig().getBoolean("tanks.lowres") ) {
				for( int i = 0; i < fDistLOD.length - 1; i++ ) fDistLOD[i] *= 0.45f;
				fDistLOD[fDistLOD.length - 1] *= 0.8f;
			}
		}
	}
	protected Define 	m_Define;

	//
	// Temps
	//
	protected static Vector3f vTmp 			= new Vector3f();
	protected static Vector3f vTmpVel 		= new Vector3f();
	protected static float vAvoid[]			= new float[2];
	protected static float vInvPos[]		= new float[3];
	protected static float vInvDir[]		= new float[3];
	protected static float vFadeColor[]		= { 1.0f, 1.0f, 1.0f, 1.0f };
	protected static Matrix4f TmpMatrix 	= new Matrix4f();
	
	//
	// Data
	//
	protected World					m_World;			// World
	protected int					m_ID;				// World ID
	protected int					m_Type;				// Game type
	protected int					m_Flags;			// Entity flags
	protected WorldFlag				m_WorldFlag; 		// A world flag that can be set from the map editor
	protected int					m_DamageCollideMask;// Damage & collision mask
	protected Model					m_Model;			// Model
	protected Model					m_ShieldModel;		// Shield model
	protected float[]				m_fDistLOD;			// LOD distances
	protected Geom					m_Geom;				// Geom
	protected int					m_LOD;				// Current LOD index
	protected float					m_fFadeLOD;			// Current LOD fade amount
	protected float					m_fMaxSpeed;		// Max speed
	protected float					m_fDesiredSpeed;	// Target speed
	protected float					m_fMaxAccel;		// Max acceleration
	protected float					m_fSpeed;			// Current speed
	protected float					m_fMaxTurnRate;		// Max turn rate
	protected float					m_fDesiredHeading;	// Target heading (radians)
	private float					m_fHeading;			// Current heading (radians)
	private final Matrix4f			m_mInvLocal = new Matrix4f();
	protected final Matrix4f		m_mLocal = new Matrix4f();
	protected int					m_Health;			// Current health (when this reaches 0 the object explodes)
	protected int					m_MaxHealth;		// Maximum health
	protected int					m_Shields;			// Current shield energy
	protected int					m_MaxShields;		// Maximum shield energy
	protected int					m_Weight;			// Weight	
	protected int					m_Points;			// Points awarded to killer
	protected int					m_ExplodeSoundID;	// Explosion sound ID
	protected int					m_ExplodeParticleType; // Explosion particle type
	public int						m_GridCells[];		// World grid cell indexes this entity is registered in	
	public int						m_NumGridCells;		// Number of world grid cell indexes this object is registered in
	public int						m_CollisionTestID;	// Used by World to prevent repeat collision testing
	/**
	 * This is the same array as m_mLocal.e. Writing through it skips the dirty flags, so the
	 * writer must call onMoved() afterwards. Otherwise getInvLocal() and getHeading() return stale
	 * values.
	 */
	public final float[]			LocalArray;			// Direct reference to the local matrix elements
	
	//
	// Navigation data
	//
	protected Entity m_Target;
	
	/**
	 * Constructor
	 *
	 */
	public Entity(World theWorld, int id) {
		m_fDistLOD		= new float[5];
		// Fixed capacity for 25 grid cells. m_NumGridCells is the number in use.
		m_GridCells		= new int[25];
		LocalArray 		= m_mLocal.e;
		//
		m_World 	 	= theWorld;
		m_ID 		 	= id;
	}
	
	/**
	 * On spawn
	 * 
	 */
	public void onSpawn(int type) {
	}
	
	/**
	 * On spawn
	 * 
	 */
	protected void onSpawn(Define def) {
		//
		// Copy define members
		//
		m_Define		= def;
		//
		m_Type 			= def.type;
		// Both dirty bits start set, so the inverse matrix and heading are computed on first use.
		m_Flags 		= FLAG_DIRTY_ALL | FLAG_ALIVE | def.flags;
		m_DamageCollideMask = def.collideMask; 
		m_Model 		= def.model;
		m_ShieldModel 	= def.shieldModel;
		for( int i = 0; i < m_fDistLOD.length; i++ ) {
			m_fDistLOD[i] = def.fDistLOD[i];
		}
		m_fMaxSpeed 	= def.fMaxSpeed;
		m_fMaxAccel 	= def.fMaxAccel;
		m_fMaxTurnRate 	= def.fMaxTurnRate;
		m_MaxHealth 	= def.maxHealth;
		m_MaxShields 	= def.maxShields;
		m_Weight 		= def.weight;
		m_Points 		= def.points;
		m_ExplodeSoundID= def.explodeSoundID; 
		m_ExplodeParticleType = def.explodeParticleType;
		//
		// Setup defaults
		//
		m_fHeading 		= 0.0f;
		m_mLocal.loadIdentity();
		m_mInvLocal.loadIdentity();
		if( m_Model != null ) {
			m_Geom 		= m_Model.geom;
		} else {
			m_Geom 		= null;
		}
		//
		m_LOD 			= 0;
		m_fFadeLOD 		= 1.0f;
		m_fSpeed 		= 0.0f;
		m_fDesiredSpeed = 0.0f;
		m_fDesiredHeading = 0.0f;
		m_Health 		= m_MaxHealth;
		m_Shields 		= m_MaxShields;
		m_NumGridCells 	= 0;
		//
		m_Target 		= null;
		m_WorldFlag     = null;
	}
	
	/**
	 * Save game
	 * 
	 * @param memFile
	 * @throws IOException
	 */
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		//
		memFile.writeInt		( m_Type );
		memFile.writeInt		( m_Flags );
		memFile.writeInt		( m_DamageCollideMask );
		memFile.writeString		( (m_Model != null ? m_Model.name : null) ); 
		memFile.writeString		( (m_ShieldModel != null ? m_ShieldModel.name : null) ); 
		// The write order here must match onLoadGame() field for field. Any field added to one
		// must be added to the other at the same position.
		for( int i = 0; i < m_fDistLOD.length; i++ ) {
			memFile.writeFloat ( m_fDistLOD[i] );
		}
		// These values are already converted by SecondsPerTick in Define.load(), so onLoadGame()
		// reads them back without converting again.
		memFile.writeFloat		( m_fMaxSpeed );
		memFile.writeFloat		( m_fMaxAccel );
		memFile.writeFloat		( m_fMaxTurnRate );
		memFile.writeInt		( m_MaxHealth );
		memFile.writeInt		( m_MaxShields );
		memFile.writeInt		( m_Weight );
		memFile.writeInt		( m_Points );
		// This stores the audio buffer ID resolved at define load, not the sound's name.
		memFile.writeInt		( m_ExplodeSoundID );
		memFile.writeInt		( m_ExplodeParticleType );
		//
		memFile.writeFloat		( m_fHeading );
		memFile.writeMatrix4x3f	( m_mLocal );	
		//
		memFile.writeInt		( m_LOD );
		memFile.writeFloat 		( m_fFadeLOD );
		memFile.writeFloat 		( m_fSpeed );
		memFile.writeFloat		( m_fDesiredSpeed );
		memFile.writeFloat 		( m_fDesiredHeading );
		memFile.writeInt 		( m_Health );
		memFile.writeInt 		( m_Shields ); 
		//
		// Grid cells
		//
		memFile.writeInt	( m_NumGridCells );
		for( int i = 0; i < m_NumGridCells; i++ ) {
			memFile.writeInt( m_GridCells[i] );
		}
		//
		// World flag and target
		//
		memFile.writeString( (m_WorldFlag != null ? m_WorldFlag.getName() : null) );
		// The target is stored by entity ID, with -1 when there is none. onLoadGame() resolves it
		// through m_World.getEntity().
		memFile.writeInt( (m_Target != null ? m_Target.getID() : -1) );
	}

	/**
	 * Load game
	 * 
	 * @param memFile
	 * @throws IOException
	 */
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		//
		m_Define 		= null;
		m_Type 			= memFile.readInt();
		m_Flags 		= memFile.readInt();
		m_DamageCollideMask = memFile.readInt();
		m_Model 		= theGame.findModel(memFile.readString());
		m_ShieldModel 	= theGame.findModel(memFile.readString());
		for( int i = 0; i < m_fDistLOD.length; i++ ) {
			m_fDistLOD[i] = memFile.readFloat();
		}
		m_fMaxSpeed 	= memFile.readFloat();
		m_fMaxAccel 	= memFile.readFloat();
		m_fMaxTurnRate 	= memFile.readFloat();
		m_MaxHealth 	= memFile.readInt();
		m_MaxShields 	= memFile.readInt();
		m_Weight 		= memFile.readInt();
		m_Points 		= memFile.readInt();
		m_ExplodeSoundID 	= memFile.readInt(); 
		m_ExplodeParticleType = memFile.readInt();	
		//
		m_fHeading 		= memFile.readFloat();
		memFile.readMatrix4x3f(m_mLocal);
		//
		if( m_Model != null ) {
			m_Geom 		= m_Model.geom;
		} else {
			m_Geom 		= null;
		}	
		m_LOD 			= memFile.readInt();
		m_fFadeLOD 	    = memFile.readFloat();
		m_fSpeed 		= memFile.readFloat();
		m_fDesiredSpeed = memFile.readFloat();
		m_fDesiredHeading = memFile.readFloat();
		m_Health 		= memFile.readInt();
		m_Shields 		= memFile.readInt();
		//
		// Grid cells
		//
		m_NumGridCells 	= memFile.readInt();
		// m_GridCells holds 25 entries, so a saved count above 25 cannot be restored.
		for( int i = 0; i < m_NumGridCells; i++ ) {
			m_GridCells[i] = memFile.readInt();
		}
		//
		// World flag and target
		//
		m_WorldFlag = m_World.getLevel().findWorldFlag(memFile.readString());
		m_Target = m_World.getEntity(memFile.readInt());
		//
		m_CollisionTestID = -1;
		//
		enableFlags( FLAG_DIRTY_ALL );
	}
	
	/**
	 * On despawn
	 * 
	 */
	public void onDespawn() {
		//
		if( m_NumGridCells > 0 ) {
			m_World.getWorldGrid().remove(this);
		}
	}
	
	/**
	 * Clean inverted matrix
	 */
	private void cleanInvLocal() {
		// InvertOrtho assumes the rotation part is orthonormal. A scaled local matrix would give a
		// wrong inverse.
		if( (m_Flags & FLAG_DIRTY_INVLOCAL) != 0 ) {
			MathUtils.InvertOrtho(m_mLocal.e, m_mInvLocal.e);
			m_Flags &= ~FLAG_DIRTY_INVLOCAL;
		}
	}
	
	/**
	 * Clean heading
	 */
	private void cleanHeading() {
		if( (m_Flags & FLAG_DIRTY_HEADING) != 0 ) {
			//
			// If something goes upside down then heading calculation will be wrong
			//
			float m[] = m_mLocal.e;
			// Heading comes from the second matrix row, the forward axis also used by
			// getVelocity().
			m_fHeading = MathUtils.VecToHeading(m[4], m[5]);
			m_Flags &= ~FLAG_DIRTY_HEADING;
		}
	}
	
	/**
	 * Set LOD values
	 * 
	 * @param l0
	 * @param l1
	 * @param l2
	 * @param l3
	 * @param l4
	 */
	protected void setLODValues( float l0, float l1, float l2, float l3, float l4 ) {
		m_fDistLOD[0] = l0;
		m_fDistLOD[1] = l1;
		m_fDistLOD[2] = l2;
		m_fDistLOD[3] = l3;
		m_fDistLOD[4] = l4;	
	}
	
	/**
	 * Update current LOD
	 */
	protected void updateLOD() {
		//
		final Camera camera = m_World.getGame().getActiveCamera(); 
		if( camera != null ) {
			//
			// Square 2D distance to the camera
			//
			final float camMatrix[] = camera.getWorld().e;
			final float fDiffX = camMatrix[12] - LocalArray[12];
			final float fDiffY = camMatrix[13] - LocalArray[13];
			// Only X and Y are used, so height differences never change the LOD.
			final float fSqrDist = (fDiffX*fDiffX + fDiffY*fDiffY); 
			//
			// Find current LOD index
			//
			int NewLOD;
			// m_LOD becomes the first index whose distance covers the camera, so the distances
			// must ascend. With 50/100/150/200/250, a camera at 70 units (4900 squared) gives LOD
			// 1. Beyond every entry the index is 5, which onRender() treats as hidden.
			for( NewLOD = 0; NewLOD < 5; NewLOD++ ) {
				if( fSqrDist <= (m_fDistLOD[NewLOD] * m_fDistLOD[NewLOD]) ) 
					break;				
			}
			
			// Set new LOD index
			m_LOD = NewLOD;
			
			// Despawn object if we're too far away
			if( isFlagEnabled(FLAG_CAN_DESPAWN) && 
				 fSqrDist > Entity.DESPAWN_RANGE_SQUARED ) {
				// The explode and pickup flags are cleared before onExplode(), so a despawn makes
				// no sound, particles, debris or pickup. The level is still notified.
				clearFlags(FLAG_ALIVE|FLAG_EXPLODE_SOUND|FLAG_EXPLODE_PARTICLES|FLAG_EXPLODE_PARTS|FLAG_CAN_SPAWN_PICKUP);
				onExplode();
			}
		}
	}

	//
	// Built in sound effect
	//
	private static final float SOUND_ATTENUATION = 150.0f;  
	private static final float SOUND_ATTENUATION_SQUARED = SOUND_ATTENUATION * SOUND_ATTENUATION;
	/**
	 * Play sound effect
	 * 
	 * @param id
	 */
	protected void playSoundEffect(final int id, final int priority) {
		//
		// Don't bother trying to play sound effects if we're far away
		//
		if( id != -1 ) {
			final TankRecon game = m_World.getGame();
			// Unlike updateLOD(), this assumes an active camera exists.
			final float fSqrDist = game.getActiveCamera().getSquareDistTo2D(this);
			if( fSqrDist < SOUND_ATTENUATION_SQUARED ) {
				float fVolume = 1.0f - (FastMath.sqrtf(fSqrDist) / SOUND_ATTENUATION);
				fVolume = fVolume*fVolume;
				game.playEffect(id, fVolume, false, priority);
			}
		}
	}
	
	/**
	 * Spawn particle effect
	 * 
	 * @param type
	 */
	protected ParticleEmitter spawnParticleEffect(int type) {
		//
		if( type >= 0 ) {
			final ParticleEmitter emitter = (ParticleEmitter)m_World.getParticles().spawn(type);
			if( emitter != null ) {
				emitter.setLocal(m_mLocal);
				emitter.setRadius(m_Geom.getRadius2d());
				return emitter;
			}
		}
		return null;
	}
	
	/**
	 * Get RTTI
	 * 
	 * @return RTTI
	 */
	public int getRTTI() { return RTTI_ENTITY; }
	
	/**
	 * Get object ID
	 * 
	 * @return Object ID
	 */
	public int getID() { return m_ID; }

	/**
	 * @return object type 
	 */
	public int getType() { return m_Type; }
	
	/**
	 * Get object definition
	 * 
	 * @return object define
	 */
	public Define getDefine() { return m_Define; }
	
	/**
	 * Get entity flags
	 * 
	 * @return Entity flags
	 */
	public final int getFlags() { return m_Flags; }
	public final boolean isFlagEnabled( int flags ){ return (m_Flags & flags) != 0; };
	public final void enableFlags( int flags ){ m_Flags |= flags; };
	public final void clearFlags( int flags ){ m_Flags &= ~flags; };
	
	/**
	 * @param worldFlag 
	 */
	public final void setWorldFlag(WorldFlag worldFlag) { m_WorldFlag = worldFlag; }
	
	/**
	 * @return WorldFlag
	 */
	public final WorldFlag getWorldFlag() { return m_WorldFlag; }
	
	/**
	 * Set the collide mask
	 * 
	 * @param mask 
	 */
	public final void setCollideMask(int mask) { 
		// This only ORs bits in and never clears any. Removing a collide bit has to be done on
		// m_DamageCollideMask directly.
		m_DamageCollideMask |= (MASK_COLLIDE_DAMAGE_MASK & mask);
	}
	
	/**
	 * Get collide mask
	 * 
	 * @return collide mask
	 */
	public final int getCollideMask() { 
		return m_DamageCollideMask & MASK_COLLIDE_DAMAGE_MASK; 
	}
	
	/**
	 * Set damage mask
	 * 
	 * @param mask
	 */
	public final void setDamageMask(int mask) { 
		// Same as setCollideMask: only adds bits. Input above 16 bits is cut off before the shift,
		// so it cannot spill into bit 32.
		m_DamageCollideMask |= (MASK_COLLIDE_DAMAGE_MASK & mask) << MASK_COLLIDE_DAMAGE_SHIFT;
	}
	
	/**
	 * Get damage mask
	 * 
	 * @return damage mask
	 */
	public final int getDamageMask() {
		// The arithmetic shift copies bit 31 into the upper bits. The mask strips that back to the
		// 16 damage bits, so a damage mask with bit 15 set still reads back positive.
		return (m_DamageCollideMask >> MASK_COLLIDE_DAMAGE_SHIFT) & MASK_COLLIDE_DAMAGE_MASK;
	}

	/**
	 * Get model
	 * 
	 * @return Model
	 */
	public final Model getModel() { return m_Model; }

	/**
	 * Get geom
	 * 
	 * @return Geom
	 */
	public final Geom getGeom() { return m_Geom; }

	/**
	 * @param fSpeed
	 */
	public void setMaxSpeed( float fSpeed ) { m_fMaxSpeed = fSpeed; };

	/**
	 * @return max speed
	 */
	public float getMaxSpeed() { return m_fMaxSpeed; };

	/**
	 * @return max turn rate
	 */
	public float getMaxTurnRate() { return m_fMaxTurnRate; };

	/**
	 * @param fSpeed
	 */
	public void setSpeed( float fSpeed ) { m_fSpeed = fSpeed; };
	
	/**
	 * @return current speed
	 */
	public float getSpeed() { return m_fSpeed; };

	/**
	 * @return weight
	 */
	public final int getWeight() { return m_Weight; }

	/**
	 * @return current health
	 */
	public int getHealth() { return m_Health; };

	/**
	 * @return max health
	 */
	public int getMaxHealth() { return m_MaxHealth; };

	/**
	 * @param health
	 */
	public void setHealth( int health ) { m_Health = health; };

	/**
	 * @param value
	 */
	public void addHealth( int value ) {
		//
		m_Health += value;
		if( m_Health > m_MaxHealth ) {
			m_Health = m_MaxHealth;
		}
	}
	
	/**
	 * @return max shields
	 */
	public int getMaxShields() { return m_MaxShields; };
	
	/**
	 * @return shields
	 */
	public int getShields() { return m_Shields; };
	
	/**
	 * @param shields
	 */
	public void setShields( int shields ) { m_Shields = shields; };

	/**
	 * @param value
	 */
	public void addShields( int value ) {
		//
		m_Shields += value;
		if( m_Shields > m_MaxShields ) {
			m_Shields = m_MaxShields;
		}
	}

	/**
	 * @return points
	 */
	public int getPoints() { return m_Points; };

	/**
	 * @param score
	 */
	public void addScore( int score ) {

	}
	
	/**
	 * @param target
	 */
	public void setTarget( Entity target ) { m_Target = target; };

	/**
	 * @return target
	 */
	public Entity getTarget() { return m_Target; };

	/**
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setPos( float x, float y, float z ) { 
		m_mLocal.e[12] = x;
		m_mLocal.e[13] = y;
		m_mLocal.e[14] = z;
		// Only the translation changed, so the cached heading stays valid and only the inverse is
		// dirtied.
		onMoved(FLAG_DIRTY_INVLOCAL);
	};

	/**
	 * Set local matrix.
	 */
	public void setLocal(Matrix4f m) {
		m_mLocal.set(m);
		onMoved(FLAG_DIRTY_ALL);
	}
	
	/**
	 * @return the local matrix. WARNING: do not modify.
	 */
	public final Matrix4f getLocal() { return m_mLocal; }
	
	/**
	 * @return inverse local matrix.
	 */
	public final Matrix4f getInvLocal() { 
		cleanInvLocal();
		return m_mInvLocal;
	}

	/**
	 * @param fHeading
	 */
	public final void setHeading( float fHeading ) { 
		//
		m_fHeading = MathUtils.NormalizeHeading(fHeading);
		MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.e);
		// The heading is set directly, so only the inverse needs rebuilding.
		m_Flags &= ~FLAG_DIRTY_HEADING;
		onMoved(FLAG_DIRTY_INVLOCAL);
	}
	
	/**
	 * @return heading in radians
	 */
	public final float getHeading() { 
		cleanHeading();
		return m_fHeading;
	};

	/**
	 * Get current velocity vector.
	 */
	public Vector3f getVelocity() {
		vTmpVel.x = m_mLocal.e[4] * m_fSpeed;
		vTmpVel.y = m_mLocal.e[5] * m_fSpeed;
		vTmpVel.z = m_mLocal.e[6] * m_fSpeed;
		return vTmpVel;
	}
	
	/**
	 * Get world space offset information that allows the camera to be
	 * attached to this object.
	 * 
	 * @return Attachment point
	 */
	public Matrix4f getCameraAttachPoint() {
		// A new matrix is allocated on every call.
		Matrix4f mOffset = new Matrix4f();
		mOffset.loadIdentity();
		return mOffset;
	}

	/**
	 * Place the entity as close to the terrain as it can be
	 * 
	 * @param x
	 * @param y
	 */
	public void place( final float x, final float y, final float fOffsetZ ) {
		// The identity load zeroes the translation, so z ends up as the geom's third extent plus
		// fOffsetZ, whatever x and y are.
		m_mLocal.loadIdentity();
		float matrix[] = m_mLocal.e;
		matrix[12] = x;
		matrix[13] = y;
		matrix[14] += m_Geom.getExtents()[2] + fOffsetZ;
		onMoved(FLAG_DIRTY_ALL);
	}

	/**
	 * Place the entity as close to the terrain as it can be
	 * 
	 * @param m
	 * @param fOffsetZ
	 */
	public void place( Matrix4f m, final float fOffsetZ ) {
		m_mLocal.set(m);
		float matrix[] = m_mLocal.e;
		// Z is overwritten, not added to, which matches the other place(): the third extent plus
		// fOffsetZ.
		matrix[14] = m_Geom.getExtents()[2] + fOffsetZ;
		onMoved(FLAG_DIRTY_ALL);
	}
	
	/**
	 * @param target
	 * @return Squared distance to target
	 */
	public final float squareDistTo( Entity target ) {
		final float[] matA = m_mLocal.e;
		final float[] matB = target.getLocal().e;
		float fDiffX = (matB[12] - matA[12]);
		float fDiffY = (matB[13] - matA[13]);
		float fDiffZ = (matB[14] - matA[14]);
		return (fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ);
	}

	/**
	 * @return Squared distance to target in 2D
	 */
	public final float squareDistToTarget2d() {
		final float[] matA = m_mLocal.e;
		// Requires a non-null m_Target, as does headingToTarget().
		final float[] matB = m_Target.getLocal().e;
		float fDiffX = (matB[12] - matA[12]);
		float fDiffY = (matB[13] - matA[13]);
		return (fDiffX*fDiffX + fDiffY*fDiffY);
	}

	/**
	 * @return Current heading to target
	 */
	public final float headingToTarget() {
		final float[] matA = m_mLocal.e;
		final float[] matB = m_Target.getLocal().e;
		float fDiffX = (matB[12] - matA[12]);
		float fDiffY = (matB[13] - matA[13]);
		return MathUtils.VecToHeading(fDiffX, fDiffY);
	}

	/**
	 * Turn to desired heading
	 */
	public final void turnToDesiredHeading() {
		cleanHeading();
		// The small tolerance avoids rebuilding the matrix when the entity is already on its
		// heading.
		if( FastMath.fabsf(m_fDesiredHeading - m_fHeading) > 0.0001f ) {
			m_fHeading = MathUtils.TurnToHeading(m_fHeading, m_fDesiredHeading, m_fMaxTurnRate);
			MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.e);
			onMoved(FLAG_DIRTY_INVLOCAL);
		}
	}

	/**
	 * Ray cast against this object
	 * 
	 * @param rec
	 */
	public void rayCastOBB( RayCastRec rec ) {
		//
		// Ensure endpoint is within bound sphere
		//
		float[] matrix = m_mLocal.e;
		float fDiffX = rec.vPosStart[0] - matrix[12];
		float fDiffY = rec.vPosStart[1] - matrix[13];
		float fDiffZ = rec.vPosStart[2] - matrix[14];
		float fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ;
		// Coarse reject test: the ray can reach the object only if its start lies within the bound
		// radius plus the ray length of the centre. Despite the name, the sum is squared on the
		// next line.
		float fSqrRadius = m_Geom.m_fRadius + rec.fLength;
		fSqrRadius *= fSqrRadius;
		if( fSqrDist <= fSqrRadius ) {
			// Test slab intersections
			cleanInvLocal();
			final float[] mInvLocal = m_mInvLocal.e;
			// The ray is moved into model space so the box test can use the axis-aligned geom
			// min/max.
			MathUtils.TransformPoint4x3(mInvLocal, rec.vPosStart, vInvPos);
			MathUtils.TransformPoint3x3(mInvLocal, rec.vDir, vInvDir);
			float fDist = MathUtils.DistanceRayAABB(vInvPos, vInvDir, m_Geom.getMin(), m_Geom.getMax());
			// Only hits within the ray length and closer than the current best are kept. Casting
			// over many entities therefore leaves the nearest one, provided rec.fDistCollide
			// starts large.
			if( fDist >= 0.0f && fDist <= rec.fLength && fDist < rec.fDistCollide ) {
				rec.bCollide = true;
				rec.fDistCollide = fDist;
				rec.collider = this;
			}
		}
	}
	
	/**
	 * Find the closest target in view
	 * 
	 * @param rec
	 */
	public void closestTargetInView(ClosestRec rec) {
		//
		if( (m_Flags & FLAG_MISSILE_CANT_TRACK) == 0 ) {
			final float[] matrix = m_mLocal.e;
			//
			// Get square distance to target
			//
			float fDiffX = matrix[12] - rec.fPosX;
			float fDiffY = matrix[13] - rec.fPosY;
			float fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY; 
			if( fSqrDist < rec.fSqrDist ) {
				//
				// Get distance to target
				//
				float fDist = FastMath.sqrtf(fSqrDist);
				// A zero distance is skipped to avoid dividing by zero, which also excludes an
				// entity at the search origin.
				if( fDist > 0.0f ) {
					//
					// Normalize to target
					//
					fDiffX /= fDist;
					fDiffY /= fDist;
					//
					// Directly infront?
					//
					float d = (rec.fDirX * fDiffX + rec.fDirY * fDiffY);
					// The dot product equals the cosine of the angle to the entity only if
					// rec.fDirX/fDirY is a unit vector.
					if( d > rec.fCosFOV ) {						
						//
						// Clear line of sight?
						//
						if( m_World.hasLineOfSight(rec.fPosX, rec.fPosY, matrix[12], matrix[13], 5) ) {
							//
							// Closest so far
							//
							rec.fSqrDist = fSqrDist;
							rec.closest = this;
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Test bounding sphere overlap with another object
	 * 
	 * @param other
	 */
	public boolean collideSphereWithSphere( Entity other ) {
		//
		// Compare center distance with the sum of the radii
		//
		float[] matThis = m_mLocal.e;
		float[] matOther = other.getLocal().e;
		float fDiffX = matOther[12] - matThis[12];
		float fDiffY = matOther[13] - matThis[13];
		float fDiffZ = matOther[14] - matThis[14];
		float fSqrRadius = m_Geom.m_fRadius + other.getGeom().m_fRadius;
		fSqrRadius *= fSqrRadius;
		float fSqrDist = fDiffX*fDiffX + fDiffY*fDiffY + fDiffZ*fDiffZ;
		// Uses the 3D distance. Spheres that just touch count as colliding.
		return fSqrDist <= fSqrRadius; 
	}
	
	/**
	 * Update the entity
	 * 
	 * @param tick
	 * @return Returns false if the entity was not updated
	 */
	public boolean onUpdate( int tick ) {
		//
		// Only update entities that are alive
		//
		if( (m_Flags & FLAG_ALIVE) == 0 ) {
			return false;
		}
		//
		// Update current LOD
		//
		if( ((m_ID + tick) % 10) == 0 ) {
			updateLOD();
		}
		return true;
	}
	
	/**
	 * Render the object
	 */
	public void onRender( TanksSceneJob rJob ) {
		//
		final float matrix[] = m_mLocal.e;
		//
		// Hidden state?
		//
		if( m_LOD >= 5 ) {
			//
			// Current fade LOD?
			//
			if( m_fFadeLOD > 0.0f ) {
				//
				// Update fade LOD
				//
				m_fFadeLOD -= 0.02f;
				if( m_fFadeLOD < 0.0f ) {
					m_fFadeLOD = 0.0f;
				} else {
					//
					// Frustum cull
					//
					if( rJob.m_Camera.isSphereInFrustum(matrix, m_Geom.m_fRadius) ) {
						vFadeColor[3] = m_fFadeLOD;
						rJob.pushAlphaModel(m_Model, 4, matrix, vFadeColor);
					}
				}
			}
			
		} else {
			//
			// Display or fade in?
			//
			if( m_fFadeLOD < 1.0f ) {
				//
				// Fade in
				//
				m_fFadeLOD += 0.02f;
				if( m_fFadeLOD > 1.0f ) {
					m_fFadeLOD = 1.0f;
				}
				// 
				// Frustum cull
				//
				if( rJob.m_Camera.isSphereInFrustum(matrix, m_Geom.m_fRadius) )  {
					vFadeColor[3] = m_fFadeLOD;
					rJob.pushAlphaModel(m_Model, m_LOD, matrix, vFadeColor);
				} else {
					// If the entity is off screen while fading in, the fade snaps straight to
					// fully visible.
					m_fFadeLOD = 1.0f;
				}
			} else {
				//
				// Frustum cull
				//
				if( rJob.m_Camera.isSphereInFrustum(matrix, m_Geom.m_fRadius) ) {
					rJob.pushModel(m_Model, m_LOD, matrix);
				}
			}
		}
		//
		// Render shadow
		//
		onRenderShadow(rJob);	
	}
	
	/**
	 * Render only shadows for this object
	 */
	public void onRenderShadow(TanksSceneJob rJob) {
		//
		// Explicitly asks for a shadow
		//
		if( m_LOD <= 2 && (m_Flags & FLAG_RENDER_SHADOW) != 0 ) {
			//
			final int shadowDetailMode = rJob.getShadowDetail();
			if( shadowDetailMode != 0 ) {
				//
				float[] m = m_mLocal.e;
				//
				// Render shadow blob?
				//
				if( shadowDetailMode == 1 ) {
					//
					// Frustum cull
					//
					if( m_Model.shadow != null &&
						rJob.m_Camera.isSphereInFrustum(m, m_Geom.m_fRadius*1.15f) ) {
						rJob.pushShadowBlob(m_Model, m);
					}
				} else {
					//
					// Render planar shadow meshes?	
					//
					if( (m_Flags & FLAG_HAS_SHADOW_PLANAR) != 0 ) {
						//
						// Frustum cull
						//
						if( rJob.m_Camera.isSphereInFrustum(m, m_Geom.m_fRadius*2.0f) ) {
							//
							// Render model shadow meshes
							//
							Model.MeshSet lod = m_Model.lods[m_LOD+1];
							for( int i = 0; i < lod.meshes.length; i++ ) {
								Model.Mesh mesh = lod.meshes[i];
								// Mesh flag bit 1 marks a mesh with its own local transform, which
								// is combined with the entity matrix in the shared TmpMatrix.
								if( (mesh.flags & 1) != 0 ) {
									Matrix4f.mul(m_mLocal, mesh.mLocal, TmpMatrix);
									rJob.pushShadowPlanar(m_Model, mesh, TmpMatrix.e);
								} else {
									rJob.pushShadowPlanar(m_Model, mesh, m);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Render grid cells for this object
	 * 
	 * @param rJob
	 */
	public void onRenderGridCells(SceneJob rJob) {
	}
	
	/**
	 * On moved
	 */
	public void onMoved() {
		m_Flags |= FLAG_DIRTY_ALL;
	}
	
	/**
	 * On moved
	 * 
	 * @param flags
	 */
	public void onMoved( int flags ) {
		m_Flags |= flags;
	}
	
	/**
	 * On collision
	 * 
	 * @param entity
	 */
	public void onCollision( Entity entity ) {
	}
	
	/**
	 * Take damage
	 * 
	 * @param damage
	 */
	public void onDamage( int damage ) {
		//
		// Take damage if we're alive
		//
		if( isFlagEnabled(FLAG_ALIVE) ) {
			// Shields absorb damage first and the excess comes off health. For example, shields 10
			// and damage 25 leave shields 0 and take 15 from health.
			m_Shields -= damage;
			if( m_Shields < 0 ) {
				m_Health += m_Shields;
				m_Shields = 0;
			}
			// Health is clamped to 0 when the entity explodes. onHitByBullet() relies on exactly 0
			// to detect a kill.
			if( m_Health <= 0 ) {
				m_Health = 0;
				onExplode();
			}
		}	
	}
	
	/**
	 * Hit by bullet
	 * 
	 * @param bullet
	 * @param damage
	 */
	public void onHitByBullet( Bullet bullet, int damage ) {
		//
		// Take damage
		//
		onDamage(damage);
		//
		// Award points to shooter if killed
		//
		if( m_Health == 0 ) {
			final Entity shooter = bullet.getOwner();
			if( shooter != null ) shooter.addScore(m_Points);
			// On a kill the bullet's own sound and particles are turned off, leaving only the
			// target's explosion effects.
			bullet.clearFlags(FLAG_EXPLODE_SOUND|FLAG_EXPLODE_PARTICLES);
		}
		//
		// Set as the target for the attacker?
		//
		if( isFlagEnabled(FLAG_TARGET_ATTACKED) ) {
			final Entity attacker = bullet.getOwner();
			if( attacker != null ) {
				m_Target = attacker;
			}
		}
		//
		// Explode the bullet
		bullet.onExplode();
	}
	
	/**
	 * I hit someone else
	 */
	public void onMyBulletHit(Entity entity) {
	}

	/**
	 * Explode the object. Turns off the alive flag, stops the object and plays
	 * the explosion effects enabled by its flags.
	 */
	public void onExplode() {
		//
		clearFlags(FLAG_ALIVE);
		m_fSpeed = 0.0f;
		//
		// Explode with sound?
		//
		if( isFlagEnabled(FLAG_EXPLODE_SOUND) ) {
			//
			// Play explosion sound
			//
			playSoundEffect(m_ExplodeSoundID, 20);
		}
		//
		// Explode with particles?
		//
		if( isFlagEnabled(FLAG_EXPLODE_PARTICLES) ) {
			spawnParticleEffect(m_ExplodeParticleType);
		}
		//
		// Explode with parts?
		// 
		if( isFlagEnabled(FLAG_EXPLODE_PARTS) ) {
			final Exploding explodeFx = (Exploding)m_World.getExploding().spawn(0);
			if( explodeFx != null ) {
				explodeFx.start(this);
			}
		}
		//
		// Notify level
		//
		m_World.getLevel().onEntityExplode(this);	
	}
		
	/**
	 * @return Name of this object
	 */
	@Override
	public String toString() {
		return m_Define.typeName + "[" + m_ID + "]";
	}

	/** 
	 * Get the unit name
	 * 
	 * @return The name of this object
	 */
	public String getUnitName() {
		return m_Define.unitName;
	}
	
	/** 
	 * Get the unit description
	 * 
	 * @return A description of this object
	 */
	public String getUnitDescription() {
		return m_Define.unitDesc;
	}
	
	/**
	 * Rotate the object. Used for unit preview screen.
	 * 
	 * @param mRot The rotation matrix to apply
	 */
	public void unitRotatePreview(Matrix4f mRot) {
		Matrix4f.mul(m_mLocal, mRot, m_mLocal);
		onMoved(FLAG_DIRTY_ALL);
	}
	
	/**
	 * @return true if this entity only spawns in the full version of the game
	 */
	public boolean isFullVersionOnly() {
		return ((m_Define.flags & Entity.FLAG_FULL_VERSION_ONLY) != 0); 
	}
	
	/**
	 * @return pickup chance
	 */
	public int getPickupChance() {
		return m_Define.pickupChance;
	}
	
	/**
	 * @return Pickup list
	 */
	public int[] getPickupList() {
		return m_Define.pickupList;
	}
}
