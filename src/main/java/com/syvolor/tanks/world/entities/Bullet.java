/*
 * Moves a projectile one ray-cast step per update, can steer it toward a target with two PID
 * controllers, and passes hits to the struck entity and to the owner. loadDefines reads the
 * definitions into a static table, and onSpawn and onLoadGame look them up there by type. A
 * shooter spawns a bullet and then calls setOwner, setTarget and setPitch. onUpdate then drives
 * the bullet until its life ticks run out. onRender draws either the bullet's model or a colored
 * line from where it was at the start of the last update.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.RayCastRec;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Bullet extends Entity
{
	//-----------------------------------------------------------------------------------------------------------------
	// Public Constants
	//-----------------------------------------------------------------------------------------------------------------
	
    public static class Define extends Entity.Define
	{	 
		public int maxLifeTicks;    
		public int damage;
		public float fMaxRange;
		public float fMaxSqrRange;
		public int fireSoundID;	
		public byte[] vColor0 = new byte[4];
		public byte[] vColor1 = new byte[4];
	
		public Define()
		{				
		}
		
		/** {@inheritDoc} */
		public void load(TankRecon game,BinaryReader memFile) throws IOException
		{						
			super.load(game,memFile);
			// Lifetime is read in seconds, scaled by 30 and truncated: 1.5 s gives 45 ticks.
			this.maxLifeTicks = (int)(memFile.readFloat() * 30f);
			this.damage = memFile.readInt();	
			this.fireSoundID = game.getApp().getAudioDevice().getBuffer(memFile.readString());
			// Range is the distance covered over the whole life at fMaxSpeed, which the base load
			// must already have set. For example, 45 ticks at speed 2 give 90, and the squared
			// value 8100 allows distance checks without a square root.
			this.fMaxRange = this.maxLifeTicks * this.fMaxSpeed;
			this.fMaxSqrRange = this.fMaxRange * this.fMaxRange; 
			for(int i=0; i<4; ++i)
				this.vColor0[i] = (byte)memFile.readInt();
			for(int i=0; i<4; ++i)
				this.vColor1[i] = (byte)memFile.readInt();
		}
	}        
	
	//-----------------------------------------------------------------------------------------------------------------
	// Public Constructor
	//-----------------------------------------------------------------------------------------------------------------
	public Bullet(World theWorld,int id)
	{
		super(theWorld,id);
		// The ray-cast entity mask has bits 9 through 12 cleared and every other bit set.
		m_RayCast.entityMask = ~(MathUtils.bit(9) |
								 MathUtils.bit(10) |
								 MathUtils.bit(11) |
								 MathUtils.bit(12));
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------------------------	
	
	/** {@inheritDoc} */
    public int getRTTI() { return 9; }
    	
	/** {@inheritDoc} */
    @Override
    public void onSpawn(int type) 
    { 
    	onSpawn(TypeDefs[type]); 
    }
	
    /** {@inheritDoc} */
    protected void onSpawn(Define define)
    {    
    	super.onSpawn(define);
    	m_MaxLifeTicks = define.maxLifeTicks;    	    	
    	m_Damage = define.damage;
		m_FireSoundID = define.fireSoundID;
		// Owner and damage mask stay empty until setOwner is called. With a zero mask every hit
		// deals 0 damage.
		m_Owner = null;
		m_DamageMask = 0x0;
		m_LifeTicks = 0;
    	m_fSpeed = m_fMaxSpeed;
		m_fPitch = 0f;		
		// Both controllers are retuned and cleared so that each spawn starts with no accumulated
		// controller state.
		m_HeadingPID.tune(1f,0.5f,1f);
		m_PitchPID.tune(1f,0.5f,1f);
		m_HeadingPID.clear();
		m_PitchPID.clear();		    	
    }
    
    /** {@inheritDoc} */
    @Override
    public void onSaveGame(com.syvolor.odin.io.BinaryWriter memFile) throws IOException
    {   	
    	super.onSaveGame(memFile);
    	
    	// The write order must match the read order in onLoadGame field for field.
    	memFile.writeInt(m_MaxLifeTicks);    	    	
    	memFile.writeInt(m_Damage);
		memFile.writeInt(m_FireSoundID);
    	// The owner is saved as its ID, or as -1 when there is none, and onLoadGame turns it back
    	// into an entity through m_World.getEntity.
    	memFile.writeInt(m_Owner != null ? m_Owner.getID() : -1);
    	memFile.writeInt(m_DamageMask);
    	memFile.writeInt(m_LifeTicks);
    	memFile.writeFloat(m_fPitch);
		m_HeadingPID.onSaveGame(memFile);
		m_PitchPID.onSaveGame(memFile);
    	memFile.write(m_vPrevPos);    	    	
    }  
    
    /** {@inheritDoc} */
    @Override
    public void onLoadGame(TankRecon theGame,com.syvolor.odin.io.BinaryReader memFile) throws IOException
    {
    	super.onLoadGame(theGame,memFile);

    	// The define is fetched again from the static table by m_Type, so loadDefines must have
    	// run first.
    	m_Define = TypeDefs[m_Type];
    	m_MaxLifeTicks = memFile.readInt();
    	m_Damage = memFile.readInt();
		m_FireSoundID = memFile.readInt();
    	m_Owner = m_World.getEntity(memFile.readInt());
    	m_DamageMask = memFile.readInt();
    	m_LifeTicks = memFile.readInt();
    	m_fPitch = memFile.readFloat();
		m_HeadingPID.onLoadGame(theGame,memFile);
		m_PitchPID.onLoadGame(theGame,memFile);
    	memFile.read(m_vPrevPos);    	    	
    }	
    
    /**
     * Sets who fired the bullet and which colliders it damages: bit n of damageMask turns on
     * damage for colliders whose getRTTI returns n.
     */
    public void setOwner(Entity owner,int damageMask)
    {
    	m_Owner = owner;
    	m_DamageMask = damageMask;
    }
    
    public Entity getOwner() { return m_Owner; }
    
    public void setPitch(float fPitch) { m_fPitch = fPitch; }
    
    public int getDamage() { return m_Damage; }
    public int getFireSound() { return m_FireSoundID; }
    
	/** {@inheritDoc} */
	@Override
	public boolean onUpdate(int tick)
	{
		if(!super.onUpdate(tick))
			return false;
	
		// The counter is incremented before the test, so with a limit of 45 the bullet moves on
		// updates 1 to 45 and is killed on update 46. That matches fMaxRange when the speed stays
		// at maximum.
		if(++m_LifeTicks > m_MaxLifeTicks)
		{
			// Bullet time expired.
			clearFlags(FLAG_ALIVE);
			return false;
		}
		
		float[] mLocal = m_mLocal.e;
		if(isFlagEnabled(FLAG_TRACKS_TARGET) && m_Target != null)
		{
			float[] mTarget = m_Target.getLocal().e;
			float fPosX = mLocal[12]; float fPosY = mLocal[13]; float fPosZ = mLocal[14];
			float fDiffX = mTarget[12] - fPosX;
			float fDiffY = mTarget[13] - fPosY;
			float fDiffZ = mTarget[14] - fPosZ;
			// The heading error is the shortest signed turn to the target, and the PID output is
			// clamped to plus or minus m_fMaxTurnRate per tick.
			float fHeadingTo = MathUtils.VecToHeading(fDiffX,fDiffY);
			float fHeading = getHeading();
			float fHeadingRate = m_HeadingPID.update(MathUtils.ShortestDirToHeading(fHeading,fHeadingTo));
			fHeadingRate = MathUtils.clamp(fHeadingRate,-m_fMaxTurnRate,m_fMaxTurnRate);
			fHeading += fHeadingRate;
			
			// The pitch goal comes from the same helper, given the height difference and the
			// horizontal distance instead of X and Y.
			float fPitchTo = MathUtils.VecToHeading(fDiffZ,FastMath.sqrtf(fDiffX * fDiffX + fDiffY * fDiffY));
			float fPitchRate = m_PitchPID.update(MathUtils.ShortestDirToHeading(m_fPitch,fPitchTo));
			fPitchRate = MathUtils.clamp(fPitchRate,-m_fMaxTurnRate,m_fMaxTurnRate);
			m_fPitch = MathUtils.NormalizeHeading(m_fPitch + fPitchRate);
			
			// The orientation is rebuilt as a Z rotation by the negated heading. Pitch is then
			// applied about the first axis, which is read back from the same array after that
			// rotation has been written.
			m_mLocal.loadAxisAngle(0f,0f,1f,FastMath.toRadians(-fHeading));
			mPitch.loadAxisAngle(mLocal[0],mLocal[1],mLocal[2],FastMath.toRadians(m_fPitch));
			Matrix4f.mul(mPitch,m_mLocal,m_mLocal);
			// The position captured before the rebuild is written back into the translation
			// elements.
			mLocal[12] = fPosX;
			mLocal[13] = fPosY;
			mLocal[14] = fPosZ;
		}
		
		// Save previous position for rendering a bullet trail.
		System.arraycopy(mLocal,12,m_vPrevPos,0,3);
			
		// Raycast to next position and check for collisions.
		System.arraycopy(mLocal,12,m_RayCast.vPosStart,0,3);
		// Elements 4 to 6 give the travel direction, and the ray is one tick's movement long at
		// m_fSpeed.
		System.arraycopy(mLocal,4,m_RayCast.vDir,0,3);
		m_RayCast.fLength = m_fSpeed;		
		// Excluding the owner keeps the bullet from hitting the entity that fired it. The result
		// fields are reset before every cast.
		m_RayCast.exclude = m_Owner;
		m_RayCast.collideMask = getCollideMask();
		m_RayCast.bCollide = false;
		m_RayCast.fDistCollide = Float.MAX_VALUE;
		m_RayCast.collider = null;
		m_RayCast.idxCell = -1;
		m_World.rayCast(m_RayCast);
		
		float fRayLength;
		if(!m_RayCast.bCollide)
			fRayLength = m_RayCast.fLength;
		else
		{
			// On a hit the bullet stops 0.1 short of the hit point, with a floor of 0: a hit at
			// 0.05 gives -0.05, so the bullet does not move.
			fRayLength = m_RayCast.fDistCollide - 0.1f;
			if(fRayLength < 0f)
				fRayLength = 0f;
		}
		
		// Move the bullet.
		float[] fRayDir = m_RayCast.vDir;
		mLocal[12] += fRayDir[0] * fRayLength;
		mLocal[13] += fRayDir[1] * fRayLength;
		mLocal[14] += fRayDir[2] * fRayLength;
		onMoved();
		
		// Check collision.
		Entity collider = m_RayCast.collider;
		if(collider != null)
		{
			// Hit an entity!
			int damage = (m_DamageMask & (0x1 << collider.getRTTI())) != 0 ? m_Damage : 0;
			collider.onHitByBullet(this,damage);
			if(m_Owner != null)
				m_Owner.onMyBulletHit(collider);
		}
		else if(m_RayCast.idxCell != -1 || mLocal[14] < 0f)
		{
			// Hit a cell or dropped below zero height.
			onExplode();
		}
		
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onRender(TanksSceneJob rJob)
	{
		// Without a model, the bullet is drawn as a line from the previous position to the current
		// one using the define's two colors.
		if(m_Model != null)
			super.onRender(rJob);
		else			
		{
			float[] mLocal = m_mLocal.e;
			vLine[0] = m_vPrevPos[0];
			vLine[1] = m_vPrevPos[1];
			vLine[2] = m_vPrevPos[2];
			vLine[3] = mLocal[12];
			vLine[4] = mLocal[13];
			vLine[5] = mLocal[14];
			Define define = (Define)getDefine();
			rJob.pushLine(vLine,0,vLine,3,define.vColor0,define.vColor1);
		}
	}
	
	public static Entity.Define[] loadDefines(TankRecon game,com.syvolor.odin.io.BinaryReader reader) throws IOException
    {
    	int numTypes = reader.readInt();
    	TypeDefs = new Define[numTypes];
		for(int index=0; index<numTypes; index++)
		{
			Define def = new Define();
			def.load(game,reader);
			TypeDefs[def.type] = def;
		}
		return TypeDefs;
    }
    
    public static int getNumDefines() { return TypeDefs.length; }
	public static Define getDefine(int type) { return TypeDefs[type]; }
	
	public static Define getDefine(String typeName) 
	{ 
		return TypeDefs[typeFromName(typeName)]; 
	}
    
    public static int typeFromName(String name)
	{
		for(int index=0; index<TypeDefs.length; index++)
		{
			if(name.equals(TypeDefs[index].typeName))
				return index;
		}
		return -1;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Private Constant Attributes
	//-----------------------------------------------------------------------------------------------------------------
	
	private static Define[] TypeDefs;
	/**
	 * Static scratch storage shared by every Bullet and refilled on each use.
	 */
	private static Matrix4f mPitch = new Matrix4f();
	private static float[] vLine = new float[6];
	private int m_MaxLifeTicks;
	private int m_Damage;
	private int m_FireSoundID;
	private Entity m_Owner;
	private int m_DamageMask;
	private int m_LifeTicks;    
	private float m_fPitch;
	private RayCastRec m_RayCast = new RayCastRec();
	private PIDCntrl m_HeadingPID = new PIDCntrl(2);
	private PIDCntrl m_PitchPID = new PIDCntrl(2);
	/**
	 * Position at the start of the last update. It is the start of the trail line and is saved
	 * with the game.
	 */
	private float[] m_vPrevPos = new float[3];
}
