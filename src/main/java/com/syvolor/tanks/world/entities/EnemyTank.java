/*
 * Runs a ground enemy as a per-tick state machine. Each tick, onUpdate refreshes the squared
 * distance to the target every 10 ticks and dispatches to the chase, shoot-at, circle, parked or
 * path handler; the handler sets a desired heading and speed, which are then ramped, adjusted for
 * avoidance, turned toward and moved along. Chase hands off to shoot-at inside attack range,
 * shoot-at and circle alternate on random timers, and both fall back to chase when the target
 * leaves range. Per-type tuning comes from the static Define table, which loadDefines must fill
 * before any tank spawns or loads a save.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;

import java.io.IOException;

public class EnemyTank extends Enemy {
	
	/**
	 * Adds track and wheel animation rates and the bounds of the random shoot-at duration to the
	 * base define; these four floats are read after the base fields, in this order.
	 */
	public static class Define extends Enemy.Define {
		public float	fWheelsSpeedMod;
		public float 	fTracksSpeedMod;
		public float	shootAtMinSecs;
		public float	shootAtMaxSecs;
		
		@Override
		public void load(TankRecon game, BinaryReader memFile) throws IOException {
			super.load(game, memFile);			
			fWheelsSpeedMod = memFile.readFloat();
			fTracksSpeedMod = memFile.readFloat();
			shootAtMinSecs = memFile.readFloat();
			shootAtMaxSecs = memFile.readFloat();
		}
	}
	
	public static final int STATE_DUMB = 0;
	public static final int STATE_CHASE = 1;
	public static final int STATE_SHOOTAT = 2;
	public static final int STATE_CIRCLE = 3;
	public static final int STATE_PARKED = 4;
	public static final int STATE_FOLLOW_PATH = 5;
	public static final int STATE_FOLLOW_PATH_ALWAYS = 6;
	public static final int STATE_TOTAL = 7;
	
	
	/**
	 * Counted down by 1 on each render in which the tank is inside the frustum, so it measures
	 * visible frames; it also sets the full-strength point of the shield fade.
	 */
	public static final float SHIELD_EFFECT_DURATION = 60f;
	/**
	 * Compared against a squared distance, so a tank arrives once it is within 4 units of a flag.
	 */
	public static final float FLAG_ARRIVE_SQR_DIST = 16f;
	/**
	 * Scratch arrays shared by every tank for the shield draw; the alpha in vColor and the matrix
	 * are overwritten on each use.
	 */
	private static float[] vColor = new float[]{ 1f, 1f, 1f, 1f };
	private static float[] mShields = new float[16];
	
	/**
	 * Velocity carried between ticks under Newton physics; only the x and y components are
	 * updated.
	 */
	private float[]		m_vForce;
	private float		m_fTrackCoords;
	private float		m_fWheelsRot;
	private float		m_fShieldDuration;
	private float		m_fSqrDistTarget;
	private float		m_fAttackSqrRange;
	private float		m_fCircleMod;
	/**
	 * The distance recorded at the previous chase timeout check; changeState resets it to
	 * Float.MAX_VALUE so that the first check after a state change cannot fail.
	 */
	private float		m_fLastChaseSqrDist;
	private String		m_PathName;
	private int			m_PathIndex;
	private WorldFlag	m_PathFlag;
	
	
	public EnemyTank(World theWorld, int id) {
		super(theWorld, id);
		m_vForce = new float[3];
	}

	public int getRTTI() { return 3; }
	
	public void onSpawn(int type) {
		onSpawn(TypeDefs[type]);
	}
	
	protected void onSpawn(Define def) {
		super.onSpawn(def);
		m_fTrackCoords = 0;
		m_fWheelsRot = 0;
		m_fShieldDuration = 0f;
		m_vForce[0] = 0; m_vForce[1] = 0; m_vForce[2] = 0;
		m_fSqrDistTarget = 0f;
		// 90% of the squared bullet range is about 94.9% of the linear range; for example, a
		// fMaxSqrRange of 10000 (range 100) gives 9000, roughly 94.9 units.
		m_fAttackSqrRange = Bullet.getDefine(def.bulletType).fMaxSqrRange * 0.9f;
		m_fCircleMod = 0f;
		m_fLastChaseSqrDist = Float.MAX_VALUE;
		m_PathName = null;
		m_PathIndex = -1;
		m_PathFlag = null;
		changeState(STATE_DUMB);
	}

	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);
		memFile.writeFloat(m_fTrackCoords);
		memFile.writeFloat(m_fWheelsRot);
		memFile.writeFloat(m_fShieldDuration);
		memFile.write(m_vForce);
		memFile.writeFloat(m_fSqrDistTarget);
		memFile.writeFloat(m_fAttackSqrRange);
		memFile.writeFloat(m_fCircleMod);
		memFile.writeFloat(m_fLastChaseSqrDist);
		memFile.writeString(m_PathName);
		memFile.writeInt(m_PathIndex);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);
		// Restores the define from the static table before reading this class's fields; the reads
		// must mirror the write order in onSaveGame.
		m_Define = TypeDefs[m_Type];
		m_fTrackCoords = memFile.readFloat();
		m_fWheelsRot = memFile.readFloat();
		m_fShieldDuration = memFile.readFloat();
		memFile.read(m_vForce);
		m_fSqrDistTarget = memFile.readFloat();
		m_fAttackSqrRange = memFile.readFloat();
		m_fCircleMod = memFile.readFloat();
		m_fLastChaseSqrDist = memFile.readFloat();
		m_PathName = memFile.readString();
		m_PathIndex = memFile.readInt();
		// The flag itself is not saved, so it is looked up again by name plus index; for example,
		// "gate" and 2 give "gate2".
		m_PathFlag = m_World.getLevel().findWorldFlag(m_PathName + m_PathIndex);
	}
	
	/**
	 * Moves to the next numbered flag; a missing flag leaves m_PathFlag null, which
	 * onUpdateFollowPath turns into parking.
	 */
	private void nextFlag() {
		m_PathIndex++;
		m_PathFlag = m_World.getLevel().findWorldFlag(m_PathName + m_PathIndex);
	}
	
	/**
	 * Starts at index -1 so that nextFlag lands on index 0, for example "route0"; the speed is set
	 * straight to maximum, so no ramp-up is needed.
	 */
	public void followPathAlways(String pathName) {
		m_PathName = pathName;
		m_PathIndex = -1;
		m_PathFlag = null;
		m_fSpeed = m_fMaxSpeed;
		nextFlag();
		changeState(STATE_FOLLOW_PATH_ALWAYS);
	}
	
	/**
	 * Steers toward the current flag and cuts forward drive while the flag is more than 90 degrees
	 * off, so the tank turns in place; on arrival it notifies the level before advancing.
	 */
	private void onUpdateFollowPath() {
		if (m_PathFlag == null) {
			changeState(STATE_PARKED);
			return;
		}
		float fHeading = getHeading();
		float[] mMe = m_mLocal.e;
		float[] mFlag = m_PathFlag.getTransform().e;
		float fDiffX = mFlag[12] - mMe[12];
		float fDiffY = mFlag[13] - mMe[13];
		m_fDesiredHeading = MathUtils.VecToHeading(fDiffX, fDiffY);
		if (MathUtils.HeadingDiff(fHeading, m_fDesiredHeading) > 90f)
			m_fDesiredSpeed = 0f;
		else
			m_fDesiredSpeed = m_fMaxSpeed;
		if (fDiffX*fDiffX + fDiffY*fDiffY < FLAG_ARRIVE_SQR_DIST) {
			m_World.getLevel().onArrivedWorldFlag(this, m_PathFlag);
			nextFlag();
		}
	}
	
	/**
	 * Drives at the target and fires only when reloaded, within bullet range and aimed within 15
	 * degrees; while too far off heading it stops and turns.
	 */
	private void onUpdateChase(int tick) {
		m_fDesiredHeading = headingToTarget();
		float fHeadingDiff = MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading);
		if (fHeadingDiff > 90f)
			m_fDesiredSpeed = 0f;
		else {
			Define def = (Define)getDefine();
			m_fDesiredSpeed = m_fMaxSpeed;
			if ((tick - m_LastFireTick) > def.fireDelayTicks) {
				if (m_fSqrDistTarget < Bullet.getDefine(def.bulletType).fMaxSqrRange && fHeadingDiff < 15f) {
					shootTarget(tick, m_mLocal);
				}
			}
		}
		if (m_fSqrDistTarget <= m_fAttackSqrRange) {
			// A dot product above 0.5 between the forward axes (elements 4 to 6 of each matrix)
			// means they point within about 60 degrees of each other, assuming unit axes.
			if (m_Target.getSpeed() > TankRecon.SecondsPerTick(5f) && MathUtils.Dot3f(m_mLocal.e, 4, m_Target.getLocal().e, 4) > 0.5f) {
				// Target is moving in roughly the same direction, keep chasing
				return;
			}
			changeState(STATE_SHOOTAT);
		}		
		// At LOD above 2, every CHASE_TIMOUT_DURATION state ticks, a tank that has not closed
		// distance since the last sample removes itself; clearing the alive, explosion-effect and
		// pickup flags first makes onExplode silent and dropless.
		if (m_LOD > 2 && (m_StateTick % CHASE_TIMOUT_DURATION == 0)) {
			if (m_fSqrDistTarget >= m_fLastChaseSqrDist) {
				clearFlags(FLAG_ALIVE | FLAG_EXPLODE_SOUND | FLAG_EXPLODE_PARTICLES | FLAG_EXPLODE_PARTS | FLAG_CAN_SPAWN_PICKUP);
				onExplode();
			}
			m_fLastChaseSqrDist = m_fSqrDistTarget;
		}
	}
	
	/**
	 * The first tick picks a random duration between shootAtMinSecs and shootAtMaxSecs and stops
	 * the tank; after that duration it circles. Until then it aims each tick, even on the tick it
	 * switches back to chase.
	 */
	private void onUpdateShootAt(Define def, int tick) {
		if (m_StateTick == 0) {
			m_StateTimer = m_World.randSecondsInTicks(def.shootAtMinSecs, def.shootAtMaxSecs);
			m_fDesiredSpeed = 0f;
		}
		else if (m_StateTick >= m_StateTimer)
			changeState(STATE_CIRCLE);
		else {
			if (m_fSqrDistTarget >= m_fAttackSqrRange)
				changeState(STATE_CHASE);
			m_fDesiredHeading = headingToTarget();
			float fHeadingTolerance;
			if ((tick - m_LastFireTick) > def.fireDelayTicks) {
				if (m_fSqrDistTarget < Bullet.getDefine(def.bulletType).fMaxSqrRange) {
					// The tolerance is loose (10 degrees) for a target moving faster than 0.5 and
					// tight (1 degree) for a near-stationary one.
					fHeadingTolerance = m_Target.getSpeed() > 0.5f ? 10f : 1f;
					if (MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < fHeadingTolerance)
						shootTarget(tick, m_mLocal);
				}
			}
		}
	}
	
	/**
	 * The first tick picks a 3 to 5 second timer, doubled under Newton physics, and fixes a
	 * heading offset of DirToHeading times 90 degrees for the whole circle; later ticks drive at
	 * full speed along the target bearing plus that offset.
	 */
	private void onUpdateCircle() {
		float fHeading = getHeading();
		m_fDesiredHeading = headingToTarget();
		if (m_StateTick == 0) {
			m_StateTimer = m_World.randSecondsInTicks(3f, 5f);
			if (isFlagEnabled(FLAG_NEWTON_PHYSICS))
				m_StateTimer <<= 1;
			m_fCircleMod = MathUtils.NormalizeHeading(MathUtils.DirToHeading(fHeading, m_fDesiredHeading) * 90f);
		}
		else if (m_StateTick >= m_StateTimer)
			changeState(STATE_SHOOTAT);
		else {
			m_fDesiredHeading = MathUtils.NormalizeHeading(m_fDesiredHeading + m_fCircleMod);
			m_fDesiredSpeed = m_fMaxSpeed;
			if (m_fSqrDistTarget > m_fAttackSqrRange)
				changeState(STATE_CHASE);
		}
	}
	
	private void onUpdateParked() {
		if (m_StateTick == 0)
			m_fDesiredSpeed = 0f;
	}
	
	/**
	 * Every state change restarts the chase timeout sampling.
	 */
	public void changeState(int state) {
		super.changeState(state);
		m_fLastChaseSqrDist = Float.MAX_VALUE;
	}
	
	/**
	 * Any new target puts the tank straight into chase.
	 */
	public void setTarget(Entity target) {
		super.setTarget(target);
		changeState(STATE_CHASE);
	}
	
	/**
	 * Returns false only when the base update does; dumb tanks neither move nor resolve
	 * collisions.
	 */
	public boolean onUpdate(int tick) {
		if (!super.onUpdate(tick))
			return false;
		if (m_State == STATE_DUMB)
			return true;
		
		Define def = (Define)getDefine();
		m_StateTick++;
		boolean bMove = false;
		boolean bNewtonPhysics = isFlagEnabled(FLAG_NEWTON_PHYSICS);
		if (bNewtonPhysics) {
			// Newton momentum decays by 0.01% per tick.
			m_vForce[0] *= 0.9999f;
			m_vForce[1] *= 0.9999f;
		}

		float[] mLocal = m_mLocal.e;
		// Distance to target is only refreshed every 10 ticks
		if (m_Target != null && m_StateTick % 10 == 0) {
			float[] mTarget = m_Target.getLocal().e;
			float fDiffX = mTarget[12] - mLocal[12];
			float fDiffY = mTarget[13] - mLocal[13];
			m_fSqrDistTarget = fDiffX*fDiffX + fDiffY*fDiffY;
		}
		
		switch(m_State) {
			case STATE_CHASE: onUpdateChase(tick); break;
			case STATE_SHOOTAT: onUpdateShootAt(def, tick); break;
			case STATE_CIRCLE: onUpdateCircle(); break;
			case STATE_PARKED: onUpdateParked(); break;
			case STATE_FOLLOW_PATH: case STATE_FOLLOW_PATH_ALWAYS : onUpdateFollowPath(); break;
		}
		
		float fSpeed = m_fSpeed;
		// Accel
		if (m_fDesiredSpeed > fSpeed) {
			fSpeed += m_fMaxAccel;
			if (fSpeed > m_fDesiredSpeed)
				fSpeed = m_fDesiredSpeed;
		}
		// Decel
		else if (m_fDesiredSpeed < fSpeed) {
			// Braking is 1.5 times acceleration; with a max accel of 0.02, speed rises by 0.02 per
			// tick and falls by 0.03, clamped to the desired speed.
			fSpeed -= m_fMaxAccel * 1.5f;
			if (fSpeed < m_fDesiredSpeed)
				fSpeed = m_fDesiredSpeed;
		}
		
		// Speeds within ±0.001 count as stopped.
		if (fSpeed < -0.001f || fSpeed > 0.001f)
			bMove = true;
		// Newton: keep moving while a residual force remains
		if (!bMove && bNewtonPhysics) {
			if (MathUtils.Dot2f(m_vForce) > 0.001f)
				bMove = true;
		}
		
		m_fSpeed = fSpeed;
		
		if (bMove && isFlagEnabled(FLAG_USE_AVOIDANCE)) {
			// When the grid reports an obstacle within 25 units, the desired heading becomes the
			// forward axis plus the avoidance vector, normalised; a zero-length sum leaves the
			// heading unchanged.
			if (m_World.getWorldGrid().avoidWorld(mLocal, vAvoid, 25f, getCollideMask())) {
				float fDirX = mLocal[4] + vAvoid[0];
				float fDirY = mLocal[5] + vAvoid[1];
				float fMag = FastMath.sqrtf(fDirX*fDirX + fDirY*fDirY);
				if (fMag > 0) {
					m_fDesiredHeading = MathUtils.VecToHeading(fDirX / fMag, fDirY / fMag);
				}
			}
		}		
		
		// Turning happens even when not moving, after all heading overrides are applied.
		turnToDesiredHeading();
		
		// Move
		if (bMove) {
			if (bNewtonPhysics) {
				// Accelerate
				m_vForce[0] += mLocal[4] * m_fSpeed;
				m_vForce[1] += mLocal[5] * m_fSpeed;
				// Clamp to max speed
				float fMagForce = MathUtils.Mag3f(m_vForce);
				if (fMagForce > 0f && fMagForce > m_fMaxSpeed) {
					float fScale = m_fMaxSpeed / fMagForce;
					m_vForce[0] *= fScale;
					m_vForce[1] *= fScale;
				}
				// Move
				mLocal[12] += m_vForce[0];
				mLocal[13] += m_vForce[1];
			}
			else {
				// Non-Newton movement follows the full forward axis, including z.
				mLocal[12] += mLocal[4] * m_fSpeed;
				mLocal[13] += mLocal[5] * m_fSpeed;
				mLocal[14] += mLocal[6] * m_fSpeed;
			}
			onMoved();
		}
		// Collisions are resolved every tick, whether or not the tank moved.
		m_World.resolveCollisions(this);
		return true;
	}
	
	public void onRender(TanksSceneJob rJob) {
		if (m_LOD < 5) {
			Define def = (Define)getDefine();
			float[] mLocal = m_mLocal.e;
			if (rJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.m_fRadius)) {
				// Track and wheel animation advance only while visible; a track coordinate above 0
				// is shifted down by 1 (0.3 becomes -0.7), and wheel rotation wraps at 360.
				m_fTrackCoords += m_fSpeed * def.fTracksSpeedMod;
				if (m_fTrackCoords > 0f)
					m_fTrackCoords -= 1f;
				m_fWheelsRot += m_fSpeed * def.fWheelsSpeedMod;
				if (m_fWheelsRot > 360f)
					m_fWheelsRot -= 360f;
				rJob.pushTank(m_Model, m_LOD, m_fTrackCoords, m_fWheelsRot, mLocal);
				// Shield effect
				m_fShieldDuration -= 1f;
				if (m_fShieldDuration > 0f && m_ShieldModel != null) {
					System.arraycopy(mLocal, 0, mShields, 0, 16);
					mShields[14] = -0.5f;
					// Alpha fades linearly from 0.75; for example, 30 of 60 frames left gives
					// 0.375.
					vColor[3] = (m_fShieldDuration / SHIELD_EFFECT_DURATION) * 0.75f;
					rJob.pushAlphaModel(m_ShieldModel, 0, mShields, vColor);
				}
			}
			// The shadow is pushed even when the body fails the frustum test.
			onRenderShadow(rJob);
		}
	}
	
	public void onCollision(Entity e) {
		super.onCollision(e);
		// A tank flagged as a heavy truck deals 1 damage to a player on contact.
		if (e.getRTTI() == RTTI_PLAYER && isFlagEnabled(FLAG_HEAVY_TRUCK)) {
			e.onDamage(1);
		}
		// DUMB and FOLLOW_PATH_ALWAYS are absent from this switch, so contact never pulls a tank
		// off a forced path.
		switch(m_State) {
			case STATE_CHASE:
			case STATE_SHOOTAT:
			case STATE_CIRCLE:
			case STATE_PARKED:
			case STATE_FOLLOW_PATH:
				if (e.equals(m_Target))
					changeState(STATE_CIRCLE);
				break;
		}
	}
	
	public void onDamage(int damage) {
		// Checked before the base applies the damage, so the effect restarts only while shields
		// remain.
		if (damage > 0 && m_Shields > 0)
			m_fShieldDuration = SHIELD_EFFECT_DURATION;
		super.onDamage(damage);
	}

	/**
	 * In the same states as onCollision, a bullet that hits anything other than the target sends
	 * the tank to circle.
	 */
	public void onMyBulletHit(Entity e) {
		switch(m_State) {
			case STATE_CHASE:
			case STATE_SHOOTAT:
			case STATE_CIRCLE:
			case STATE_PARKED:
			case STATE_FOLLOW_PATH:
				// Bullet hit something other than the target
				if (!e.equals(m_Target))
					changeState(STATE_CIRCLE);
				break;				
		}
	}
	
	
	// Statics
	public static final int CHASE_TIMOUT_DURATION = TankRecon.Seconds2Ticks(10f);
	/**
	 * Indexed by each define's own type value, not by read order.
	 */
	private static Define[] TypeDefs;
	
	/**
	 * Each define is stored at its type index, so any index no define names stays null.
	 */
	public static Entity.Define[] loadDefines(TankRecon game, BinaryReader memFile) throws IOException {
		int numTypes = memFile.readInt();
		TypeDefs = new Define[numTypes];
		for (int i=0; i<numTypes; ++i) {
			Define def = new Define();
			def.load(game, memFile);
			TypeDefs[def.type] = def;
		}
		return TypeDefs;
	}
	
	public static int getNumDefines() {
		return TypeDefs.length;
	}

	public static Define getDefine(int type) { return TypeDefs[type]; }

	/**
	 * Returns the matching index, which equals the type because defines are stored by type, or -1
	 * when no name matches.
	 */
	public static int typeFromName(String name) {
		for (int i=0; i<TypeDefs.length; ++i) {
			if (name.equals(TypeDefs[i].typeName))
				return i;
		}
		return -1;
	}
}
