/*
 * Flies an enemy aircraft with a small state machine: it idles in STATE_DUMB until a target is
 * set, then cycles through retreat, attack, strafe and firing. Each onUpdate measures the offset
 * to the target and lets the current state handler set a desired heading, altitude and range, and
 * retune the two PID controllers. It then bends the heading away from nearby terrain and entities.
 * The PIDs turn heading and altitude errors into clamped turn and pitch rates, from which roll,
 * the orientation matrix and the next position are built. Per-type tuning comes from the static
 * TypeDefs table, which loadDefines must fill before any plane spawns or loads.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyPlane extends Enemy {

    /**
     * Per-type tuning read from the defines stream. Each state has its own altitude, end-range
     * band, avoid range and six PID gains.
     */
    public static class Define extends Enemy.Define {
        public float fMaxPitchRate;
        public float fRollModifier;
        public float retreatMinSecs;
        public float retreatMaxSecs;
        public float retreatAltitude;
        public float retreatAvoidRange;
        /**
         * Gains for one state: indices 0 to 2 tune the heading controller and 3 to 5 the pitch
         * controller, as tunePIDs applies them.
         */
        public float[] retreatPID = new float[6];
        public float attackMinDistEnd;
        public float attackMaxDistEnd;
        public float attackAltitude;
        public float attackAvoidRange;
        public float[] attackPID = new float[6];
        public float strafeMinDistEnd;
        public float strafeMaxDistEnd;
        public float strafeAltitude;
        public float strafeAvoidRange;
        public float[] strafePID = new float[6];
        public float firingMinDistEnd;
        public float firingMaxDistEnd;
        public float firingAvoidRange;
        public float[] firingPID = new float[6];
        /**
         * Number of successful shots the firing state allows before it breaks off to retreat.
         */
        public int firingMaxShots;

        @Override
        public void load(TankRecon game, BinaryReader memFile) throws IOException {
            // Fields are read in stream order, which differs from declaration order (roll modifier
            // before max pitch rate, altitude before the range bounds), so reordering these reads
            // shifts every value after the change.
            super.load(game, memFile);
            fRollModifier = memFile.readFloat();
            // Converted with TankRecon.SecondsPerTick on load; onUpdate uses it directly as the
            // per-update clamp on pitch change.
            fMaxPitchRate = TankRecon.SecondsPerTick(memFile.readFloat());
            retreatAltitude = memFile.readFloat();
            retreatMinSecs = memFile.readFloat();
            retreatMaxSecs = memFile.readFloat();
            retreatAvoidRange = memFile.readFloat();
            memFile.read(retreatPID);
            attackAltitude = memFile.readFloat();
            attackMinDistEnd = memFile.readFloat();
            attackMaxDistEnd = memFile.readFloat();
            attackAvoidRange = memFile.readFloat();
            memFile.read(attackPID);
            strafeAltitude = memFile.readFloat();
            strafeMinDistEnd = memFile.readFloat();
            strafeMaxDistEnd = memFile.readFloat();
            strafeAvoidRange = memFile.readFloat();
            memFile.read(strafePID);
            firingMinDistEnd = memFile.readFloat();
            firingMaxDistEnd = memFile.readFloat();
            firingAvoidRange = memFile.readFloat();
            memFile.read(firingPID);
            firingMaxShots = memFile.readInt();
        }
    }

    public static final int STATE_DUMB = 0;
    public static final int STATE_RETREAT = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_STRAFE = 3;
    public static final int STATE_FIRING = 4;
    public static final int STATE_TOTAL = 5;

    /**
     * Indexed by define type, filled by loadDefines and shared by all planes.
     */
    private static EnemyPlane.Define[] TypeDefs;
    
    /**
     * Shared scratch matrix for the pitch and roll rotations; its contents only matter inside a
     * single onUpdate call.
     */
    private static Matrix4f mRot = new Matrix4f();
    
    private float     m_fRoll;
    private float     m_fPitch;
    /**
     * Lowest allowed altitude, taken from the z entry of the geometry extents at spawn; pitch and
     * position are both clamped against it.
     */
    private float     m_fLowestGroundPos;
    private float     m_fDesiredRange;
    private float     m_fDesiredAltitude;
    private float     m_fLastTargetHeading;
    private float     m_fAvoidRange;
    private int       m_ShotsMade;
    
    /**
     * Horizontal (x, y) distance to the target with height ignored; m_fTargetSqrDist is its
     * square.
     */
    private float     m_fTargetDist;
    private float     m_fTargetSqrDist;

    private PIDCntrl     m_HeadingPID = new PIDCntrl(2);
    private PIDCntrl     m_PitchPID = new PIDCntrl(2);
    
    /**
     * Target translation minus own translation, refreshed on each active update.
     */
    private float[]   m_vDiffTarget = new float[3];

    public EnemyPlane(World theWorld, int id) {
        super(theWorld, id);
    }

    public int getRTTI() {
        return 4;
    }

    @Override
    public void onSpawn(int type) {
        // type indexes TypeDefs directly, so it must lie within the loaded range.
        onSpawn(TypeDefs[type]);
    }

    protected void onSpawn(EnemyPlane.Define def) {
        super.onSpawn (def);

        m_fRoll = 0.0f;
        m_fPitch = 0.0f;
        m_fDesiredHeading = 0.0f;
        m_fDesiredAltitude = 0.0f;
        m_fLastTargetHeading = 0;
        m_fLowestGroundPos = getGeom().getExtents()[2];

        m_HeadingPID.clear();
        m_PitchPID.clear();

        // A spawned plane stays idle and motionless until setTarget moves it into STATE_RETREAT.
        changeState (STATE_DUMB);
        return;
    }

    public void onSaveGame(BinaryWriter memFile) throws IOException {
        // Written after the base state; onLoadGame must read the same fields in the same order.
        super.onSaveGame(memFile);

        memFile.writeFloat(m_fRoll);
        memFile.writeFloat(m_fPitch);
        memFile.writeFloat(m_fLowestGroundPos);
        memFile.writeFloat(m_fDesiredRange);
        memFile.writeFloat(m_fDesiredAltitude);
        memFile.writeFloat(m_fLastTargetHeading);
        memFile.writeFloat(m_fAvoidRange);
        memFile.writeInt(m_ShotsMade);

        m_HeadingPID.onSaveGame(memFile);
        m_PitchPID.onSaveGame(memFile);
    }

    public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
        super.onLoadGame(theGame, memFile);

        // The define is restored from TypeDefs by type before any field is read, so loadDefines
        // must have run first.
        m_Define = TypeDefs[m_Type];
        m_fRoll = memFile.readFloat();
        m_fPitch = memFile.readFloat();
        m_fLowestGroundPos = memFile.readFloat();
        m_fDesiredRange = memFile.readFloat();
        m_fDesiredAltitude = memFile.readFloat();
        m_fLastTargetHeading = memFile.readFloat();
        m_fAvoidRange = memFile.readFloat();
        m_ShotsMade = memFile.readInt();

        m_HeadingPID.onLoadGame(theGame, memFile);
        m_PitchPID.onLoadGame(theGame, memFile);
    }


    /**
     * With bClear false the gains change but the controllers keep their accumulated state; the
     * firing state uses this so steering continues smoothly from strafing.
     */
    private void tunePIDs(float[] v, boolean bClear) {
        m_HeadingPID.tune(v[0], v[1], v[2]);
        m_PitchPID.tune(v[3], v[4], v[5]);
        if (bClear) {
            m_HeadingPID.clear();
            m_PitchPID.clear();
        }
    }

    /** 
     * STATE_RETREAT.
     */
    private void onUpdateRetreat(EnemyPlane.Define def) {
        // Setup branch, taken when m_StateTick reads zero: it picks a random duration between the
        // min and max seconds, converted to ticks, and sets the retreat altitude, avoid range and
        // gains.
        if (m_StateTick == 0) {
            m_StateTimer = TankRecon.Seconds2Ticks(m_World.getRand().nextFloat(def.retreatMinSecs, def.retreatMaxSecs));
            m_fDesiredAltitude = def.retreatAltitude;
            m_fAvoidRange = def.retreatAvoidRange;
            tunePIDs(def.retreatPID, true);
        }

        // Holding the current heading flies straight out while the timer counts down; only
        // avoidance can bend the path.
        m_fDesiredHeading = getHeading();
        if (--m_StateTimer <= 0) {
            changeState(STATE_ATTACK);
        }
    }

    /** 
     * STATE_ATTACK.
     */
    private void onUpdateAttack(EnemyPlane.Define def) {
        // The bearing to the target is recomputed on every update from m_vDiffTarget.
        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);

        if (m_StateTick == 0) {
            m_fLastTargetHeading = m_fDesiredHeading;
            m_fDesiredAltitude = def.attackAltitude;
            m_fDesiredRange = m_World.getRand().nextFloat(def.attackMinDistEnd, def.attackMaxDistEnd);
            m_fAvoidRange = def.attackAvoidRange;
            tunePIDs(def.attackPID, true);
        }

        // Every tenth state tick the bearing is compared with the one stored ten ticks earlier. A
        // swing over 50 degrees, as when passing over the target, breaks off to retreat.
        if ((m_StateTick % 10) == 0) {
            if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0f) {
                changeState(STATE_RETREAT);
                return;
            }
            m_fLastTargetHeading = m_fDesiredHeading;
        }

        // Once closer than the randomly chosen end range and facing within 90 degrees of the
        // target, the plane moves to strafing.
        if (m_fTargetDist < m_fDesiredRange) {
            if (MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 90.0f) {
                changeState(STATE_STRAFE);
            }
        }

    }

    /** 
     * STATE_STRAFE.
     */
    private void onUpdateStrafe(EnemyPlane.Define def) {

        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);

        if (m_StateTick == 0) {
            m_fLastTargetHeading = m_fDesiredHeading;
            m_fDesiredAltitude = def.strafeAltitude;
            // Strafing picks its own end range, and the tighter 45 degree check below lines the
            // plane up before firing.
            m_fDesiredRange = m_World.getRand().nextFloat(def.strafeMinDistEnd, def.strafeMaxDistEnd);
            m_fAvoidRange = def.strafeAvoidRange;
            tunePIDs(def.strafePID, true);
        }

        if ((m_StateTick % 10) == 0) {
            if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0f) {
                changeState(STATE_RETREAT);
                return;
            }
            m_fLastTargetHeading = m_fDesiredHeading;
        }

        if (m_fTargetDist < m_fDesiredRange) {
            // We are in range
            if (MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading) < 45.0f) {
                // Switch into firing mode
                changeState(STATE_FIRING);
            }
        }

    }

    /** 
     * STATE_FIRING.
     */
    private void onUpdateFiring(EnemyPlane.Define def, int tick) {
        m_fDesiredHeading = MathUtils.VecToHeading(m_vDiffTarget[0], m_vDiffTarget[1]);

        if (m_StateTick == 0) {
            m_LastFireTick = tick;
            m_fLastTargetHeading = m_fDesiredHeading;
            // Aims for the target's height: its z position plus half its z extent. For example, z
            // 10 and extent 4 give 12.
            m_fDesiredAltitude = m_Target.getLocal().e[14] + m_Target.getGeom().getExtents()[2] / 2.0f;
            m_fDesiredRange = m_World.getRand().nextFloat(def.firingMinDistEnd, def.firingMaxDistEnd);
            m_fAvoidRange = def.firingAvoidRange;
            m_ShotsMade = 0;
            tunePIDs(def.firingPID, false);
        }

        if ((m_StateTick % 10) == 0) {
            if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0f) {
                changeState(STATE_RETREAT);
                return;
            }
            m_fLastTargetHeading = m_fDesiredHeading;
        }

        if (m_fTargetDist < m_fDesiredRange) {
            // Too close, go back into retreat mode
            changeState(STATE_RETREAT);
        }
        else {
            float fPosZ = getLocal().e[14];
            
            // Halves any pitch that points away from the desired altitude, so the nose levels
            // quickly toward the firing height.
            if (fPosZ < m_fDesiredAltitude) {
                if (m_fPitch < 0) {
                    m_fPitch /= 2.0f;
                }
            }
            else {
                if (m_fPitch > 0) {
                    m_fPitch /= 2.0f;
                }
            }
            
            // Shooting needs all of these: more than fireDelayTicks since the last shot, a
            // horizontal squared distance inside the bullet type's range, height within 1 unit of
            // the target's z, heading within 10 degrees of the bearing, and pitch under 5 degrees.
            if (tick - m_LastFireTick > def.fireDelayTicks) {
                if (m_fTargetSqrDist < Bullet.getDefine(def.bulletType).fMaxSqrRange) {
                    if (FastMath.fabsf(fPosZ - m_Target.getLocal().e[14]) < 1.0f) {
                        float fHeading = getHeading();
                        if (MathUtils.HeadingDiff(fHeading, m_fDesiredHeading) < 10.0f && FastMath.fabsf(m_fPitch) < 5.0f) {
                            if (shootTarget(tick, m_mLocal)) {
                                // Only shots that shootTarget reports as made count toward
                                // firingMaxShots.
                                ++m_ShotsMade;
                                if (m_ShotsMade >= def.firingMaxShots) {
                                    changeState(STATE_RETREAT);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void setTarget(Entity target) {
        super.setTarget(target);
        // A new target puts the plane at full speed and starts the cycle at retreat.
        m_fSpeed = m_fMaxSpeed;
        changeState(STATE_RETREAT);
    }

    public boolean onUpdate(int tick)  {
        // A false result from the base update ends this update and is passed on.
        if (!super.onUpdate(tick)) {
            return false;
        }
        
        // Idle planes return here, so they neither steer nor move.
        if (m_State == STATE_DUMB) {
            return true;
        }

        ++m_StateTick;

        final float[] mTarget = m_Target.getLocal().e;
        final float[] mLocal = m_mLocal.e;

        // Elements 12 to 14 hold each matrix's translation, so these are world-space offsets.
        m_vDiffTarget[0] = mTarget[12] - mLocal[12];
        m_vDiffTarget[1] = mTarget[13] - mLocal[13];
        m_vDiffTarget[2] = mTarget[14] - mLocal[14];
        m_fTargetSqrDist = m_vDiffTarget[0] * m_vDiffTarget[0] + m_vDiffTarget[1] * m_vDiffTarget[1];
        m_fTargetDist = FastMath.sqrtf(m_fTargetSqrDist);

        final EnemyPlane.Define def = (EnemyPlane.Define) getDefine();

        switch (m_State) {
            case STATE_RETREAT:
                onUpdateRetreat(def);
                break;
            case STATE_ATTACK:
                onUpdateAttack(def);
                break;
            case STATE_STRAFE:
                onUpdateStrafe(def);
                break;
            case STATE_FIRING:
                onUpdateFiring(def, tick);
                break;
        }

        // Check for nearby entities we need to avoid
        final World world = m_World;
        // Terrain avoidance works on vAvoid and sets the starting value of bAvoid; the entity
        // pushes below add to the same vector.
        boolean bAvoid = world.getWorldGrid().avoidWorld(mLocal, vAvoid, m_fAvoidRange, getCollideMask());
        final Entity[] collideList = world.getTempCollideList();
        final int numCollide = world.gatherEntities(mLocal[12], mLocal[13], m_Geom.m_fRadius + m_fAvoidRange, collideList);
        for (int index = 0; index < numCollide; ++index) {
            final Entity entity = collideList[index];
            if (entity != this) {
                final float[] mEntity = entity.getLocal().e;
                final float fDiffX = mLocal[12] - mEntity[12];
                final float fDiffY = mLocal[13] - mEntity[13];
                final float fDistDiff = FastMath.sqrtf(fDiffX * fDiffX + fDiffY * fDiffY);
                // Coincident centres are skipped to avoid dividing by zero.
                if (fDistDiff > 0.0f) {
                    final float fDistAvoid = fDistDiff - entity.getGeom().getRadius2d();
                    if (fDistAvoid < m_fAvoidRange) {
                        // Push strength falls linearly from 1 at the entity's edge to 0 at
                        // m_fAvoidRange. With range 10 and a gap of 4 it is 0.6, and overlapping
                        // entities push with full strength 1.
                        float fRangeRatio = 1.0f;
                        if (fDistAvoid > 0) {
                            fRangeRatio -= (fDistAvoid / m_fAvoidRange);
                        }
                        // The push is a unit vector pointing from the entity toward the plane.
                        vAvoid[0] += (fDiffX / fDistDiff) * fRangeRatio;
                        vAvoid[1] += (fDiffY / fDistDiff) * fRangeRatio;
                        bAvoid = true;
                    }
                }
            }
        }

        if (bAvoid) {
            float fHeadingRad = FastMath.toRadians(m_fDesiredHeading);
            // Adds the unit vector of the desired heading (sin for x, cos for y) to the avoidance
            // push, and the heading of the sum becomes the new goal.
            final float fDirX = vAvoid[0] + FastMath.sinf(fHeadingRad);
            final float fDirY = vAvoid[1] + FastMath.cosf(fHeadingRad);
            final float fMag = (fDirX * fDirX + fDirY * fDirY);
            if (fMag > 0) {
                m_fDesiredHeading = MathUtils.VecToHeading(fDirX / fMag, fDirY / fMag);
            }
        }

        // Update position
        float fPosX = mLocal[12];
        // Translation is read before the orientation is rebuilt, and movement below starts from
        // these values.
        float fPosY = mLocal[13];
        float fPosZ = mLocal[14];

        // Update heading
        float fHeading = getHeading();
        // The PID input is the shortest error from the current heading to the desired one.
        float fTurnRate = m_HeadingPID.update(MathUtils.ShortestDirToHeading(fHeading, m_fDesiredHeading));
        // While avoiding, the turn rate limit is 1.25 instead of m_fMaxTurnRate.
        final float f = bAvoid ? 1.25f : m_fMaxTurnRate;
        fTurnRate = MathUtils.clamp(fTurnRate, -f, f);
        fHeading = MathUtils.NormalizeHeading(fHeading + fTurnRate);

        // Update pitch
        float fPitchError = m_fDesiredAltitude - fPosZ;
        // The altitude error drives the pitch PID, whose output is clamped to fMaxPitchRate per
        // update.
        float fPitchRate = m_PitchPID.update(fPitchError);
        fPitchRate = MathUtils.clamp(fPitchRate, -def.fMaxPitchRate, def.fMaxPitchRate);
        // Below the lowest ground position any nose-down rate is cancelled and nose-down pitch is
        // halved, so the plane levels and climbs back.
        if (fPosZ < m_fLowestGroundPos) {
            if (fPitchRate < 0.0f) {
                if (m_fPitch < 0.0f) {
                    m_fPitch /= 2.0f;
                }
                fPitchRate = 0;
            }
        }
        // Pitch is limited to 80 degrees either way.
        m_fPitch = MathUtils.clamp(m_fPitch + fPitchRate, -80.0f, 80.0f);

        // Update roll
        m_fRoll = (m_fRoll * 0.9f) + (def.fRollModifier * fTurnRate);

        // Build orientation matrix
        m_mLocal.loadAxisAngle(0.0f, 0.0f, 1.0f, FastMath.toRadians(-fHeading));
        // Orientation is a yaw about world z by the negated heading, then a pitch about the
        // matrix's first axis column, then a roll about its second.
        mRot.loadAxisAngle(mLocal[0], mLocal[1], mLocal[2], FastMath.toRadians(m_fPitch));
        Matrix4f.mul(mRot, m_mLocal, m_mLocal);
        // Roll decays by 0.9 per update and gains fRollModifier times the turn rate, settling at
        // ten times that product in a steady turn. For example, modifier 0.5 and rate 2 settle at
        // 10. The angle used scales roll by 90 / m_fMaxTurnRate.
        mRot.loadAxisAngle(mLocal[4], mLocal[5], mLocal[6], FastMath.toRadians(m_fRoll * 90.0f / m_fMaxTurnRate));
        Matrix4f.mul(mRot, m_mLocal, m_mLocal);

        // Apply movement
        mLocal[12] = fPosX + (m_fSpeed * mLocal[4]);
        // The plane moves m_fSpeed along the second column, its forward axis, so pitch turns into
        // climb or dive.
        mLocal[13] = fPosY + (m_fSpeed * mLocal[5]);
        mLocal[14] = fPosZ + (m_fSpeed * mLocal[6]);

        onMoved();
        
        // Do collision check/resolution
        world.resolveCollisions(this);
        
        // Do not allow plane to go below ground
        if (mLocal[14] < m_fLowestGroundPos) {
            // Collision resolution can push the plane below the floor, so the height is clamped
            // again afterwards.
            mLocal[14] = m_fLowestGroundPos;
            onMoved(Integer.MIN_VALUE);
        }

        return true;
    }

    public static Entity.Define[] loadDefines(TankRecon game, BinaryReader reader) throws IOException {
        // The stream starts with the type count, followed by that many defines.
        final int numTypes = reader.readInt();
        TypeDefs = new EnemyPlane.Define[numTypes];
        for (int index = 0; index < numTypes; index++) {
            EnemyPlane.Define def = new EnemyPlane.Define();
            def.load(game, reader);
            // Each define is stored by its own type, not by read order. A type outside 0 to
            // count-1 throws ArrayIndexOutOfBoundsException, and a repeated type overwrites an
            // earlier one, leaving some slot null.
            TypeDefs[def.type] = def;
        }
        return TypeDefs;
    }

    public static int getNumDefines() {
        return TypeDefs.length;
    }

    public static EnemyPlane.Define getDefine(int type) {
        return TypeDefs[type];
    }

    /**
     * Linear scan by typeName that returns the table index, or -1 when no define matches.
     */
    public static int typeFromName(String name) {
        for (int i = 0; i < TypeDefs.length; i++) {
            if (name.equals(TypeDefs[i].typeName)) {
                return i;
            }
        }
        return -1;
    }
}
