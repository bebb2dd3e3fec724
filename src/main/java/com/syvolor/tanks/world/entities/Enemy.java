/*
 * Base for enemy entities. It adds a firing definition read from binary data, fields for a
 * numbered state machine, and shootTarget, which spawns a bullet from the world's enemy bullet
 * list and places it at a per-type gun offset. Save and load handle the firing and state fields in
 * one fixed order after the base data. Callers act on an enemy through changeState and
 * shootTarget.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/** This class acts as a base for entities of a similar type and kind. */
public class Enemy extends Entity
{
	//-----------------------------------------------------------------------------------------------------------------
	// Public Constants
	//-----------------------------------------------------------------------------------------------------------------
	
    public static class Define extends Entity.Define
    {
    	public int bulletType;
    	public float[] vBulletOffset = new float[3];
    	public float[] vBulletRandOffset = new float[3];
    	public float fBulletPitch;
    	public int fireDelayTicks;
    	public int reloadDelayTicks;
    	
        /** {@inheritDoc} */
        public void load(TankRecon game,BinaryReader memFile) throws IOException
        {
            super.load(game,memFile);
	        this.bulletType = memFile.readInt();
	    	// Each offset is read into its existing three-element array.
	    	memFile.read(this.vBulletOffset);
	    	memFile.read(this.vBulletRandOffset);
	    	this.fBulletPitch = memFile.readFloat();
	    	// Both delays are stored in seconds and converted to ticks with
	    	// TankRecon.Seconds2Ticks.
	    	this.fireDelayTicks = TankRecon.Seconds2Ticks(memFile.readFloat());
	    	this.reloadDelayTicks = TankRecon.Seconds2Ticks(memFile.readFloat());	        
        }        
    }    
    
	//-----------------------------------------------------------------------------------------------------------------
	// Public Constructor
	//-----------------------------------------------------------------------------------------------------------------
	public Enemy(World theWorld,int id)
	{
		super(theWorld,id);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------------------------	
	
	/** {@inheritDoc} */
    public int getRTTI() { return 2; }
    
    /** {@inheritDoc} */
    protected void onSpawn(Define define)
    {	    
	    super.onSpawn(define);
	   	m_FireCount = 0;
	    m_LastFireTick = 0;
	    // State starts at 0, and the state tick and timer start at -1. m_StatePrev is not reset
	    // here.
	    m_State = 0;
	    m_StateTick = -1;
	    m_StateTimer = -1;
	}
	
	/** {@inheritDoc} */
    @Override
    public void onSaveGame(com.syvolor.odin.io.BinaryWriter memFile) throws IOException
    {   	
    	super.onSaveGame(memFile);
    	
    	// The order of these fields must match onLoadGame.
    	memFile.writeInt(m_FireCount);
    	memFile.writeInt(m_LastFireTick);
    	memFile.writeInt(m_StatePrev);
    	memFile.writeInt(m_State);
    	memFile.writeInt(m_StateTick);
    	memFile.writeInt(m_StateTimer);
    }  
    
    /** {@inheritDoc} */
    @Override
    public void onLoadGame(TankRecon theGame,com.syvolor.odin.io.BinaryReader memFile) throws IOException
    {
	    super.onLoadGame(theGame,memFile);
	    	    
        m_FireCount = memFile.readInt();
	    m_LastFireTick = memFile.readInt();
	    m_StatePrev = memFile.readInt();
	    m_State = memFile.readInt();
	    m_StateTick = memFile.readInt();
	    m_StateTimer = memFile.readInt();
    }    
	
	//-----------------------------------------------------------------------------------------------------------------
	// Protected Methods
	//-----------------------------------------------------------------------------------------------------------------	
	
	/** Hook for detailed AI messages; does nothing here. */
	protected void verbose(String message)
	{
	}
	
	/**
	 * Keeps the old state in m_StatePrev and sets m_StateTick back to -1, the value it gets on
	 * spawn. m_StateTimer is left unchanged.
	 */
	public void changeState(int state)
	{
		m_StatePrev = m_State;
		m_State = state;
		m_StateTick = -1;
	}
	
	public boolean shootTarget(int tick,Matrix4f mOrient)
	{
		Define def = (Define)getDefine();
		// When the enemy bullet list yields no bullet, the method returns false and leaves the
		// fire count and fire tick unchanged.
		Bullet bullet = (Bullet)m_World.getEnemyBullets().spawn(def.bulletType);
		if(bullet != null)
		{
			float[] mLocal = m_mLocal.e;
			float fPosX = mLocal[12]; float fPosY = mLocal[13]; float fPosZ = mLocal[14];
			
			// Calculate bullet position.
			vOffsetLocal[0] = def.vBulletOffset[0];
			vOffsetLocal[1] = def.vBulletOffset[1];
			vOffsetLocal[2] = def.vBulletOffset[2];
			
			// Set bullet orientation.
			bullet.setLocal(mOrient);
			
			// Set bullet parameters.
			bullet.setOwner(this,MathUtils.bit(1) | getDamageMask());
			bullet.setTarget(m_Target);
			bullet.setPitch(def.fBulletPitch);
			bullet.playSoundEffect(bullet.getFireSound(),10);
			
			if(isFlagEnabled(FLAG_MIRROR_GUNS))			
			{
				// m_FireCount is tested before it is incremented, so shot 0 uses the normal offset
				// and shot 1 the mirrored one.
				if((m_FireCount & 0x1) != 0)
				{
					// Odd shots fire from the mirrored offset.
					vOffsetLocal[0] *= -1.0f;
					m_LastFireTick = tick;
				}
				else
				{
					// Even shots wait for the reload delay.
					m_LastFireTick = tick - def.fireDelayTicks + def.reloadDelayTicks;
				}
			}
			else
			{
				m_LastFireTick = tick;
			}
			
			Matrix4f mBullet = bullet.getLocal();
			if(isFlagEnabled(FLAG_FIRES_TARGET_LEVEL))
			{
				// MatrixLookZeroZ is applied to the bullet's matrix, and the spawn height comes
				// from the target instead of this enemy, so this path needs m_Target.
				MathUtils.MatrixLookZeroZ(mBullet.e);					
				fPosZ = m_Target.getLocal().e[14];
			}
			
			if(isFlagEnabled(FLAG_FIRES_RANDOM_OFFSET))
			{
				RandomMT rand = m_World.getRand();
				float[] vRandOffset = def.vBulletRandOffset;
				// Each component gets a random value between minus and plus the define's limit. It
				// is added after mirroring, so the flip does not change the jitter.
				vOffsetLocal[0] += rand.nextFloat(-vRandOffset[0],vRandOffset[0]);
				vOffsetLocal[1] += rand.nextFloat(-vRandOffset[1],vRandOffset[1]);
				vOffsetLocal[2] += rand.nextFloat(-vRandOffset[2],vRandOffset[2]);
			}
			
			// Move bullet.
			MathUtils.TransformPoint3x3(mOrient.e,vOffsetLocal,vOffsetWorld);
			bullet.setPos(vOffsetWorld[0] + fPosX,vOffsetWorld[1] + fPosY,vOffsetWorld[2] + fPosZ);
			
			// Increment fire count.
			++m_FireCount;
			
			return true;
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// Private Constant Attributes
	//-----------------------------------------------------------------------------------------------------------------
	
	protected int m_State,m_StatePrev,m_StateTick,m_StateTimer;
	protected int m_LastFireTick,m_FireCount;
	/**
	 * Static scratch vectors shared by every Enemy and refilled on each shot.
	 */
	protected static float[] vOffsetLocal = new float[3]; 
	protected static float[] vOffsetWorld = new float[3];
}
