/*
 * Flies an enemy helicopter toward its target, holds it within a range band, fires, circles and
 * retreats, and saves and restores that state. onUpdate moves the craft once per tick. It caches
 * the vector to the target, runs the handler for the current state to set the desired heading,
 * thrust and altitude, then applies avoidance, thrust, speed limiting, pitch tilt and PID lift to
 * a persistent velocity and integrates position. Each state handler loads its tuning from the
 * StateDef chosen in changeState, which comes from the definition returned by getDefine().
 * Definitions live in the static TypeDefs table, which loadDefines fills and every spawn and load
 * lookup indexes.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.PIDCntrl;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyHelicopter extends Enemy {

    /**
     * Tuning for one AI state. Thrust values are added to velocity each tick, and the range values
     * are horizontal distances compared against m_fTargetDist.
     */
    public static class StateDef {
        public float maxThrust;		// Maximum thrust
        public float accelThrust;	// Thrust acceleration
        public float altitude;
        public float avoidRange;	// Obstacle avoidance range
        public float rangeMin;
        public float rangeMax;
        public float secsMin;
        public float secsMax;
        /**
         * Three gains passed as one array to PIDCntrl.tune when a state starts.
         */
        public float liftPID[];		// Lift PID settings
        public StateDef() {
            liftPID = new float[3];
        }
    }

    public static class Define extends Enemy.Define {
        public float maxLift;				// Maximum lift
        public StateDef[] states;			// State definitions
        public Define() {
            states = new StateDef[STATE_TOTAL];
        }
        /**
         * Reads the base fields, then maxLift, then one StateDef per state in STATE_* index order,
         * eight floats followed by the lift PID array. The data file must keep exactly this order.
         */
        public void load(TankRecon theGame, BinaryReader memFile) throws IOException {
            super.load(theGame,memFile);
            maxLift = memFile.readFloat();
            for( int i = 0; i < STATE_TOTAL; i++ ) {
                StateDef s = new StateDef();
                s.maxThrust = memFile.readFloat();
                s.accelThrust = memFile.readFloat();
                s.altitude = memFile.readFloat();
                s.avoidRange = memFile.readFloat();
                s.rangeMin = memFile.readFloat();
                s.rangeMax = memFile.readFloat();
                s.secsMin = memFile.readFloat();
                s.secsMax = memFile.readFloat();
                memFile.read(s.liftPID);
                states[i] = s;
            }
        }
    }

    /**
     * STATE_DUMB is the spawn state; onUpdate returns early in it, so the craft neither thinks nor
     * moves until a target is set.
     */
    public static final int STATE_DUMB = 0;
    public static final int STATE_CHASE = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_CIRCLE = 3;
    public static final int STATE_RETREAT = 4;
    public static final int STATE_TOTAL = 5;

    /**
     * Floor for the position's z value, taken from the geometry extents at spawn and enforced
     * after collisions.
     */
    private float m_fLowestGroundPos;			// Lowest position of helicopter relative to ground
    private float m_fDesiredRangeMax;			// Maximum range where it tries to keep the target
    private float m_fDesiredRangeMin;			// Minimum range where it tries to keep the target
    private float m_fDesiredAltitude;			// Desired altitude
    private float m_fDesiredThrustHeading;		// Desired heading of thrust
    private float m_fAvoidRange;				// Range at which to start avoiding world and dynamic entities
    private float m_fThrust;					// Current thrust
    private float m_fDesiredThrust;				// Desired thrust
    private float m_fThrustHeading;				// Heading of thrust
    private PIDCntrl m_LiftPID;					// Altitude control
    private Vector3f m_vVelocity;				// Velocity
    private float m_fCircleMod;					// How much the circle for going to the right or left
    private float m_fPitchMod;					// Degrees to pitch
    private float m_fPropellerRot;

    private float m_vDiffTarget[];				// Vector from enemy to target
    private float m_fTargetSqrDist;				// Square distance from enemy to target
    /**
     * Horizontal distance only, because the z difference is left out of m_fTargetSqrDist.
     */
    private float m_fTargetDist;				// Distance from enemy to target

    private Define m_DefineBase;
    private Define m_DefineAttack;
    private StateDef m_StateDef;

    /**
     * Scratch objects shared by every instance, used only inside one onUpdate call, so their
     * values never carry over between calls.
     */
    private static Matrix4f mRot = new Matrix4f();
    private static Vector3f vTmp0 = new Vector3f();
    private static Vector3f vTmp1 = new Vector3f();
    private static Define[] TypeDefs;


    public EnemyHelicopter(World theWorld, int id) {
        super(theWorld,id);
        m_LiftPID = new PIDCntrl(2);
        m_vVelocity = new Vector3f();
        m_vDiffTarget = new float[3];
    }

    public int getRTTI() {
        return 5;
    }

    // Spawn entity from definition
    public void onSpawn(int type) {
        onSpawn( TypeDefs[type] );
    }

    // Spawn entity from definition
    protected void onSpawn(Define def) {
        super.onSpawn(def);
        m_DefineBase = def;
        // Every helicopter type needs a definition named with an "_ATTACK" suffix. Otherwise
        // typeFromName returns -1 and this index throws.
        m_DefineAttack = TypeDefs[ typeFromName(def.typeName + "_ATTACK") ];
        m_fLowestGroundPos = getGeom().getExtents()[2];
        m_fDesiredRangeMax = 0.0f;
        m_fDesiredRangeMin = 0.0f;
        m_fDesiredAltitude = 0.0f;
        m_fDesiredThrustHeading = 0.0f;
        m_fAvoidRange = 0.0f;
        m_fThrust = 0.0f;
        m_fDesiredThrust = 0.0f;
        m_fThrustHeading = 0.0f;
        m_vVelocity.x = 0.0f;
        m_vVelocity.y = 0.0f;
        m_vVelocity.z = 0.0f;
        m_fCircleMod = 0.0f;
        m_fPitchMod = 0.0f;
        m_fPropellerRot = 0.0f;
        m_LiftPID.clear();
        // Placeholder gains until a state handler retunes the PID from its StateDef.
        m_LiftPID.tune(0.1f,0.0f,0.0f);
        changeState(STATE_DUMB);
    }

    // Save the entity
    public void onSaveGame(BinaryWriter memFile) throws IOException {
        super.onSaveGame(memFile);
        memFile.writeInt(m_DefineBase.type);
        memFile.writeInt(m_DefineAttack.type);
        memFile.writeFloat(m_fLowestGroundPos);
        memFile.writeFloat(m_fDesiredRangeMax);
        memFile.writeFloat(m_fDesiredRangeMin);
        memFile.writeFloat(m_fDesiredAltitude);
        memFile.writeFloat(m_fDesiredThrustHeading);
        memFile.writeFloat(m_fAvoidRange);
        memFile.writeFloat(m_fThrust);
        memFile.writeFloat(m_fThrustHeading);
        m_LiftPID.onSaveGame(memFile);
        m_vVelocity.write(memFile);
        memFile.writeFloat(m_fCircleMod);
        memFile.writeFloat(m_fPitchMod);
        memFile.writeFloat(m_fDesiredThrust);
        memFile.write(m_vDiffTarget);
        memFile.writeFloat(m_fTargetSqrDist);
        memFile.writeFloat(m_fTargetDist);
    }

    // Load save game for entity
    public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
        super.onLoadGame(theGame,memFile);
        // m_Define is rebuilt from the saved type rather than stored, and m_StateDef is rebuilt
        // from the restored state at the end.
        m_Define = (Enemy.Define) TypeDefs[ m_Type ];
        m_DefineBase = TypeDefs[ memFile.readInt() ];
        m_DefineAttack = TypeDefs[ memFile.readInt() ];
        m_fLowestGroundPos = memFile.readFloat();
        m_fDesiredRangeMax = memFile.readFloat();
        m_fDesiredRangeMin = memFile.readFloat();
        m_fDesiredAltitude = memFile.readFloat();
        m_fDesiredThrustHeading = memFile.readFloat();
        m_fAvoidRange = memFile.readFloat();
        m_fThrust = memFile.readFloat();
        m_fThrustHeading = memFile.readFloat();
        m_LiftPID.onLoadGame(theGame,memFile);
        m_vVelocity.read(memFile);
        m_fCircleMod = memFile.readFloat();
        m_fPitchMod = memFile.readFloat();
        m_fDesiredThrust = memFile.readFloat();
        memFile.read(m_vDiffTarget);
        m_fTargetSqrDist = memFile.readFloat();
        m_fTargetDist = memFile.readFloat();
        Define def = (Define)getDefine();
        m_StateDef = def.states[ m_State ];
    }

    // Set target
    public void setTarget(Entity target) {
        super.setTarget(target);
        // Acquiring a target puts the craft at full speed and starts the chase, which is what
        // takes it out of STATE_DUMB.
        m_fSpeed = m_fMaxSpeed;
        changeState( STATE_CHASE );
    }

    // Change state
    public void changeState(int state) {
        super.changeState(state);
        // The state table comes from whichever definition getDefine() returns at this moment, so
        // the definition swaps in the attack and circle handlers affect which StateDef a later
        // state uses.
        Define def = (Define)getDefine();
        m_StateDef = def.states[ m_State ];
    }

    // Get velocity of enemy
    public Vector3f getVelocity() {
        return m_vVelocity;
    }

    // Chase the target until it gets within range
    private void onUpdateChase(Define def) {
        m_fDesiredHeading = MathUtils.VecToHeading( m_vDiffTarget[0], m_vDiffTarget[1] );
        m_fDesiredThrustHeading = m_fDesiredHeading;
        // This setup block runs only if m_StateTick reads 0 here. Because onUpdate increments
        // m_StateTick before dispatching, it depends on the value the base changeState leaves.
        if( m_StateTick == 0 ) {
            m_fDesiredThrust = m_StateDef.maxThrust;
            // Chase is the only state that sets the base class acceleration limit.
            m_fMaxAccel = m_StateDef.accelThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fDesiredRangeMin = m_StateDef.rangeMin;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 20.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }
        // Chase ends once the craft is inside rangeMin, and attack takes over.
        if( m_fTargetDist < m_fDesiredRangeMin ) {
            changeState(STATE_ATTACK);
        }
    }

    // Attack the target
    private void onUpdateAttack(int tick,Define def) {
        m_fDesiredHeading = MathUtils.VecToHeading( m_vDiffTarget[0], m_vDiffTarget[1] );
        m_fDesiredThrustHeading = m_fDesiredHeading;
        if( m_StateTick == 0 ) {
            // Attack flies with the attack definition, which supplies the fire delay and bullet
            // type that onUpdate passes in as def.
            m_Define = m_DefineAttack;
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fDesiredRangeMax = m_StateDef.rangeMax;
            m_fDesiredRangeMin = m_StateDef.rangeMin;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 15.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }
        // Beyond rangeMax it falls back to chase. Inside rangeMin it drops thrust and starts
        // circling. Otherwise it fires when the delay has passed and the nose is within 10 degrees
        // of the target.
        if( m_fTargetDist > m_fDesiredRangeMax ) {
            changeState(STATE_CHASE);
        } else if( m_fTargetDist < m_fDesiredRangeMin ) {
            m_fDesiredThrust = 0.0f;
            changeState(STATE_CIRCLE);
        } else if( tick - m_LastFireTick > def.fireDelayTicks ) {
            float fHeading = getHeading();
            if( MathUtils.HeadingDiff(fHeading,m_fDesiredHeading) < 10.0f ) {
                shootTarget(tick,m_mLocal);
            }
        }
    }

    // Circle the target
    private void onUpdateCircle(int tick,Define def) {
        m_fDesiredHeading = MathUtils.VecToHeading( m_vDiffTarget[0], m_vDiffTarget[1] );
        if( m_StateTick == 0 ) {
            m_Define = m_DefineBase;
            // Circling lasts a random number of ticks between secsMin and secsMax, and then the
            // craft retreats.
            m_StateTimer = m_World.randSecondsInTicks(m_StateDef.secsMin,m_StateDef.secsMax);
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 5.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }
        RandomMT rand = m_World.getRand();
        // Roughly 5 ticks in 100 wipe the PID state, which disturbs altitude holding while
        // circling.
        if( rand.nextInt(0,100) < 5 ) {
            m_LiftPID.clear();
        }
        if( (m_StateTick % 60) == 0 ) {
            // Every 60 state ticks the craft picks a new side. The thrust heading is offset by +90
            // or -90 degrees from the target bearing, so the craft strafes sideways while its nose
            // keeps facing the target.
            m_fCircleMod = rand.nextSign() * 90;
        }
        if( m_StateTick >= m_StateTimer ) {
            changeState(STATE_RETREAT);
        } else {
            m_fDesiredThrustHeading = MathUtils.NormalizeHeading( m_fDesiredHeading + m_fCircleMod );
            // Squared distance is compared with the bullet's squared maximum range, so no square
            // root is needed. Once out of range it returns to attack.
            if( m_fTargetSqrDist > Bullet.getDefine(def.bulletType).fMaxSqrRange ) {
                changeState(STATE_ATTACK);
            } else if( tick - m_LastFireTick > def.fireDelayTicks ) {
                float fHeading = getHeading();
                if( MathUtils.HeadingDiff(fHeading,m_fDesiredHeading) < 10.0f ) {
                    shootTarget(tick,m_mLocal);
                }
            }
        }
    }

    // Retreat from the target
    private void onUpdateRetreat(Define def) {
        // The desired heading is the current heading, so the craft flies straight on at maxThrust
        // without turning until the timer ends and chase resumes.
        m_fDesiredHeading = getHeading();
        m_fDesiredThrustHeading = m_fDesiredHeading;
        if( m_StateTick == 0 ) {
            m_StateTimer = m_World.randSecondsInTicks(m_StateDef.secsMin,m_StateDef.secsMax);
            m_fDesiredThrust = m_StateDef.maxThrust;
            m_fDesiredAltitude = m_StateDef.altitude;
            m_fAvoidRange = m_StateDef.avoidRange;
            m_fPitchMod = 20.0f;
            m_LiftPID.tune(m_StateDef.liftPID);
            m_LiftPID.clear();
        }
        if( m_StateTick >= m_StateTimer ) {
            changeState(STATE_CHASE);
        }
    }

    // Update entity with time step
    public boolean onUpdate(int tick) {
        if( !super.onUpdate(tick) ) return false;
        // Returns before the tick counter advances and before any physics. Every other state reads
        // m_Target below, so it must be set by then.
        if( m_State == STATE_DUMB ) return true;
        m_StateTick++;

        // Lose some velocity due to friction (air resistance)
        // gravity thrust and lift is applied during movement in helicopter space
        final float fFriction = 0.96f;
        m_vVelocity.x *= fFriction;
        m_vVelocity.y *= fFriction;
        // Horizontal velocity keeps 96% per tick, so it falls to about 66% after 10 ticks without
        // thrust. A constant 0.21 per tick pulls down, and only the lift PID counters it.
        m_vVelocity.z -= 0.21f;

        // Elements 12, 13 and 14 of the local matrix arrays hold the translation.
        float[] mTarget = m_Target.getLocal().e;
        float[] mLocal  = m_mLocal.e;

        // Cache the vector from me to target
        m_vDiffTarget[0] = mTarget[12] - mLocal[12];
        m_vDiffTarget[1] = mTarget[13] - mLocal[13];
        m_vDiffTarget[2] = mTarget[14] - mLocal[14];

        // Cache the squared distance to the target
        m_fTargetSqrDist = m_vDiffTarget[0]*m_vDiffTarget[0] + m_vDiffTarget[1]*m_vDiffTarget[1];
        m_fTargetDist = FastMath.sqrtf(m_fTargetSqrDist);

        Define def = (Define)getDefine();
        switch( m_State ) {
            case STATE_CHASE:
                onUpdateChase(def);
                break;
            case STATE_ATTACK:
                onUpdateAttack(tick,def);
                break;
            case STATE_CIRCLE:
                onUpdateCircle(tick,def);
                break;
            case STATE_RETREAT:
                onUpdateRetreat(def);
                break;
            default:
                break;
        }

        World world = m_World;
        // avoidWorld returns whether world geometry is within range. The entity loop below adds
        // its push into the same vAvoid.
        boolean bAvoid = world.getWorldGrid().avoidWorld(mLocal,vAvoid,m_fAvoidRange,getCollideMask());

        // Gather entities within collision range
        Entity[] collideList = world.getTempCollideList();
        // The search radius is the craft's own radius plus the avoidance range.
        int numCollide = world.gatherEntities(mLocal[12],mLocal[13],m_Geom.m_fRadius + m_fAvoidRange,collideList);

        // Avoid dynamic obstacles
        for( int index = 0; index < numCollide; index++ ) {
            Entity entity = collideList[index];
            // Only the craft itself is skipped, so the target pushes it away too when it is close
            // enough.
            if( entity == this ) {
                continue;
            }
            float[] mEntity = entity.getLocal().e;
            float fDiffX = mLocal[12] - mEntity[12];
            float fDiffY = mLocal[13] - mEntity[13];
            float fDistDiff = FastMath.sqrtf(fDiffX*fDiffX + fDiffY*fDiffY);
            // Entities at exactly the same x and y are ignored, which avoids dividing by a zero
            // distance.
            if( fDistDiff > 0.0f ) {
                float fDistAvoid = fDistDiff - entity.getGeom().getRadius2d();
                if( fDistAvoid < m_fAvoidRange ) {
                    float fRangeRatio = 1.0f;
                    if( fDistAvoid > 0.0f ) {
                        // The push grows linearly as the gap shrinks. With m_fAvoidRange 10 and a
                        // gap of 4, the ratio is 1 - 0.4 = 0.6, then 0.06 after scaling. An
                        // overlapping entity, with a gap of 0 or less, gives the full 0.1. The
                        // push points away from the entity.
                        fRangeRatio -= fDistAvoid/m_fAvoidRange;
                    }
                    fRangeRatio *= 0.1f;
                    vAvoid[0] += (fDiffX/fDistDiff)*fRangeRatio;
                    vAvoid[1] += (fDiffY/fDistDiff)*fRangeRatio;
                    bAvoid = true;
                }
            }
        }

        if( bAvoid ) {
            m_vVelocity.x += vAvoid[0];
            m_vVelocity.y += vAvoid[1];
        }

        // Position is copied out before the matrix is rebuilt from heading and pitch, and written
        // back once the move is integrated.
        float fPosX = mLocal[12];
        float fPosY = mLocal[13];
        float fPosZ = mLocal[14];

        // Point in desired direction selected in AI
        float fHeading = getHeading();
        fHeading = MathUtils.TurnToHeading(fHeading,m_fDesiredHeading,m_fMaxTurnRate);
        // Yaw turns about the z axis, limited to m_fMaxTurnRate per tick. The heading is negated
        // when converted to radians.
        m_mLocal.loadAxisAngle( 0, 0, 1, FastMath.toRadians(-fHeading) );

        Vector3f vThrustDir = vTmp0;
        Vector3f vPitchAxis = vTmp1;

        // Adjust thrust
        if( m_fDesiredThrust > m_fThrust ) {
            m_fThrust += m_StateDef.accelThrust;
            if( m_fThrust > m_fDesiredThrust ) {
                m_fThrust = m_fDesiredThrust;
            }
        // Change thrust 10 times faster when slowing down
        } else if( m_fDesiredThrust < m_fThrust ) {
            m_fThrust -= m_StateDef.accelThrust * 10.0f;
            if( m_fThrust < m_fDesiredThrust ) {
                m_fThrust = m_fDesiredThrust;
            }
        }

        // Adjust thrust direction
        m_fThrustHeading = MathUtils.TurnToHeading(m_fThrustHeading,m_fDesiredThrustHeading,m_fMaxTurnRate);

        // Calculate thrust as vector
        MathUtils.HeadingToVec(m_fThrustHeading,vThrustDir);
        // The thrust heading turns at the same rate limit as the body, so in circle mode it lags
        // behind a freshly chosen side.
        Vector3f.scale(vThrustDir,m_fThrust,vThrustDir);

        // Apply thrust to velocity
        Vector3f.add(m_vVelocity,vThrustDir,m_vVelocity);

        // Pitch the helicopter
        vPitchAxis.set(m_vVelocity);
        // If the total speed, z included, exceeds m_fMaxSpeed, the whole velocity is rescaled to
        // exactly m_fMaxSpeed along its current direction.
        float fRealSpeed = vPitchAxis.getMag();
        if( fRealSpeed != 0.0f ) {
            vPitchAxis.x /= fRealSpeed;
            vPitchAxis.y /= fRealSpeed;
            vPitchAxis.z /= fRealSpeed;
            if( fRealSpeed > m_fMaxSpeed ) {
                fRealSpeed = m_fMaxSpeed;
                Vector3f.scale(vPitchAxis,fRealSpeed,m_vVelocity);
            }
            Vector3f.cross(vPitchAxis, MathUtils.vUP, vPitchAxis);
            // The craft tilts about the horizontal axis perpendicular to its motion by speed times
            // m_fPitchMod degrees. For example, speed 0.5 with the chase value 20 gives a 10
            // degree tilt.
            mRot.loadAxisAngle(vPitchAxis.x, vPitchAxis.y, vPitchAxis.z, FastMath.toRadians(-fRealSpeed * m_fPitchMod));
            Matrix4f.mul(mRot, m_mLocal, m_mLocal);
        }

        // Apply lift to velocity
        float fAltitudeError = m_fDesiredAltitude - fPosZ;
        float fLift = m_LiftPID.update(fAltitudeError);
        // Lift corrects the altitude error through the PID, limited to plus or minus maxLift per
        // tick.
        m_vVelocity.z += MathUtils.clamp(fLift,-def.maxLift,def.maxLift);

        // Move based on velocity
        mLocal[12] = fPosX + m_vVelocity.x;
        mLocal[13] = fPosY + m_vVelocity.y;
        mLocal[14] = fPosZ + m_vVelocity.z;
        // Collision handling runs after the move, and the ground clamp runs after that, so
        // collisions cannot leave the craft below m_fLowestGroundPos.
        onMoved();

        // Collide entity against entities and world
        world.resolveCollisions(this);

        // Keep the helicopter from going below the ground
        if( mLocal[14] < m_fLowestGroundPos ) {
            // Snaps the craft to the floor and notifies again with a flag. Vertical velocity is
            // left unchanged.
            mLocal[14] = m_fLowestGroundPos;
            onMoved(0x80000000);
        }
        return true;
    }

    // Render entity
    public void onRender(TanksSceneJob rJob) {
        // Only LOD levels below 5 are drawn. The shadow is drawn even when the body is outside the
        // frustum.
        if( m_LOD < 5 ) {
            float[] mLocal = m_mLocal.e;
            if( rJob.m_Camera.isSphereInFrustum(mLocal,m_Geom.m_fRadius) ) {

                // Spin the propeller
                m_fPropellerRot += m_fSpeed * 50.0f;
                // The propeller advances only on frames where the body is visible, by m_fSpeed
                // times 50 degrees, so speed 2 gives 100 degrees per frame. One subtraction wraps
                // it back under 360.
                if( m_fPropellerRot > 360.0f ) {
                    m_fPropellerRot -= 360.0f;
                }
                rJob.pushTank(m_Model,m_LOD,0.0f,m_fPropellerRot,mLocal);
            }
            onRenderShadow(rJob);
        }
    }

    // Load entity definitions
    public static Entity.Define[] loadDefines(TankRecon theGame, BinaryReader memFile) throws IOException {
        int numTypes = memFile.readInt();
        // The table size is the count read from the file, but entries are stored by their own type
        // field. Types must therefore cover 0 to numTypes - 1 without duplicates, or later entries
        // overwrite earlier ones and gaps stay null.
        TypeDefs = new Define[numTypes];
        for( int i = 0; i < numTypes; i++ ) {
            Define def = new Define();
            def.load(theGame,memFile);
            TypeDefs[def.type] = def;
        }
        return TypeDefs;
    }

    // Get number of entity definitions
    public static int getNumDefines() {
        return TypeDefs.length;
    }

    // Get entity definition from type
    public static Define getDefine(int type) {
        return TypeDefs[type];
    }

    // Find type of entity from name
    public static int typeFromName(String name) {
        // Linear search by exact name that returns the first matching index, or -1 when no
        // definition matches.
        for( int i = 0; i < TypeDefs.length; i++ )
            if( name.equals(TypeDefs[i].typeName) )
                return i;
        return -1;
    }
}
