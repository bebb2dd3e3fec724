/*
 * The player's tank: it keeps per-weapon ammo, cooldown timers and queued fire requests, and
 * drives movement, engine pitch, an automatic anti-aircraft minigun and bullet spawning from one
 * per-tick update. Input methods (doMove, doTurn, doFire) only record requests, and onUpdate
 * consumes them in a fixed order: ramp the speed cap, integrate speed, move and resolve
 * collisions, run the minigun, fire queued weapons, then count every timer down. loadDefines must
 * run first, since onSpawn reads TypeDefs and addAmmo reads MAX_AMMO. onSaveGame and onLoadGame
 * must write and read the same fields in the same order.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.ClosestRec;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Player extends Entity {
    public static final int FIRE_SHELL = 0;
    public static final int FIRE_MISSILE = 1;
    public static final int FIRE_SHELL_QUICKSHOT = 2;
    public static final int FIRE_MINI_GUNNER = 3;
    public static final int FIRE_TOTAL = 4;
    /**
     * Reload delays in ticks, indexed by the FIRE_* constants; fire() copies the matching entry
     * into m_FireTimer after each shot.
     */
    public static final int[] FIRE_DELAYS = new int[]{ TankRecon.Seconds2Ticks(1.95f), TankRecon.Seconds2Ticks(2.f), TankRecon.Seconds2Ticks(1.85f), TankRecon.Seconds2Ticks(0.166f) };
    /**
     * The shell starts at Integer.MAX_VALUE, and fire() takes one per shot, so shells do not run
     * out in practice; missiles start at 3, quickshot and minigun at 0.
     */
    public static final int[] INITIAL_AMMO = new int[]{ Integer.MAX_VALUE, 3, 0, 0 };
    /**
     * Stays null until loadDefines runs, so addAmmo cannot be used before then.
     */
    public static int[] MAX_AMMO;
    public static int MAX_AMMO_MISSILES;
    public static int MAX_AMMO_QUICKSHOT;
    public static int MAX_AMMO_MINI_GUNNER;
    public static int MAX_RAPID_FIRE_SHOTS;
    /**
     * Per-tick distances, converted by loadDefines through TankRecon.SecondsPerTick.
     */
    public static float MAX_REGUALR_SPEED;
    public static float MAX_NITRO_SPEED;
    public static float TRACK_TEXCOORD_SPEED;

    public Player( World theWorld, int id ) {
        super(theWorld, id);
        // The cosine of TARGET_FOV (40 degrees) goes into the reused search record that fire()
        // fills for missile targeting.
        m_ClosestRec.fCosFOV = FastMath.cosf( FastMath.toRadians(TARGET_FOV) );
        // Bullet type indices are looked up once by name, so the bullet definitions must already
        // be loaded when a Player is built.
        m_TypeShell = Bullet.typeFromName("PLAYER_SHELL");
        m_TypeMissile = Bullet.typeFromName("PLAYER_MISSILE");
        m_TypeQuickShot = Bullet.typeFromName("PLAYER_QUICKSHOT");
        m_TypeMiniGunner = Bullet.typeFromName("PLAYER_MINI_GUNNER");
        // The minigun loop buffer is cached here and played by updateMiniGunner once a burst has
        // warmed up.
        m_MGunSoundBufferID = m_World.getGame().getApp().getAudioDevice().getBuffer("minigun_loop");
    }

    @Override
    public int getRTTI() {
        return 1;
    }

    public void onSpawn() {
        // Spawns with the first loaded definition.
        onSpawn(TypeDefs[0]);
    }

    @Override
    protected void onSpawn(Define def) {
        super.onSpawn(def);
        m_Score = 0;

        // A fresh Geom is built on every spawn: radius 2, x and y extents 1, and the z extent
        // taken from the model.
        m_Geom = new Geom();
        m_Geom.setRadius(2.f);
        m_Geom.setRadius2d(2.f);
        m_Geom.setExtents(1.f, 1.f, m_Model.geom.getExtents()[2]);

        // Spawning restores the starting ammo; onSpawnLevel leaves ammo and score alone.
        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            m_FireAmmo[index] = INITIAL_AMMO[index];
        }

        m_fTrackCoords = 0.f;
    }

    /**
     * Clears the per-level state (movement, queued shots, timers, nitro, rapid fire, minigun) but
     * keeps ammo and score, then starts the engine loop.
     */
    public void onSpawnLevel() {
        m_fDesiredSpeed = 0.f;
        m_fMoveForce = 0.f;

        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            m_bFire[index] = false;
            m_FireTimer[index] = 0;
        }

        m_NitroDuration = 0;

        m_RapidFireShots = 0;

        m_MGunCoolDownTicks = 0;
        m_MGunShootingTicks = 0;
        m_MGunTarget = null;
        m_MGunSoundStream = 0;

        startEngine();
    }

    @Override
    public void onSaveGame( BinaryWriter memFile ) throws IOException {
        super.onSaveGame(memFile);
        memFile.writeInt(m_Score);
        memFile.writeFloat(m_fMoveForce);
        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            memFile.writeBoolean(m_bFire[index]);
            memFile.writeInt(m_FireAmmo[index]);
            memFile.writeInt(m_FireTimer[index]);
        }
        memFile.writeInt(m_NitroDuration);
        memFile.writeInt(m_RapidFireShots);
        memFile.writeInt(m_MGunCoolDownTicks);
        memFile.writeInt(m_MGunShootingTicks);
        // The minigun target is stored by entity id, with -1 when there is none.
        memFile.writeInt((m_MGunTarget != null) ? m_MGunTarget.getID() : -1);
        memFile.writeFloat(m_fTrackCoords);
        m_Geom.save(memFile);
    }

    @Override
    public void onLoadGame( TankRecon theGame, BinaryReader memFile)  throws IOException {
        super.onLoadGame(theGame, memFile);
        // m_Define is rebuilt from the loaded type index, so TypeDefs must already be loaded.
        m_Define = TypeDefs[m_Type];
        m_Score = memFile.readInt();
        m_fMoveForce = memFile.readFloat();
        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            m_bFire[index] = memFile.readBoolean();
            m_FireAmmo[index] = memFile.readInt();
            m_FireTimer[index] = memFile.readInt();
        }
        m_NitroDuration = memFile.readInt();
        m_RapidFireShots = memFile.readInt();
        m_MGunCoolDownTicks = memFile.readInt();
        m_MGunShootingTicks = memFile.readInt();
        // The stored id is looked up in the world, so the world's entities must be loaded before
        // the player.
        m_MGunTarget = theGame.getWorld().getEntity( memFile.readInt() );
        m_fTrackCoords = memFile.readFloat();
        m_Geom.load(memFile);

        // Sound stream handles are not saved, so the engine loop is started again after loading.
        startEngine();
    }

    /**
     * Spawns one bullet for a weapon from the tank's own matrix, adding a weapon offset and an
     * optional target. It is called only from onUpdate for queued requests, and it changes ammo
     * and timer only if a bullet was spawned.
     */
    private void fire( int type ) {
        World world = m_World;
        RandomMT rand = m_World.getRand();
        EntityList bullets = world.getPlayerBullets();
        float[] mLocal = m_mLocal.e;

        int bulletType = 0;
        float lx = 0.f, ly = 0.f, lz = 0.f;
        Entity target = null;
        boolean bAimAt = false;
        switch( type ) {
            case FIRE_SHELL:
                bulletType = m_TypeShell;
                lx = 0.f; ly = 0.f; lz = 0.1f;
                break;

            case FIRE_MISSILE: {
                    bulletType = m_TypeMissile;
                    lx = 0.25f; ly = 0.f; lz = -0.25f;
                    // Missile search starts at the tank's position (matrix entries 12 and 13) and
                    // looks along its forward axis (4 and 5), out to 1.2 times the missile range;
                    // for example, a range of 100 gives a squared limit of 14400.
                    ClosestRec rec = m_ClosestRec;
                    rec.fPosX = mLocal[12];
                    rec.fPosY = mLocal[13];
                    rec.fDirX = mLocal[4];
                    rec.fDirY = mLocal[5];
                    rec.closest = null;
                    rec.fSqrDist = MathUtils.square( Bullet.getDefine(bulletType).fMaxRange * 1.2f );
                    world.findClosestTargetInView(rec);
                    target = rec.closest;
                }
                break;

            case FIRE_SHELL_QUICKSHOT:
                bulletType = m_TypeQuickShot;
                lx = 0.f; ly = 0.f; lz = 0.1f;
                break;

            case FIRE_MINI_GUNNER:
                bulletType = m_TypeMiniGunner;
                // Each minigun round gets a random jitter of up to 0.5 on each axis.
                lx = rand.nextFloat(-0.5f,0.5f);
                ly = rand.nextFloat(-0.5f,0.5f);
                lz = rand.nextFloat(-0.5f,0.5f);
                // updateMiniGunner only requests this weapon while m_MGunTarget is set, and the
                // aiming step below reads that target.
                target = m_MGunTarget;
                bAimAt = true;
                break;

            default:
                break;
        }

        // When spawn returns null, nothing is fired and no ammo or timer changes.
        Bullet bullet = (Bullet) bullets.spawn(bulletType);
        if( bullet != null ) {
            bullet.setOwner( this, ~MathUtils.bit(1) & ~0 );
            bullet.setTarget(target);
            bullet.setCollideMask( getCollideMask() & ~8 );
            bullet.setLocal( m_mLocal );
            // A third of the tank's current speed is added to the bullet's speed.
            bullet.setSpeed( bullet.getSpeed() + m_fSpeed * 0.33f );
            float[] mBullet = bullet.getLocal().e;
            // Offsets are added straight to the translation column, so they are in world axes and
            // not turned with the tank.
            mBullet[12] += lx;
            mBullet[13] += ly;
            mBullet[14] += lz;
            if( bAimAt ) {
                // lead the target by its velocity over the bullet's travel time
                float[] mTarget = target.getLocal().e;
                float fDistTarget = MathUtils.Distance( mTarget, 12, mBullet, 12 );
                float fTimeTarget = fDistTarget / bullet.getSpeed();
                Vector3f vVelTarget = target.getVelocity();
                vTarget[0] = mTarget[12] + vVelTarget.x * fTimeTarget;
                vTarget[1] = mTarget[13] + vVelTarget.y * fTimeTarget;
                vTarget[2] = mTarget[14] + vVelTarget.z * fTimeTarget;
                vTarget[3] = 1.f;
                // Turns the bullet's matrix to face the predicted point from the bullet's own
                // position.
                MathUtils.MatrixLookAt( mBullet, mBullet, 12, vTarget, 0 );
            }
            // Called once the matrix is final, so anything that depends on the position sees the
            // offset and aim.
            bullet.onMoved();
            m_World.getGame().playEffect( bullet.getFireSound(), 1.f, false, 30 );
            --m_FireAmmo[type];
            m_FireTimer[type] = FIRE_DELAYS[type];
            // Rapid fire cuts the delay for every weapon except the minigun to a third by integer
            // division, so 58 ticks becomes 19, and uses up one rapid shot.
            if( type != FIRE_MINI_GUNNER && m_RapidFireShots > 0 ) {
                m_FireTimer[type] /= 3;
                --m_RapidFireShots;
            }
        }
    }

    /**
     * Plays only when the option is enabled, looping at volume 0.2 and pitch 0.5; the handle is
     * kept for pitch changes in onUpdate and for stopEngine.
     */
    private void startEngine() {
        TankRecon game = m_World.getGame();
        if( game.getOptions().isEngineSoundEnabled() ) {
            AudioDevice audio = game.getApp().getAudioDevice();
            m_EngineSoundStream = game.playEffect( audio.getBuffer("engine_loop"), ENGINE_VOLUME, true, 1000 );
            audio.setPitch( m_EngineSoundStream, 0.5f );
        }
    }

    private void stopEngine() {
        // The handle is zeroed after stopping, so a second call does nothing.
        if( m_EngineSoundStream > 0 ) {
            m_World.getGame().getApp().getAudioDevice().stop(m_EngineSoundStream);
            m_EngineSoundStream = 0;
        }
    }

    /**
     * Only picks the target and plays the spin-up sound; the loop sound and firing begin later in
     * updateMiniGunner.
     */
    private void startMiniGun( Entity target ) {
        TankRecon game = m_World.getGame();
        m_MGunTarget = target;
        m_World.getGame().playEffect( game.getApp().getAudioDevice().getBuffer("minigun_start"), MINIGUN_VOLUME, false, 15 );
    }

    /**
     * Ends a burst: clears the target and shot counter, starts the 2.5 s cooldown, stops the loop
     * sound if it plays, and plays the wind-down sound.
     */
    private void stopMiniGun() {
        TankRecon game = m_World.getGame();
        m_MGunTarget = null;
        m_MGunShootingTicks = 0;
        m_MGunCoolDownTicks = MINIGUNNER_COOLDOWN_DURATION;

        if( m_MGunSoundStream > 0 ) {
            game.getApp().getAudioDevice().stop(m_MGunSoundStream);
            m_MGunSoundStream = 0;
        }

        m_World.getGame().playEffect( game.getApp().getAudioDevice().getBuffer("minigun_end"), MINIGUN_VOLUME, false, 15 );
    }

    /**
     * Runs once per tick. During cooldown it only counts down. With no ammo it drops any target.
     * With a target it checks that the target is alive and in range, warms up, fires and caps the
     * burst length. Without a target it searches for aircraft.
     */
    private void updateMiniGunner( int tick ) {
        if( m_MGunCoolDownTicks > 0 ) {
            --m_MGunCoolDownTicks;
            return;
        }

        if( m_FireAmmo[FIRE_MINI_GUNNER] <= 0 ) {
            if( m_MGunTarget != null ) {
                stopMiniGun();
            }
            return;
        }

        Bullet.Define bulletDefine = Bullet.getDefine("PLAYER_MINI_GUNNER");
        float fSqrBulletRange = bulletDefine.fMaxSqrRange;
        if( m_MGunTarget != null ) {
            if( !m_MGunTarget.isFlagEnabled(FLAG_ALIVE) || squareDistTo(m_MGunTarget) > fSqrBulletRange ) {
                stopMiniGun();
                return;
            }
            // The post-increment makes the loop sound start on the tick the counter goes from
            // MINIGUNNER_START_TICKS to one more; the next test already holds on that tick, so
            // firing starts with the sound.
            if( m_MGunShootingTicks++ == MINIGUNNER_START_TICKS ) {
                m_MGunSoundStream = m_World.getGame().playEffect( m_MGunSoundBufferID, MINIGUN_VOLUME, true, 15 );
            }
            // A burst lasts 25 minigun reload periods, after which the cooldown starts.
            if( m_MGunShootingTicks >= MINIGUNNER_MAX_SHOOTING_TICKS ) {
                stopMiniGun();
            } else if( m_MGunShootingTicks > MINIGUNNER_START_TICKS && canFire(FIRE_MINI_GUNNER) ) {
                // This only queues the shot; onUpdate fires it later in the same tick, because the
                // minigun update runs before the fire loop.
                doFire(FIRE_MINI_GUNNER);
            }
        } else {
            Entity newTarget = null;
            // The search runs only on ticks divisible by MINIGUNNER_UPDATE_MOD (10).
            if( (tick % MINIGUNNER_UPDATE_MOD) == 0 ) { // time slice
                for( int list = 0; list < 2; ++list ) {
                    EntityList aircraft;
                    if( list == 0 ) {
                        aircraft = m_World.getEnemyPlanes();
                    } else {
                        aircraft = m_World.getEnemyHelicopters();
                    }
                    int numPlanes = aircraft.size();
                    float fSqrClosest = Float.MAX_VALUE;
                    for( int index = 0; index < numPlanes; ++index ) {
                        Entity plane = aircraft.get(index);
                        float fSqrDist = squareDistTo(plane);
                        // Only aircraft strictly inside the bullet's squared range count.
                        if( fSqrDist < fSqrBulletRange && fSqrDist < fSqrClosest ) {
                            fSqrClosest = fSqrDist;
                            newTarget = plane;
                        }
                    }
                }
            }
            if( newTarget != null ) {
                startMiniGun(newTarget);
            }
        }
    }

    @Override
    public Matrix4f getCameraAttachPoint() {
        // A new matrix is returned on each call: identity with a z offset of 0.5.
        Matrix4f mOffset = new Matrix4f();
        mOffset.loadIdentity();
        mOffset.e[14] = 0.5f;
        return mOffset;
    }

    public boolean canFire(int type) {
        // Timers keep counting below zero, so this test uses <= 0.
        return m_FireTimer[type] <= 0 && m_FireAmmo[type] > 0;
    }

    public int getAmmo(int type) {
        return m_FireAmmo[type];
    }

    public void setAmmo(int type, int value) {
        m_FireAmmo[type] = value;
    }

    public void addAmmo(int type, int value) {
        m_FireAmmo[type] += value;
        // Adding clamps to the per-weapon cap that loadDefines read.
        if( m_FireAmmo[type] > MAX_AMMO[type] ) {
            m_FireAmmo[type] = MAX_AMMO[type];
        }
    }

    public void addNitroDuration(int value) {
        // A duration that has run below zero is replaced instead of added to: at -5, adding 100
        // gives 100, not 95.
        if( m_NitroDuration < 0 ) {
            m_NitroDuration = value;
        } else {
            m_NitroDuration += value;
        }
    }

    public void addRapidFireShots(int value) {
        // Capped at MAX_RAPID_FIRE_SHOTS.
        m_RapidFireShots = Math.min( m_RapidFireShots + value, MAX_RAPID_FIRE_SHOTS );
    }

    public boolean isRapidFireEnabled() {
        return m_RapidFireShots > 0;
    }

    public void doFire( int type ) {
        // A shell request fires a quickshot instead while quickshot ammo remains.
        if( type == FIRE_SHELL && m_FireAmmo[FIRE_SHELL_QUICKSHOT] > 0 ) {
            type = FIRE_SHELL_QUICKSHOT;
        }
        if( canFire(type) ) {
            m_bFire[type] = true;
        }
    }

    public void doTurn( float fAmount ) {
        float fHeading = getHeading();
        // fAmount is scaled by m_fMaxTurnRate and applied to the heading at once.
        setHeading( m_fMaxTurnRate * fAmount + fHeading );
    }

    public void doMove( float fAmount ) {
        // The force is used and cleared by the next onUpdate, so input must be given every tick.
        m_fMoveForce = fAmount;
    }

    public void setScore( int score ) {
        m_Score = score;
    }

    @Override
    public void addScore( int score ) {
        m_Score += score;
    }

    public int getScore() {
        return m_Score;
    }

    @Override
    public boolean onUpdate( int tick ) {
        if( (m_Flags & 1) == 0 ) {
            return false;
        }

        TankRecon game = m_World.getGame();

        float fRealMaxSpeed;
        // The speed cap moves toward the nitro or regular limit by m_fMaxAccel per tick. For
        // example, going from 0.5 to 0.8 with an acceleration of 0.05 takes six ticks.
        if( m_NitroDuration > 0 ) {
            fRealMaxSpeed = MAX_NITRO_SPEED;
        } else {
            fRealMaxSpeed = MAX_REGUALR_SPEED;
        }
        if( fRealMaxSpeed > m_fMaxSpeed ) {
            m_fMaxSpeed += m_fMaxAccel;
            if( m_fMaxSpeed > fRealMaxSpeed ) {
                m_fMaxSpeed = fRealMaxSpeed;
            }
        } else if( fRealMaxSpeed < m_fMaxSpeed ) {
            m_fMaxSpeed -= m_fMaxAccel;
            if( m_fMaxSpeed < fRealMaxSpeed ) {
                m_fMaxSpeed = fRealMaxSpeed;
            }
        }

        float fMaxSpeed = m_fMaxSpeed;
        float fSpeed = m_fSpeed;

        // With no input, speed falls by 10% per tick: 1.0, then 0.9, then 0.81.
        if( m_fMoveForce < 0.001f && m_fMoveForce > -0.001f ) {
            fSpeed *= 0.9f;
        } else {
            fSpeed += m_fMoveForce * m_fMaxAccel;
            if( fSpeed > fMaxSpeed ) {
                fSpeed = fMaxSpeed;
            } else if( fSpeed < -fMaxSpeed ) {
                fSpeed = -fMaxSpeed;
            }
            // Nitro counts down only on ticks that have movement input.
            --m_NitroDuration;
            m_fMoveForce = 0.f;
        }

        if( m_EngineSoundStream > 0 ) {
            // Pitch is |speed| / MAX_NITRO_SPEED * 1.25 + 0.3, which is 0.3 at rest and 1.55 at
            // nitro top speed. It is only sent when it moves by more than 0.1, to limit audio
            // calls.
            float fRate = ((fSpeed < 0.f) ? -fSpeed : fSpeed) / MAX_NITRO_SPEED * 1.25f + 0.3f;
            float fRateDiff = m_fEngineSoundRate - fRate;
            if( (fRateDiff < -0.1) || (fRateDiff > 0.1f) ) {
                game.getApp().getAudioDevice().setPitch( m_EngineSoundStream, fRate );
                m_fEngineSoundRate = fRate;
            }
        }

        // The tank moves along its forward axis (matrix entries 4 to 6, the same axis the missile
        // search uses), and collision resolution runs after onMoved.
        if( fSpeed < -0.001f || fSpeed > 0.001f ) {
            float[] mLocal = m_mLocal.e;
            mLocal[12] += mLocal[4] * fSpeed;
            mLocal[13] += mLocal[5] * fSpeed;
            mLocal[14] += mLocal[6] * fSpeed;
            onMoved();
            m_World.resolveCollisions(this);
        }

        m_fSpeed = fSpeed;

        // The minigun runs before the fire loop so that its request is fired on the same tick.
        updateMiniGunner(tick);

        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            if( m_bFire[index] ) {
                fire(index);
                m_bFire[index] = false;
            }
        }

        // Every timer drops every tick, including idle ones, so they go below zero.
        for( int index = 0; index < FIRE_TOTAL; ++index ) {
            --m_FireTimer[index];
        }

        return true;
    }

    @Override
    public void onRender( TanksSceneJob rJob ) {
        if( m_LOD < 5 ) {
            float[] mLocal = m_mLocal.e;
            if( true == rJob.m_Camera.isSphereInFrustum( mLocal, m_Geom.m_fRadius ) ) {
                // Track texture coordinates advance only when the tank is inside the view frustum;
                // negative values wrap by adding 1.
                m_fTrackCoords += m_fSpeed * TRACK_TEXCOORD_SPEED;
                if( m_fTrackCoords < 0.f ) {
                    m_fTrackCoords += 1.f;
                }
                rJob.pushTank( m_Model, m_LOD, m_fTrackCoords, 0.f, mLocal );
            }

            // The shadow is drawn even when the frustum test fails.
            onRenderShadow(rJob);
        }
    }

    @Override
    public void onExplode() {
        super.onExplode();
        // Stops the minigun (which also plays its wind-down sound and sets the cooldown) and the
        // engine loop.
        stopMiniGun();
        stopEngine();
    }

    @Override
    public void onDamage( int damage ) {
        if( isFlagEnabled(FLAG_ALIVE) && damage > 0 ) {
            // Example with 20 damage: vibration of 200 ms (clamped to 50..500), shake strength 1 +
            // 4 * 20 / 40 = 3 (capped at 25), and shake length 2 + 20 / 10 = 4.
            int msVibrate = Math.min(500, Math.max(50, damage * 10));

            TankRecon game = m_World.getGame();
            float fShake = Math.min(25.f, 1.f + (4.f * (((float) damage) / 40.f)));
            game.startVibrate(msVibrate);
            game.getActiveCamera().shake(2 + (damage / 10), fShake);
        }
        super.onDamage(damage);
    }

    @Override
    public void onHitByBullet( Bullet bullet, int damage ) {
        // Clears the particle-explosion flag on the bullet before the base handling runs.
        bullet.clearFlags(FLAG_EXPLODE_PARTICLES);
        super.onHitByBullet(bullet, damage);
    }

    /**
     * The read order is fixed: four ints, two speeds converted to per-tick units, the track
     * texture factor, then a count and that many definitions. Each definition is stored at its own
     * type index rather than at its read position; a repeated index overwrites, and an index of
     * count or more throws ArrayIndexOutOfBoundsException.
     */
    public static Define[] loadDefines(TankRecon game, BinaryReader reader) throws IOException {
        MAX_AMMO_MISSILES = reader.readInt();
        MAX_AMMO_QUICKSHOT = reader.readInt();
        MAX_AMMO_MINI_GUNNER = reader.readInt();
        MAX_RAPID_FIRE_SHOTS = reader.readInt();
        MAX_REGUALR_SPEED = TankRecon.SecondsPerTick( reader.readFloat() );
        MAX_NITRO_SPEED = TankRecon.SecondsPerTick( reader.readFloat() );
        TRACK_TEXCOORD_SPEED = reader.readFloat();

        MAX_AMMO = new int[]{ Integer.MAX_VALUE, MAX_AMMO_MISSILES, MAX_AMMO_QUICKSHOT, MAX_AMMO_MINI_GUNNER };

        int numTypes = reader.readInt();
        TypeDefs = new Define[numTypes];
        for( int index = 0; index < numTypes; ++index ) {
            Define def = new Define();
            def.load( game, reader );
            TypeDefs[def.type] = def;
        }
        return TypeDefs;
    }

    public static int getNumDefines() {
        return TypeDefs.length;
    }

    public static Define getDefine(int type) {
        return TypeDefs[type];
    }

    /**
     * A linear search by type name; returns -1 when no definition matches.
     */
    public static int typeFromName( String name ) {
        for( int index = 0; index < TypeDefs.length; ++index ) {
            if( name.equals(TypeDefs[index].typeName) ) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The three arrays below are indexed by the FIRE_* constants.
     */
    private boolean[] m_bFire = new boolean[FIRE_TOTAL];
    private int[] m_FireAmmo = new int[FIRE_TOTAL];
    private int[] m_FireTimer = new int[FIRE_TOTAL];
    private float m_fMoveForce;
    private int m_Score;
    private float m_fEngineSoundRate;
    private float m_fTrackCoords;
    private int m_EngineSoundStream;
    /**
     * A tick count that can go negative, as addNitroDuration allows for.
     */
    private int m_NitroDuration;
    private int m_RapidFireShots;
    private int m_TypeShell;
    private int m_TypeMissile;
    private int m_TypeQuickShot;
    private int m_TypeMiniGunner;
    private int m_MGunSoundBufferID;
    private int m_MGunSoundStream;
    /**
     * Counts ticks since the current burst began; it is reset by stopMiniGun.
     */
    private int m_MGunShootingTicks;
    private int m_MGunCoolDownTicks;
    private Entity m_MGunTarget;

    /**
     * Reused for each missile search so no record is allocated per shot.
     */
    private ClosestRec m_ClosestRec = new ClosestRec();

    private static float[] vTarget = new float[4];

    private static final float MINIGUN_VOLUME = 0.15f;
    private static final float ENGINE_VOLUME = 0.2f;
    private final static int MINIGUNNER_START_TICKS = TankRecon.Seconds2Ticks(0.5f);
    /**
     * Derived from the minigun's reload delay, so changing that delay also changes the burst
     * length.
     */
    private final static int MINIGUNNER_MAX_SHOOTING_TICKS = FIRE_DELAYS[FIRE_MINI_GUNNER]*25;
    private final static int MINIGUNNER_COOLDOWN_DURATION = TankRecon.Seconds2Ticks(2.5f);
    private final static float TARGET_FOV = 40.f;
    private final static int MINIGUNNER_UPDATE_MOD = 10;
    private static Define[] TypeDefs;
}
