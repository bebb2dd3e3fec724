/*
 * Runs a pooled particle effect whose behaviour comes from a per-type Define table that
 * loadDefines fills from a binary stream. onSpawn resets the pool. Each onUpdate decrements the
 * emitter's lifetime, emits new particles into dead slots while lifetime remains, and advances
 * every live particle's position, size, frame and alpha. onRender builds camera-facing quads for
 * the live particles into preallocated arrays and hands them to the scene job, and clears
 * FLAG_ALIVE once emission has ended and nothing is left to draw. onSaveGame and onLoadGame write
 * and read the same fields in the same order.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.IOException;

public class ParticleEmitter extends Entity {

    /**
     * Indexed by each Define's own type value. It is set by loadDefines, which must run before any
     * spawn, load or lookup.
     */
    private static ParticleEmitter.Define[] TypeDefs;
    public static final int MAX_CAPACITY = 50;
    /**
     * Scratch vectors shared by every emitter. onUpdate and onRender refill the ones they read
     * before using them, so nothing in them survives between calls.
     */
    private static Vector3f vFwd = new Vector3f();
    private static Vector3f vRight = new Vector3f();
    private static Vector3f vUp = new Vector3f();
    private static Vector3f v0 = new Vector3f();
    private static Vector3f v1 = new Vector3f();
    private static Vector3f v2 = new Vector3f();
    private static Vector3f v3 = new Vector3f();

    public ParticleEmitter(World theWorld, int id) {
        super(theWorld, id);

        for (int p = 0; p < MAX_CAPACITY; p++) {
            this.m_Particles[p] = new ParticleEmitter.Particle();
        }

        // Sized for MAX_CAPACITY quads: 50 particles times 4 corners gives 600 position floats,
        // 200 packed colors and 400 texture coordinates.
        this.m_VertexArray = new float[600];
        this.m_ColorArray = new int[200];
        this.m_TexCoordArray = new float[400];
    }

    public int getRTTI() {
        return 11;
    }

    public void onSpawn(int type) {
        this.onSpawn(TypeDefs[type]);
    }

    /**
     * Every slot is marked dead, so emission starts from an empty pool. The texture comes from the
     * first sprite, which requires a non-empty spriteArray; onRender binds this one texture for
     * every frame.
     */
    protected void onSpawn(ParticleEmitter.Define def) {
        super.onSpawn(def);

        this.m_LifeTicks = def.durationTicks;
        this.m_fPendingEmit = 0.0F;
        this.m_fLastEmit = 0.0F;
        this.m_fRadius = 0.0F;
        this.m_NextFrame = 0;

        for (int p = 0; p < MAX_CAPACITY; p++) {
            this.m_Particles[p].m_Life = 0;
        }

        this.m_Texture = def.spriteArray[0].getTexture();
    }

    /**
     * The field order here is the save format, and onLoadGame reads it back in exactly this order.
     * Any field added to one method must be added at the same position in the other.
     */
    public void onSaveGame(BinaryWriter memFile) throws IOException {
        super.onSaveGame(memFile);

        memFile.writeInt(this.m_LifeTicks);
        memFile.writeFloat(this.m_fPendingEmit);
        memFile.writeFloat(this.m_fLastEmit);
        memFile.writeFloat(this.m_fRadius);
        memFile.writeInt(this.m_NextFrame);

        for (int p = 0; p < MAX_CAPACITY; p++) {
            ParticleEmitter.Particle pi = this.m_Particles[p];
            memFile.writeInt(pi.m_Life);
            memFile.writeInt(pi.m_Duration);
            pi.m_vPos.write(memFile);
            pi.m_vVelocity.write(memFile);
            memFile.writeInt(pi.m_Color.toRGBA());
            memFile.writeFloat(pi.m_fSize);
            memFile.writeFloat(pi.m_fFrame);
            memFile.writeFloat(pi.m_fSizePerTick);
            memFile.writeFloat(pi.m_fFramesPerTick);
        }

    }

    public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
        super.onLoadGame(theGame, memFile);
        // Recovers the Define from the type restored by the base class. This must happen before
        // the texture lookup at the end of the method.
        this.m_Define = TypeDefs[this.m_Type];

        this.m_LifeTicks = memFile.readInt();
        this.m_fPendingEmit = memFile.readFloat();
        this.m_fLastEmit = memFile.readFloat();
        this.m_fRadius = memFile.readFloat();
        this.m_NextFrame = memFile.readInt();

        for (int p = 0; p < MAX_CAPACITY; p++) {
            ParticleEmitter.Particle pi = this.m_Particles[p];
            pi.m_Life = memFile.readInt();
            pi.m_Duration = memFile.readInt();
            pi.m_vPos.read(memFile);
            pi.m_vVelocity.read(memFile);
            pi.m_Color.fromRGBA(memFile.readInt());
            pi.m_fSize = memFile.readFloat();
            pi.m_fFrame = memFile.readFloat();
            pi.m_fSizePerTick = memFile.readFloat();
            pi.m_fFramesPerTick = memFile.readFloat();
        }

        ParticleEmitter.Define def = (ParticleEmitter.Define)this.m_Define;
        this.m_Texture = def.spriteArray[0].getTexture();
    }

    public void setRadius(float fRadius) {
        this.m_fRadius = fRadius;
    }

    public void setLocal(Matrix4f m) {
        super.setLocal(m);
        ParticleEmitter.Define def = (ParticleEmitter.Define)this.m_Define;
        // For ground ring and ground level types, element 14 of the new local matrix is forced to
        // zero before the move is reported.
        if (def.bGroundRing || def.bGroundLevel) {
            this.m_mLocal.e[14] = 0.0F;
            this.onMoved(-1073741824);
        }

    }

    public boolean onUpdate(int tick) {
        if (!this.isFlagEnabled(FLAG_ALIVE)) {
            return false;
        } else {
            ParticleEmitter.Define def = (ParticleEmitter.Define)this.m_Define;

            Matrix4f mCamera;
            // Only view-line emission reads vRight, and it takes it from the active camera's first
            // column.
            if (def.bViewLine) {
                mCamera = this.m_World.getGame().getActiveCamera().getWorld();
                mCamera.getColumn(0, vRight);
            }

            int maxParticles = def.maxParticles;
            RandomMT rand = this.m_World.getRand();
            --this.m_LifeTicks;
            int p;
            int nAdded;
            ParticleEmitter.Particle p0;
            // The decrement comes first, so a Define with durationTicks of N emits on N-1 updates.
            if (this.m_LifeTicks > 0) {
                // The fractional rate accumulates across ticks and only its whole part is emitted.
                // At 0.4 per tick the running value is 0.4, then 0.8, then 1.2, which emits one
                // particle and keeps 0.2. Particles that find no free slot in this tick are
                // dropped, not carried over.
                this.m_fPendingEmit += def.fParticlesPerTick;
                nAdded = (int)this.m_fPendingEmit;
                this.m_fPendingEmit -= (float)nAdded;

                float fInclination;
                float fAzimuth;
                float[] fOffset0 = def.fOffset0;
                float[] fOffset1 = def.fOffset1;
                float[] fParams = def.fParams;

                // The scan is limited to the Define's maxParticles, so that value must not exceed
                // the 50 allocated slots.
                for (p = 0; p < maxParticles && nAdded > 0; ++p) {
                    ParticleEmitter.Particle p1 = this.m_Particles[p];
                    if (p1.m_Life <= 0) {
                        p1.m_Life = rand.nextInt(def.minAgeTicks, def.maxAgeTicks);
                        p1.m_Duration = p1.m_Life;
                        // Each axis gets a magnitude between the two offset bounds with a random
                        // sign, so an offset range of 1 to 2 yields values in -2..-1 or 1..2.
                        p1.m_vPos.x = rand.nextFloat(fOffset0[0], fOffset1[0]) * (float)rand.nextSign();
                        p1.m_vPos.y = rand.nextFloat(fOffset0[1], fOffset1[1]) * (float)rand.nextSign();
                        p1.m_vPos.z = rand.nextFloat(fOffset0[2], fOffset1[2]) * (float)rand.nextSign();
                        if (def.bViewLine) {
                            // Spreads successive particles along the camera's right axis, x and y
                            // only, from +radius down to -radius. With radius 5 and maxParticles
                            // 10 the spacing is 1, the offsets run 5, 4, …, -5, and then
                            // m_fLastEmit passes 10 and resets to 0.
                            fInclination = this.m_fRadius - this.m_fLastEmit;
                            p1.m_vPos.x += vRight.x * fInclination;
                            p1.m_vPos.y += vRight.y * fInclination;
                            fAzimuth = this.m_fRadius * 2.0F;
                            float fSpacing = fAzimuth / (float)def.maxParticles;
                            this.m_fLastEmit += fSpacing;
                            if (this.m_fLastEmit > fAzimuth) {
                                this.m_fLastEmit = 0.0F;
                            }
                        } else if (def.bGroundRing) {
                            // Here m_fLastEmit is an angle in degrees that advances by fParams[0]
                            // per particle and wraps at 360. The position uses sin for x and cos
                            // for y, so angle 0 places the particle at +y on a circle of
                            // m_fRadius.
                            float fRads = this.m_fLastEmit * 0.017453292F;
                            this.m_fLastEmit = this.m_fLastEmit + fParams[0];
                            if (this.m_fLastEmit >= 360.0F) {
                                this.m_fLastEmit -= 360.0F;
                            }

                            p1.m_vPos.x += FastMath.sinf(fRads) * this.m_fRadius;
                            p1.m_vPos.y += FastMath.cosf(fRads) * this.m_fRadius;
                        }

                        float fSpeed = rand.nextFloat(def.fSpeed0, def.fSpeed1);
                        fInclination = rand.nextFloat(def.fInclination0, def.fInclination1);
                        fAzimuth = rand.nextFloat(def.fAzimuth0, def.fAzimuth1);
                        // Spherical direction: inclination is measured from the z axis and azimuth
                        // in the xy plane. Inclination 0 sends the particle straight along +z at
                        // fSpeed per tick.
                        float fZXY = FastMath.sinf(fInclination);
                        p1.m_vVelocity.x = FastMath.cosf(fAzimuth) * fZXY * fSpeed;
                        p1.m_vVelocity.y = FastMath.sinf(fAzimuth) * fZXY * fSpeed;
                        p1.m_vVelocity.z = FastMath.cosf(fInclination) * fSpeed;
                        p1.m_Color.fromRGBA(0xFFFFFFFF);
                        p1.m_fSize = def.fSize0;
                        // Sprite-group particles each take one fixed frame in round-robin order.
                        // Other particles step through every sprite over their life, so a particle
                        // living 20 ticks with 4 sprites advances 0.2 frames per tick.
                        if (def.bSpriteGroup) {
                            p1.m_fFrame = (float)(this.m_NextFrame++ % def.spriteArray.length);
                            p1.m_fFramesPerTick = 0.0F;
                        } else {
                            p1.m_fFrame = 0.0F;
                            p1.m_fFramesPerTick = (float)def.spriteArray.length / (float)p1.m_Life;
                        }

                        // Linear growth that brings the size from fSize0 to fSize1 over the
                        // particle's life.
                        p1.m_fSizePerTick = (def.fSize1 - def.fSize0) / (float)p1.m_Life;
                        --nAdded;
                        if (nAdded == 0) {
                            break;
                        }
                    }
                }
            }

            // Advances every live slot, including those spawned this tick, so a new particle has
            // already moved one step before its first render.
            for (p = 0; p < maxParticles; ++p) {
                p0 = this.m_Particles[p];
                if (p0.m_Life > 0) {
                    --p0.m_Life;
                    p0.m_vPos.x += p0.m_vVelocity.x;
                    p0.m_vPos.y += p0.m_vVelocity.y;
                    p0.m_vPos.z += p0.m_vVelocity.z;
                    p0.m_fSize += p0.m_fSizePerTick;
                    p0.m_fFrame += p0.m_fFramesPerTick;
                    if (def.bColorFade) {
                        // Integer alpha proportional to remaining life. Duration 40 with 20 ticks
                        // left gives 20*255/40 = 127.
                        p0.m_Color.a = p0.m_Life * 255 / p0.m_Duration;
                    }
                }
            }

            return true;
        }
    }

    public void onRender(TanksSceneJob rJob) {
        ParticleEmitter.Particle p = null;
        ParticleEmitter.Define def = (ParticleEmitter.Define)this.m_Define;
        Camera camera = rJob.m_Camera;
        float[] mWorld = this.m_mLocal.e;
        int nNumParticles = 0;
        // Particle positions are relative to the emitter, so the culling sphere is centered on the
        // emitter matrix with the radius precomputed in the Define.
        boolean inFrustum = camera.isSphereInFrustum(mWorld, def.fMaxRadius);
        if (inFrustum) {
            Matrix4f mCamera = camera.getWorld();
            mCamera.getColumn(0, vRight);
            mCamera.getColumn(1, vFwd);
            mCamera.getColumn(2, vUp);
            // Quad corners built from the camera's right and up columns, in order
            // right-down-left... more precisely -R-U, +R-U, +R+U, -R+U. Scaling by size puts each
            // corner size units along each axis from the particle center.
            v0.x = -vRight.x - vUp.x;
            v0.y = -vRight.y - vUp.y;
            v0.z = -vRight.z - vUp.z;
            v1.x = vRight.x - vUp.x;
            v1.y = vRight.y - vUp.y;
            v1.z = vRight.z - vUp.z;
            v2.x = vRight.x + vUp.x;
            v2.y = vRight.y + vUp.y;
            v2.z = vRight.z + vUp.z;
            v3.x = -vRight.x + vUp.x;
            v3.y = -vRight.y + vUp.y;
            v3.z = -vRight.z + vUp.z;
            int maxParticles = def.maxParticles;
            int vp = 0;
            int cp = 0;
            int tcp = 0;

            for (int i = 0; i < maxParticles; ++i) {
                p = this.m_Particles[i];
                // Only live particles are written, so the arrays are packed and the count passed
                // on covers just the first nNumParticles quads.
                if (p.m_Life > 0) {
                    float sz = p.m_fSize;
                    float x = p.m_vPos.x;
                    float y = p.m_vPos.y;
                    float z = p.m_vPos.z;
                    this.m_VertexArray[vp++] = v0.x * sz + x;
                    this.m_VertexArray[vp++] = v0.y * sz + y;
                    this.m_VertexArray[vp++] = v0.z * sz + z;
                    this.m_VertexArray[vp++] = v1.x * sz + x;
                    this.m_VertexArray[vp++] = v1.y * sz + y;
                    this.m_VertexArray[vp++] = v1.z * sz + z;
                    this.m_VertexArray[vp++] = v2.x * sz + x;
                    this.m_VertexArray[vp++] = v2.y * sz + y;
                    this.m_VertexArray[vp++] = v2.z * sz + z;
                    this.m_VertexArray[vp++] = v3.x * sz + x;
                    this.m_VertexArray[vp++] = v3.y * sz + y;
                    this.m_VertexArray[vp++] = v3.z * sz + z;
                    int pClr = p.m_Color.toRGBA();
                    this.m_ColorArray[cp++] = pClr;
                    this.m_ColorArray[cp++] = pClr;
                    this.m_ColorArray[cp++] = pClr;
                    this.m_ColorArray[cp++] = pClr;
                    // Frame indexes truncate the float frame counter. For animated particles the
                    // largest rendered value is (duration-1)*length/duration, which stays below
                    // the sprite count.
                    Sprite sprite = def.spriteArray[(int)p.m_fFrame];
                    float[] vTexCoords = sprite.getTexCoords();
                    // The four coordinates pair as (t0,t1), (t2,t1), (t2,t3) and (t0,t3), matching
                    // the corner order of v0 through v3.
                    this.m_TexCoordArray[tcp++] = vTexCoords[0];
                    this.m_TexCoordArray[tcp++] = vTexCoords[1];
                    this.m_TexCoordArray[tcp++] = vTexCoords[2];
                    this.m_TexCoordArray[tcp++] = vTexCoords[1];
                    this.m_TexCoordArray[tcp++] = vTexCoords[2];
                    this.m_TexCoordArray[tcp++] = vTexCoords[3];
                    this.m_TexCoordArray[tcp++] = vTexCoords[0];
                    this.m_TexCoordArray[tcp++] = vTexCoords[3];
                    ++nNumParticles;
                }
            }

            rJob.pushPEmitter(mWorld, def.bBlendAdd, this.m_Texture, nNumParticles, this.m_VertexArray, this.m_ColorArray, this.m_TexCoordArray);
        }

        // Once lifetime has run out, the emitter is retired as soon as it is either off-screen or
        // has no live particles left to draw.
        if (this.m_LifeTicks <= 0 && (!inFrustum || nNumParticles == 0)) {
            this.clearFlags(FLAG_ALIVE);
        }

    }

    /**
     * Each Define is stored at its own type index, not at its read position, so types must fall
     * within 0..count-1. A duplicate type overwrites an earlier entry.
     */
    public static Entity.Define[] loadDefines(TankRecon theGame, BinaryReader memFile) throws IOException {
        int nNumTypes = memFile.readInt();
        TypeDefs = new ParticleEmitter.Define[nNumTypes];

        for (int i = 0; i < nNumTypes; ++i) {
            ParticleEmitter.Define def = new ParticleEmitter.Define();
            def.load(theGame, memFile);
            TypeDefs[def.type] = def;
        }

        return TypeDefs;
    }

    public static int getNumDefines() {
        return TypeDefs.length;
    }

    public static ParticleEmitter.Define getDefine(int type) {
        return ParticleEmitter.TypeDefs[type];
    }

    /**
     * Linear search by name that returns the table index, or -1 when no Define matches.
     */
    public static int typeFromName(String name) {
        for (int d = 0; d < TypeDefs.length; ++d) {
            if (name.equals(TypeDefs[d].typeName)) {
                return d;
            }
        }

        return -1;
    }
    private Texture2D m_Texture;
    private float[] m_VertexArray;
    private int[] m_ColorArray;
    private float[] m_TexCoordArray;
    /**
     * Fixed at 50 slots, matching MAX_CAPACITY and the sizes of the render arrays.
     */
    private ParticleEmitter.Particle[] m_Particles = new ParticleEmitter.Particle[50];
    private int m_LifeTicks;
    private float m_fPendingEmit;
    private float m_fLastEmit;
    private float m_fRadius;
    private int m_NextFrame;

    /**
     * One pool slot. A slot is live while m_Life is above zero, and m_Duration keeps the starting
     * life for the alpha fade.
     */
    static class Particle {

        int m_Life;
        int m_Duration;
        Vector3f m_vPos = new Vector3f();
        Vector3f m_vVelocity = new Vector3f();
        Color m_Color = new Color();
        float m_fSize;
        float m_fFrame;
        float m_fFramesPerTick;
        float m_fSizePerTick;
    }

    /**
     * Per-type emitter settings read once by load. Times are stored in ticks, rates and speeds per
     * tick, and angles in radians.
     */
    public static class Define extends Entity.Define {

        public Sprite[] spriteArray;
        public boolean bSpriteGroup;
        public boolean bBlendAdd;
        public boolean bGroundRing;
        public boolean bGroundLevel;
        public boolean bViewLine;
        public boolean bColorFade;
        public int durationTicks;
        public int maxParticles;
        public float fParticlesPerTick;
        public int minAgeTicks;
        public int maxAgeTicks;
        public float fSpeed0;
        public float fSpeed1;
        public float fInclination0;
        public float fInclination1;
        public float fAzimuth0;
        public float fAzimuth1;
        public float fSize0;
        public float fSize1;
        public float[] fOffset0 = new float[3];
        public float[] fOffset1 = new float[3];
        public float[] fParams = new float[3];
        public float fMaxRadius;

        public Define() {
        }

        public void load(TankRecon theGame, BinaryReader memFile) throws IOException {
            super.load(theGame, memFile);
            int nNumSprites = memFile.readInt();
            this.spriteArray = new Sprite[nNumSprites];

            for (int i = 0; i < nNumSprites; ++i) {
                this.spriteArray[i] = theGame.getSprite(memFile.readString());
            }

            this.bSpriteGroup = memFile.readBoolean();
            this.bBlendAdd = memFile.readBoolean();
            this.bGroundRing = memFile.readBoolean();
            this.bGroundLevel = memFile.readBoolean();
            this.bViewLine = memFile.readBoolean();
            this.bColorFade = memFile.readBoolean();
            // Durations and ages are converted from seconds to ticks, while rate and speeds pass
            // through SecondsPerTick, so onUpdate can add them once per tick.
            this.durationTicks = TankRecon.Seconds2Ticks(memFile.readFloat());
            this.maxParticles = memFile.readInt();
            this.fParticlesPerTick = TankRecon.SecondsPerTick(memFile.readFloat());
            this.minAgeTicks = TankRecon.Seconds2Ticks(memFile.readFloat());
            this.maxAgeTicks = TankRecon.Seconds2Ticks(memFile.readFloat());
            this.fSpeed0 = TankRecon.SecondsPerTick(memFile.readFloat());
            this.fSpeed1 = TankRecon.SecondsPerTick(memFile.readFloat());
            this.fInclination0 = FastMath.toRadians(memFile.readFloat());
            this.fInclination1 = FastMath.toRadians(memFile.readFloat());
            this.fAzimuth0 = FastMath.toRadians(memFile.readFloat());
            this.fAzimuth1 = FastMath.toRadians(memFile.readFloat());
            this.fSize0 = memFile.readFloat();
            this.fSize1 = memFile.readFloat();
            // The three-element arrays are filled in place, in offset-low, offset-high, params
            // order.
            memFile.read(this.fOffset0);
            memFile.read(this.fOffset1);
            memFile.read(this.fParams);
            // Bounds how far a particle can get from the emitter: the longest life times the top
            // speed, plus the largest upper offset. With 60 ticks, a speed of 0.1 and offsets 1, 2
            // and 0.5, the radius is 8.
            this.fMaxRadius = (float)this.maxAgeTicks * this.fSpeed1 + Math.max(Math.max(this.fOffset1[0], this.fOffset1[1]), this.fOffset1[2]);
            if (theGame.getConfig().getBoolean("tanks.lowres")) {
                // Low-resolution mode keeps three quarters of the particles, rounded down, with at
                // least one: 10 becomes 7, and 1 becomes 0 and is raised back to 1.
                this.maxParticles = (int)((float)this.maxParticles * 0.75F);
                if (this.maxParticles < 1) {
                    this.maxParticles = 1;
                }
            }

        }
    }
}
