/*
 * Generates the game's world data: box-built models with a global.models manifest, entities.def
 * holding each entity class's defines followed by the level defines, and one .lvl file per level,
 * all written big-endian through Out. Mdl collects a vertex list and part index lists, then its
 * save derives bounds, radius, debris pieces and a blob shadow. Def and record serialize one class
 * block at a time, and Lvl fills three byte buffers (flags, meshes, spawners) that its save
 * prefixes with their counts. Two static maps link the stages: Mdl.save fills EZ and the Def
 * constructor fills MODEL_OF, and Lvl.put reads both. write therefore has to run models, then
 * entities, then levels.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Writes the game's world data: global.models and one .mdl per model, entities.def, menu.lvl and
 * the level files. Models are built from boxes;
 * every name a level class or the engine looks up is spelled as the code spells it.
 *
 * Conventions (tanks/utils/MathUtils.java, World.java): +Z is up, +Y is forward, headings are
 * degrees clockwise from +Y, an entity's origin sits extents.z above the ground, and a matrix is
 * written as its right, forward and up columns, then its position.
 */
class World {

    /**
     * The order is required: models fills EZ and entities fills MODEL_OF, and levels looks up both
     * through Lvl.put. If levels ran earlier, MODEL_OF.get would return null, EZ.get(null) would
     * return null from the HashMap, and unboxing that into a float would throw a
     * NullPointerException.
     */
    static void write(File dir) throws Exception {
        models(dir);
        entities(dir);
        levels(dir);
    }

    // =============================================================================== models

    /** Mesh flags (tanks/graphics/Model.java). */
    static final int LOCAL = 1, TRACKS = 2, WHEEL = 4, TURRET = 8,
            FALL = 0x10, SINK = 0x20, FLY = 0x40, BOUNCE = 0x100, PROP = 0x200;

    /** Model name -> extents.z, the height of its origin above the ground. */
    static final Map<String, Float> EZ = new HashMap<>();

    /**
     * Identity rotation plus a translation, in the 12-float order that matrix4x3 and writeSet use:
     * right (1,0,0), forward (0,1,0), up (0,0,1), then position. Fixed body parts get at(0,0,0),
     * and each debris piece gets at(centre) so that it lands back where its box was.
     */
    static float[] at(float x, float y, float z) { return new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1, x, y, z}; }

    /** A part whose local Y (the spin axis of a PROP part) points up. */
    static float[] spinUp(float x, float y, float z) { return new float[] {1, 0, 0, 0, 0, 1, 0, -1, 0, x, y, z}; }

    /** A part whose local Y points along the model's X axis. */
    static float[] spinSide(float x, float y, float z) { return new float[] {0, -1, 0, 1, 0, 0, 0, 0, 1, x, y, z}; }

    /**
     * One drawable piece of a set. idx holds absolute indices into the verts list of the Mdl that
     * built it, so a Part only makes sense inside that Mdl. writeSet emits name, flags, the 12
     * matrix floats, texture, index count, then the indices.
     */
    static final class Part {
        final String name, tex; final int flags; final float[] m; final int[] idx;
        Part(String name, int flags, float[] m, String tex, int[] idx) {
            this.name = name; this.flags = flags; this.m = m; this.tex = tex; this.idx = idx;
        }
    }

    /** A box model: one vertex store, a lod0 set, a debris set "parts" and a blob "shadow". */
    static final class Mdl {
        /**
         * building only decides how the largest debris piece behaves in save: SINK for buildings,
         * FALL for everything else.
         */
        final String name; final boolean building;
        /**
         * One store shared by every set of the model (lod0, parts, shadow). Each entry is 8
         * floats, and save writes them in order, so an index is a position in this list.
         */
        final List<float[]> verts = new ArrayList<>();           // x y z nx ny nz u v
        /**
         * lod0 gets every part. debris gets only moving parts without the TURRET bit; they reuse
         * the lod0 part's matrix and indices, so no extra vertices are needed.
         */
        final List<Part> lod0 = new ArrayList<>(), debris = new ArrayList<>();
        /**
         * bodyBoxes and bodyTex are parallel lists that only part fills. Entry i of each describes
         * the same box, and save turns each one into a debris piece named piece<i>.
         */
        final List<float[]> bodyBoxes = new ArrayList<>();
        final List<String> bodyTex = new ArrayList<>();
        /**
         * When false, save skips the bottom-at-minus-extents.z check and writes two sets instead
         * of three. The dome and the bullets turn it off.
         */
        boolean shadow = true;

        Mdl(String name, boolean building) { this.name = name; this.building = building; }

        /** Adds a box's 24 vertices (4 per face, face normals); returns its 36 indices, CCW seen from outside. */
        int[] box(float[] b) {
            // 6 faces times 2 triangles times 3 indices gives 36. n fills it face by face, 6
            // indices at a time.
            int[] idx = new int[36];
            int n = 0;
            // The faces come in the order +X, -X, +Y, -Y, +Z, -Z. Each face appends 4 new
            // vertices, so every call adds 24 vertices no matter how the faces are shared.
            for (int axis = 0; axis < 3; axis++)
                for (int sign = 1; sign >= -1; sign -= 2) {
                    // Tangents u, v with u x v = the outward normal.
                    int u = (axis + 1) % 3, v = (axis + 2) % 3;
                    // Swapping the tangents on the negative face keeps u x v outward. For axis X
                    // with sign +1, u=Y and v=Z, and Y x Z = +X. For sign -1 they become u=Z and
                    // v=Y, and Z x Y = -X.
                    if (sign < 0) { int t = u; u = v; v = t; }
                    // base is the index of this face's first vertex. The returned indices are
                    // absolute, so they stay valid only as long as verts is never reordered or
                    // cleared.
                    int base = verts.size();
                    // Each corner picks min (0) or max (1) along u and along v. The same pair also
                    // becomes the corner's texture coordinates.
                    int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                    for (int[] c : corners) {
                        float[] p = new float[8];
                        // b is {minx,miny,minz,maxx,maxy,maxz}, so the + face lies on the box's
                        // max plane and the - face on its min plane.
                        p[axis] = sign > 0 ? b[axis + 3] : b[axis];
                        p[u] = c[0] == 1 ? b[u + 3] : b[u];
                        p[v] = c[1] == 1 ? b[v + 3] : b[v];
                        // The normal has a single non-zero component, sign on this axis. The other
                        // two stay 0 from the new float[8].
                        p[3 + axis] = sign;
                        // Texture coordinates run 0..1 across every face, so a texture stretches
                        // over each face whatever the box's size.
                        p[6] = c[0]; p[7] = c[1];
                        verts.add(p);
                    }
                    // Triangles 0-1-2 and 0-2-3 run counter-clockwise in the (u,v) plane. Because
                    // u x v is the outward normal, they are counter-clockwise seen from outside.
                    int[] quad = {0, 1, 2, 0, 2, 3};
                    for (int q : quad) idx[n++] = base + q;
                }
            return idx;
        }

        /** A fixed body part: a box x0,y0,z0,x1,y1,z1 in model space. It also becomes a debris piece. */
        Mdl part(String part, int flags, String tex, float... b) {
            // The identity matrix and no LOCAL bit mean the box is given directly in model space.
            // Flags such as TRACKS pass through unchanged.
            lod0.add(new Part(part, flags, at(0, 0, 0), tex, box(b)));
            // Recorded for save, which builds one debris piece per body box.
            bodyBoxes.add(b);
            bodyTex.add(tex);
            return this;
        }

        /** A part with its own transform m (wheel, rotor, turret): boxes are in the part's space. */
        Mdl moving(String part, int flags, String tex, float[] m, float[]... boxes) {
            // Starts empty, and each box's 36 indices are appended, so a part made of several
            // boxes is a single Part. The gun tower turret, for example, has three boxes and 108
            // indices.
            int[] idx = new int[0];
            for (float[] b : boxes) idx = concat(idx, box(b));
            // LOCAL is always added so the part's own matrix m places its boxes, which are given
            // in the part's space.
            lod0.add(new Part(part, flags | LOCAL, m, tex, idx));
            // TURRET parts never become debris. Every other moving part reappears in the debris
            // list, flagged FLY | BOUNCE instead of its own flags.
            if ((flags & TURRET) == 0) debris.add(new Part(part, FLY | BOUNCE, m, tex, idx));
            return this;
        }

        /** lod0 bounds in model space: {minx,miny,minz,maxx,maxy,maxz}. */
        float[] bounds() {
            // Sentinels that any real vertex replaces. If lod0 were empty, the result would stay
            // inverted, with min 1e9 and max -1e9.
            float[] r = {1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f};
            for (Part p : lod0)
                for (int i : p.idx) {
                    // Shared triangle corners are transformed once per index that uses them. That
                    // repeats work but does not change the min and max.
                    float[] v = verts.get(i), m = p.m;
                    for (int a = 0; a < 3; a++) {
                        // Columns are stored as right, forward, up, position, so m[a], m[3+a],
                        // m[6+a] and m[9+a] are component a of each. For the heli rotor,
                        // spinUp(0,0,0.75) maps blade vertex (0.25, 0.04, 5) to world (0.25, -5,
                        // 0.79): local Y becomes up and local Z becomes -Y.
                        float w = m[a] * v[0] + m[3 + a] * v[1] + m[6 + a] * v[2] + m[9 + a];
                        r[a] = Math.min(r[a], w);
                        r[a + 3] = Math.max(r[a + 3], w);
                    }
                }
            return r;
        }

        void save(File dir) throws Exception {
            float[] b = bounds();
            // Symmetric half extents: the furthest reach from the origin along each axis. For
            // player_tank the tracks give ex = 1.2+0.35 = 1.55, the barrel tip tl+bl gives ey =
            // 1.0+2.2 = 3.2, and the hull bottom and turret top give ez = 1.0.
            float ex = Math.max(-b[0], b[3]), ey = Math.max(-b[1], b[4]), ez = Math.max(-b[2], b[5]);
            // The origin must sit exactly extents.z above the ground, so the lowest point has to
            // be the furthest one vertically. com_tower runs from -6 to 6 (antenna tip) and
            // passes. shield_dome runs from 0 to 2.8, so ez would be 2.8 with its bottom at 0; it
            // only passes because its shadow is off.
            if (Math.abs(-b[2] - ez) > 1e-4f && shadow)
                throw new IllegalStateException(name + ": the model's bottom must be at -extents.z");
            // Radius of the extents box's corner. bigben_01 has ex = ey = 5 and ez = 18, giving
            // sqrt(25+25+324) = 19.34. wall1 has ex 35, ey 1, ez 2.5, giving 35.10.
            float radius = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (radius > 96) throw new IllegalStateException(name + ": radius " + radius + " > 96");
            // The only writer of EZ. Lvl.put reads it to stand a placed model on the ground.
            EZ.put(name, ez);

            // Debris: each body box again, centred on its own origin and placed by its matrix.
            // The biggest piece drifts (units) or sinks (buildings); the rest fly off and bounce.
            int big = 0;
            // The strict > keeps the earlier box on a tie. volume is width times depth times
            // height of the model-space box, so adc_tank_factory's hall (28x20x6) wins over its
            // roof and chimneys.
            for (int i = 1; i < bodyBoxes.size(); i++) if (volume(bodyBoxes.get(i)) > volume(bodyBoxes.get(big))) big = i;
            List<Part> pieces = new ArrayList<>();
            for (int i = 0; i < bodyBoxes.size(); i++) {
                float[] q = bodyBoxes.get(i);
                float cx = (q[0] + q[3]) / 2, cy = (q[1] + q[4]) / 2, cz = (q[2] + q[5]) / 2;
                // Each box is rebuilt around its own centre, and at(cx,cy,cz) moves it back into
                // place, so the piece's origin is its middle. This adds another 24 vertices per
                // body box on top of the lod0 copy.
                int[] idx = box(new float[] {q[0] - cx, q[1] - cy, q[2] - cz, q[3] - cx, q[4] - cy, q[5] - cz});
                // Only the largest body box drifts or sinks. Every other body box, and every
                // moving part added below, flies off and bounces.
                int fx = i == big ? (building ? SINK : FALL) : FLY | BOUNCE;
                pieces.add(new Part("piece" + i, fx, at(cx, cy, cz), bodyTex.get(i), idx));
            }
            // Moving-part debris goes after the body pieces, so when the cap below trims the list,
            // moving parts are dropped first.
            pieces.addAll(debris);
            while (pieces.size() > 20) pieces.remove(pieces.size() - 1);  // Exploding.MAX_PIECES

            // Blob shadow: a ground quad under the footprint (only its first part is drawn).
            int[] shadowIdx = null;
            // The shadow vertices are appended after all debris vertices, so their indices start
            // at the current size.
            if (shadow) {
                int s = verts.size();
                // The ground plane sits extents.z below the origin, which is where the bottom
                // check above put the model's base.
                float z = -ez;
                // One quad spanning the lod0 footprint b[0..1] to b[3..4], with an upward normal
                // and texture coordinates 0..1. It is wound counter-clockwise seen from above.
                verts.add(new float[] {b[0], b[1], z, 0, 0, 1, 0, 0});
                verts.add(new float[] {b[3], b[1], z, 0, 0, 1, 1, 0});
                verts.add(new float[] {b[3], b[4], z, 0, 0, 1, 1, 1});
                verts.add(new float[] {b[0], b[4], z, 0, 0, 1, 0, 1});
                shadowIdx = new int[] {s, s + 1, s + 2, s, s + 2, s + 3};
            }
            // Indices are written through s16, which keeps only the low 16 bits. This count covers
            // lod0, debris and shadow vertices together.
            if (verts.size() > 65535) throw new IllegalStateException(name + ": too many vertices");

            // Header: name, radius, horizontal radius (from ex and ey), min corner, max corner,
            // then the extents again.
            Out o = new Out().str(name);
            o.floats(radius, (float) Math.sqrt(ex * ex + ey * ey), -ex, -ey, -ez, ex, ey, ez, ex, ey, ez);
            // Vertex count, then 8 floats per vertex in the order box and save built them.
            o.s32(verts.size());
            for (float[] v : verts) o.floats(v);
            // Number of index sets that follow: lod0, parts and, when shadow is on, shadow.
            o.s32(shadow ? 3 : 2);
            writeSet(o, "lod0", lod0);
            writeSet(o, "parts", pieces);
            if (shadow) {
                List<Part> sh = new ArrayList<>();
                // A single part with flags 0, identity matrix and tex_road, indexing the four
                // ground vertices added above.
                sh.add(new Part("shadow", 0, at(0, 0, 0), "tex_road", shadowIdx));
                writeSet(o, "shadow", sh);
            }
            o.save(dir, name + ".mdl");
        }

        /**
         * A set is its name, its part count, then each Part in the layout documented on Part.
         */
        static void writeSet(Out o, String set, List<Part> parts) {
            o.str(set).s32(parts.size());
            for (Part p : parts) {
                o.str(p.name).s32(p.flags).floats(p.m).str(p.tex).s32(p.idx.length);
                for (int i : p.idx) o.s16(i);
            }
        }

        /**
         * Width times depth times height of {minx,miny,minz,maxx,maxy,maxz}. An inverted box would
         * give a negative or zero volume.
         */
        static float volume(float[] b) { return (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]); }
    }

    /**
     * A new array holding a's elements followed by b's. Neither input is changed.
     */
    static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Returns its varargs array, so a box literal can be passed as one element of moving's
     * float[]... argument.
     */
    static float[] bx(float... b) { return b; }

    /**
     * A tank on tracks. Hull length 2L, width 2W, height H; turret 2tw x 2tl x th on top; barrel
     * of length bl and half-thickness br at height bz above the turret's base. The origin is
     * half the total height above the ground.
     */
    static Mdl tank(String name, String tex, float L, float W, float H, float tw, float tl, float th,
                    float bl, float br, float bz) {
        // The hull runs from -ez up to top = -ez + H, and the turret from top up to ez. For
        // player_tank, H 1.1 and th 0.9 give ez 1.0 and top 0.1. Its barrel spans z 0.13..0.37,
        // below the camera at 0.5.
        float ez = (H + th) / 2, top = -ez + H;
        // The tracks start at -ez as well, so hull and tracks share the bottom that save checks.
        // They stand 0.35 out from each side and 0.1 past each end.
        return new Mdl(name, false)
                .part("hull", 0, tex, -W, -L, -ez, W, L, top)
                .part("track_left", TRACKS, "tex_road", -W - 0.35f, -L - 0.1f, -ez, -W, L + 0.1f, -ez + H * 0.7f)
                .part("track_right", TRACKS, "tex_road", W, -L - 0.1f, -ez, W + 0.35f, L + 0.1f, -ez + H * 0.7f)
                .part("turret", 0, tex, -tw, -tl, top, tw, tl, ez)
                .part("barrel", 0, "tex_road", -br, tl - 0.25f, top + bz - br, br, tl + bl, top + bz + br);
    }

    /** A wheeled vehicle's four or six wheels: radius r, centres at x = +-wx, the given ys, z = wz. */
    static Mdl wheels(Mdl m, float r, float wx, float wz, float... ys) {
        // One wheel box, 0.44 thick along X, with radius r along Y and Z. Every wheel is this box
        // placed by its own at() matrix.
        float[] wheel = bx(-0.22f, -r, -r, 0.22f, r, r);
        // Wheels are numbered wheel0, wheel1 and so on: for each y in order, the left (-wx) wheel
        // comes before the right one.
        int i = 0;
        // For jeep_bug, ys -1.1 and 1.1 give four wheels. At wz -0.5 with r 0.4 their bottom is
        // -0.9, which matches the seat top 0.9, so the bottom check passes.
        for (float y : ys)
            for (int s = -1; s <= 1; s += 2)
                m.moving("wheel" + i++, WHEEL, "tex_road", at(s * wx, y, wz), wheel);
        return m;
    }

    /** A helicopter scaled by k: body, tail boom, skids, main rotor and tail rotor (both PROP). */
    static Mdl heli(String name, float k) {
        // Every coordinate is scaled by k, except a few blade thicknesses in the rotor boxes. The
        // skids' bottom at -1.2k is lower than the fin top at 1.0k reaches above, so ez is 1.2k
        // and the bottom check holds.
        Mdl m = new Mdl(name, false)
                .part("body", 0, "tex_enemy", -0.9f * k, -1.5f * k, -0.8f * k, 0.9f * k, 1.8f * k, 0.6f * k)
                .part("cockpit", 0, "tex_bullet", -0.6f * k, 1.8f * k, -0.5f * k, 0.6f * k, 2.3f * k, 0.3f * k)
                .part("tail", 0, "tex_enemy", -0.2f * k, -4.5f * k, -0.1f * k, 0.2f * k, -1.5f * k, 0.3f * k)
                .part("fin", 0, "tex_enemy", -0.05f * k, -4.5f * k, 0.3f * k, 0.05f * k, -3.9f * k, 1.0f * k)
                .part("skid_left", 0, "tex_road", -0.9f * k, -1.2f * k, -1.2f * k, -0.7f * k, 1.4f * k, -1.05f * k)
                .part("skid_right", 0, "tex_road", 0.7f * k, -1.2f * k, -1.2f * k, 0.9f * k, 1.4f * k, -1.05f * k)
                .part("pylons", 0, "tex_road", -1.4f * k, -0.2f * k, -0.5f * k, 1.4f * k, 0.4f * k, -0.3f * k);
        // Blade half-length. It also sets the horizontal extents, because 5k is further out than
        // the tail's -4.5k. For heli_riddler (k 1.3) ex and ey are 6.5.
        float r = 5.0f * k;
        // Two crossing blades along local X and local Z, thin (0.04) along local Y. spinUp turns
        // local Y upright, so the blades lie flat at height 0.75k.
        m.moving("rotor", PROP, "tex_road", spinUp(0, 0, 0.75f * k),
                bx(-r, -0.04f, -0.25f, r, 0.04f, 0.25f), bx(-0.25f, -0.04f, -r, 0.25f, 0.04f, r));
        // spinSide sends local Y along the model's X, so the two blade boxes (local X and Z) stand
        // in the vertical Y-Z plane beside the tail boom.
        m.moving("tail_rotor", PROP, "tex_road", spinSide(0.25f * k, -4.3f * k, 0.3f * k),
                bx(-0.8f * k, -0.03f, -0.1f, 0.8f * k, 0.03f, 0.1f), bx(-0.1f, -0.03f, -0.8f * k, 0.1f, 0.03f, 0.8f * k));
        // Both rotors carry PROP and LOCAL in lod0, and they also join the debris list as FLY |
        // BOUNCE pieces.
        return m;
    }

    /**
     * Every model is collected into all, then saved in list order. The manifest lists the file
     * names in that same order.
     */
    static void models(File dir) throws Exception {
        List<Mdl> all = new ArrayList<>();
        // Units. The player's camera sits 0.5 above its origin, inside the turret; the barrel runs
        // below eye level so it shows at the bottom of the view.
        all.add(tank("player_tank", "tex_player", 2.0f, 1.2f, 1.1f, 0.85f, 1.0f, 0.9f, 2.2f, 0.12f, 0.15f));
        // Arguments after the texture: half length L, half width W, hull height H, turret half
        // sizes tw and tl, turret height th, barrel length bl, barrel half-thickness br, and
        // barrel height bz.
        all.add(tank("tank_viper", "tex_enemy", 1.8f, 1.1f, 0.9f, 0.7f, 0.8f, 0.7f, 1.8f, 0.1f, 0.35f));
        all.add(tank("tank_thud", "tex_enemy", 2.2f, 1.4f, 1.1f, 0.9f, 1.1f, 0.8f, 2.4f, 0.14f, 0.4f));
        all.add(tank("tank_turtle", "tex_enemy", 2.6f, 1.8f, 1.2f, 1.2f, 1.3f, 0.8f, 2.0f, 0.2f, 0.4f));
        // The antenna is a plain body part added after tank returns, so it becomes one more debris
        // piece, numbered after the barrel.
        all.add(tank("tank_beta", "tex_enemy", 2.4f, 1.5f, 1.1f, 1.0f, 1.2f, 1.0f, 3.0f, 0.12f, 0.5f)
                .part("antenna", 0, "tex_road", -0.8f, -1.1f, 0.1f, -0.7f, -1.0f, 1.05f));
        // The dome spans z 0..2.8. With its shadow on, save would throw, because its bottom is not
        // at -extents.z.
        Mdl dome = new Mdl("shield_dome", false).part("dome", 0, "force_field", -2.4f, -3.4f, 0, 2.4f, 3.4f, 2.8f);
        dome.shadow = false;   // drawn by EnemyTank at z = -0.5 around a shielded tank
        all.add(dome);
        // Arguments after the body: wheel radius 0.4, wheel x offset 1.05, wheel centre z -0.5,
        // then the wheel rows at y -1.1 and 1.1.
        all.add(wheels(new Mdl("jeep_bug", false)
                .part("body", 0, "tex_enemy", -0.9f, -1.6f, -0.5f, 0.9f, 1.6f, 0.15f)
                .part("roll_bar", 0, "tex_road", -0.8f, -0.5f, 0.15f, 0.8f, -0.3f, 0.75f)
                .part("gun", 0, "tex_road", -0.1f, -0.2f, 0.45f, 0.1f, 1.2f, 0.6f)
                .part("seat", 0, "tex_enemy", -0.5f, -0.3f, 0.15f, 0.5f, 0.3f, 0.9f), 0.4f, 1.05f, -0.5f, -1.1f, 1.1f));
        // Wheels of radius 0.5 at z -0.9 reach down to -1.4, which matches the cargo top 1.4.
        // Three rows give six wheels.
        all.add(wheels(new Mdl("truck_supply1", false)
                .part("chassis", 0, "tex_road", -1.1f, -2.9f, -0.95f, 1.1f, 2.9f, -0.6f)
                .part("cab", 0, "tex_enemy", -1.1f, 1.6f, -0.6f, 1.1f, 2.9f, 0.8f)
                .part("cargo", 0, "tex_building", -1.2f, -2.9f, -0.6f, 1.2f, 1.4f, 1.4f), 0.5f, 1.1f, -0.9f, -2.2f, -0.8f, 2.2f));
        // Same wheel layout as truck_supply1. tank_top's 1.4 top again equals the wheels' -1.4
        // bottom.
        all.add(wheels(new Mdl("truck_supply2", false)
                .part("chassis", 0, "tex_road", -1.1f, -3.2f, -0.95f, 1.1f, 3.2f, -0.6f)
                .part("cab", 0, "tex_enemy", -1.1f, 1.9f, -0.6f, 1.1f, 3.2f, 0.8f)
                .part("tank", 0, "tex_building", -1.0f, -3.1f, -0.6f, 1.0f, 1.6f, 0.9f)
                .part("tank_top", 0, "tex_building", -0.6f, -2.9f, 0.9f, 0.6f, 1.4f, 1.4f), 0.5f, 1.1f, -0.9f, -2.4f, -1.0f, 2.4f));
        // The tower's turret and guns carry the turret bit: only EnemyTower gives it a turret matrix.
        all.add(new Mdl("gun_tower", false)
                .part("base", 0, "tex_tower", -1.8f, -1.8f, -2.5f, 1.8f, 1.8f, 0.5f)
                .part("collar", 0, "tex_road", -1.4f, -1.4f, 0.5f, 1.4f, 1.4f, 0.7f)
                .moving("turret", TURRET, "tex_tower", at(0, 0, 0),
                        bx(-1.1f, -1.1f, 0.7f, 1.1f, 1.1f, 1.7f),
                        bx(-0.65f, 0.8f, 1.05f, -0.4f, 3.2f, 1.3f), bx(0.4f, 0.8f, 1.05f, 0.65f, 3.2f, 1.3f)));
        // The propeller is placed 3.05 ahead with an identity rotation, so its blades turn in the
        // X-Z plane. The blades' ±1.2 sets both the lowest and highest point, so ez is 1.2.
        all.add(new Mdl("plane_gunship", false)
                .part("fuselage", 0, "tex_enemy", -0.5f, -3.0f, -0.4f, 0.5f, 3.0f, 0.4f)
                .part("wings", 0, "tex_enemy", -4.5f, -0.3f, -0.1f, 4.5f, 0.9f, 0.1f)
                .part("tailplane", 0, "tex_enemy", -1.6f, -3.0f, -0.05f, 1.6f, -2.4f, 0.1f)
                .part("fin", 0, "tex_enemy", -0.06f, -3.0f, 0.4f, 0.06f, -2.3f, 1.0f)
                .part("canopy", 0, "tex_bullet", -0.3f, 0.6f, 0.4f, 0.3f, 1.6f, 0.65f)
                .moving("propeller", PROP, "tex_road", at(0, 3.05f, 0),
                        bx(-1.2f, -0.05f, -0.12f, 1.2f, 0.05f, 0.12f), bx(-0.12f, -0.05f, -1.2f, 0.12f, 0.05f, 1.2f)));
        // heli_chopper and heli_riddler differ only in scale, 1.0 and 1.3.
        all.add(heli("heli_chopper", 1.0f));
        all.add(heli("heli_riddler", 1.3f));

        // Buildings: their fronts face -Y, towards a player arriving from the south.
        all.add(new Mdl("com_tower", true)
                .part("base", 0, "tex_building", -2.5f, -2.5f, -6, 2.5f, 2.5f, -3)
                .part("mast", 0, "tex_tower", -0.8f, -0.8f, -3, 0.8f, 0.8f, 4)
                .part("dish", 0, "tex_building", -2.0f, -0.9f, 1.5f, 2.0f, -0.6f, 3.5f)
                .part("antenna", 0, "tex_road", -0.15f, -0.15f, 4, 0.15f, 0.15f, 6));
        // The hall's -5 bottom and the chimney tops at 5 set ez 5. The door is 0.3 proud of the -Y
        // front, so ey is 10.3.
        all.add(new Mdl("adv_tank_factory", true)
                .part("hall", 0, "tex_building", -14, -10, -5, 14, 10, 1)
                .part("roof", 0, "tex_road", -12, -6, 1, 12, 6, 3)
                .part("door", 0, "tex_road", -5, -10.3f, -5, 5, -9.9f, -1)
                .part("chimney_left", 0, "tex_tower", -9, 3, 3, -7, 5, 5)
                .part("chimney_right", 0, "tex_tower", 7, 3, 3, 9, 5, 5));
        // The base bottom at -4 and the dome top at 4 make the model symmetric in height, as save
        // requires.
        all.add(new Mdl("research", true)
                .part("base", 0, "tex_building", -8, -8, -4, 8, 8, 0)
                .part("lab", 0, "tex_building", -6, -6, 0, 6, 6, 2.5f)
                .part("dome", 0, "force_field", -3, -3, 2.5f, 3, 3, 4)
                .part("door", 0, "tex_road", -2, -8.3f, -4, 2, -7.9f, -1.5f));
        // The bunker bottom at -3.5 matches the tower and antenna tops at 3.5.
        all.add(new Mdl("command_01", true)
                .part("bunker", 0, "tex_building", -9, -7, -3.5f, 9, 7, 0)
                .part("tower", 0, "tex_tower", 2, -1, 0, 7, 4, 3.5f)
                .part("door", 0, "tex_road", -3, -7.3f, -3.5f, 1, -6.9f, -1)
                .part("antenna", 0, "tex_road", -5, 3, 0, -4.7f, 3.3f, 3.5f));
        // The grille top at 1.0 lies closer to the origin than the -1.5 bottom, so ez is 1.5 and
        // the check passes.
        all.add(new Mdl("airshaft_01", true)
                .part("vent", 0, "tex_building", -4, -4, -1.5f, 4, 4, 0.5f)
                .part("grille", 0, "tex_road", -3.2f, -3.2f, 0.5f, 3.2f, 3.2f, 1.0f));
        // Two crossed tanks make a plus-shaped footprint, 8 by 8. The cap reaches 3, matching the
        // -3 bottom.
        all.add(new Mdl("oil_tank", true)
                .part("tank_a", 0, "tex_building", -4, -2.2f, -3, 4, 2.2f, 2.5f)
                .part("tank_b", 0, "tex_building", -2.2f, -4, -3, 2.2f, 4, 2.5f)
                .part("cap", 0, "tex_tower", -2, -2, 2.5f, 2, 2, 3));
        // Tall enough that its centre (HoldTheFort sets it at extents.z - 1 = 3.5) is above the
        // depot's walls (top 2.5): enemy shells fly level at the target's centre.
        all.add(new Mdl("utility_02", true)
                .part("block", 0, "tex_building", -3, -2.5f, -4.5f, 3, 2.5f, 2.5f)
                .part("pipe_a", 0, "tex_road", -2, -0.4f, 2.5f, -1.2f, 0.4f, 4.5f)
                .part("pipe_b", 0, "tex_road", 1.2f, -0.4f, 2.5f, 2, 0.4f, 4.5f)
                .part("valve", 0, "tex_tower", -0.5f, -2.9f, -3.5f, 0.5f, -2.5f, -2.5f));
        // The base bottom at -18 and the tip at 18 make ez 18, the tallest model here. It still
        // has a radius of only 19.34 against the 96 limit.
        all.add(new Mdl("bigben_01", true)
                .part("base", 0, "tex_building", -5, -5, -18, 5, 5, -10)
                .part("shaft", 0, "tex_building", -3.5f, -3.5f, -10, 3.5f, 3.5f, 6)
                .part("clock", 0, "tex_pickup", -3.8f, -3.8f, 6, 3.8f, 3.8f, 10)
                .part("spire", 0, "tex_tower", -2, -2, 10, 2, 2, 16)
                .part("tip", 0, "tex_road", -0.5f, -0.5f, 16, 0.5f, 0.5f, 18));
        // The roof is 0.2 wider than the block along X and reaches 2.5, matching the -2.5 bottom.
        all.add(new Mdl("barracks", true)
                .part("block", 0, "tex_building", -8, -4, -2.5f, 8, 4, 1.5f)
                .part("roof", 0, "tex_road", -8.2f, -3, 1.5f, 8.2f, 3, 2.5f));
        // The hall bottom at -5 is further from the origin than the roof top at 4, so ez is 5.
        all.add(new Mdl("hangar", true)
                .part("hall", 0, "tex_building", -12, -10, -5, 12, 10, 1)
                .part("roof", 0, "tex_building", -10, -10, 1, 10, 10, 4)
                .part("door", 0, "tex_road", -8, -10.3f, -5, 8, -9.9f, 0));

        // Obstacles. WALL1 runs 70 along its local X axis (HoldTheFort turns it by heading), so the
        // depot's walls, 60 and 70 apart, meet at the corners and no tank wedges in a gap.
        all.add(new Mdl("rock1", false).part("a", 0, "tex_obstacle", -2.5f, -2, -2, 2.5f, 2, 1.5f)
                .part("b", 0, "tex_obstacle", -1.5f, -1.2f, 1.5f, 1.2f, 1.5f, 2));
        // Obstacle rocks are built like any other model, so each box becomes a debris piece. The
        // top at 1.5 stays within the -1.5 bottom.
        all.add(new Mdl("rock2", false).part("a", 0, "tex_obstacle", -3.5f, -2.5f, -1.5f, 3.5f, 2.5f, 0.8f)
                .part("b", 0, "tex_obstacle", -2, -2, 0.8f, 2.5f, 1.5f, 1.5f));
        // Part b sits on the same -3 bottom as part a, and c tops out at 3.
        all.add(new Mdl("rock3", false).part("a", 0, "tex_obstacle", -1.5f, -1.5f, -3, 1.5f, 1.5f, 2.5f)
                .part("b", 0, "tex_obstacle", -2.2f, -1, -3, 0.5f, 2, -0.5f)
                .part("c", 0, "tex_obstacle", -0.8f, -0.8f, 2.5f, 0.8f, 0.8f, 3));
        // With parts b and c on top of a, the highest point is 2.5, matching a's -2.5 bottom.
        all.add(new Mdl("rock4", false).part("a", 0, "tex_obstacle", -4.5f, -3.5f, -2.5f, 4.5f, 3.5f, 1)
                .part("b", 0, "tex_obstacle", -3, -2, 1, 2, 2.5f, 2.2f)
                .part("c", 0, "tex_obstacle", 1, -3, 1, 3.5f, -0.5f, 2.5f));
        // A 70 by 2 footprint, so ex 35 dominates the radius (35.10). Built as a building, so its
        // largest box, the wall, sinks when it breaks.
        all.add(new Mdl("wall1", true).part("wall", 0, "tex_building", -35, -1, -2.5f, 35, 1, 1.8f)
                .part("crest", 0, "tex_road", -35, -0.6f, 1.8f, 35, 0.6f, 2.5f));

        // Pickups (they spin, so each has its own shape).
        all.add(new Mdl("pickup_shields", false).part("plate", 0, "tex_pickup", -0.9f, -0.9f, -0.25f, 0.9f, 0.9f, 0.25f)
                .part("core", 0, "force_field", -0.4f, -0.4f, -0.8f, 0.4f, 0.4f, 0.8f));
        // Two crossed bars, each 1.6 high, make a plus shape seen from above.
        all.add(new Mdl("pickup_armour", false).part("bar_a", 0, "tex_pickup", -0.9f, -0.3f, -0.8f, 0.9f, 0.3f, 0.8f)
                .part("bar_b", 0, "tex_pickup", -0.3f, -0.9f, -0.8f, 0.3f, 0.9f, 0.8f));
        // The shaft and the wider head form a T, and the shape is not symmetric along Y.
        all.add(new Mdl("pickup_speed", false).part("shaft", 0, "tex_pickup", -0.25f, -0.9f, -0.5f, 0.25f, 0.3f, 0.5f)
                .part("head", 0, "tex_pickup", -0.8f, 0.3f, -0.5f, 0.8f, 0.9f, 0.5f));
        // The block bottom at -0.8 and the drum top at 0.8 balance, so the bottom check passes.
        all.add(new Mdl("pickup_minigunner", false).part("block", 0, "tex_pickup", -0.7f, -0.7f, -0.8f, 0.7f, 0.2f, 0.2f)
                .part("barrel_a", 0, "tex_road", -0.45f, 0.2f, -0.45f, -0.15f, 1.0f, -0.15f)
                .part("barrel_b", 0, "tex_road", 0.15f, 0.2f, -0.45f, 0.45f, 1.0f, -0.15f)
                .part("drum", 0, "tex_pickup", -0.4f, -0.5f, 0.2f, 0.4f, 0.3f, 0.8f));
        // Two stacked blocks, each 0.8 high, meet at the origin.
        all.add(new Mdl("pickup_quickshot", false).part("low", 0, "tex_pickup", -0.7f, -0.7f, -0.8f, 0.7f, 0.7f, 0)
                .part("high", 0, "tex_bullet", -0.45f, -0.45f, 0, 0.45f, 0.45f, 0.8f));
        // Built in a loop, so it is added only after the three missiles exist.
        Mdl rack = new Mdl("pickup_missiles", false);
        // i = -1, 0, 1 place missiles 0.34 wide centred at x -0.55, 0 and 0.55, named
        // missile0..missile2. Only the middle one uses tex_bullet.
        for (int i = -1; i <= 1; i++)
            rack.part("missile" + (i + 1), 0, i == 0 ? "tex_bullet" : "tex_pickup", i * 0.55f - 0.17f, -0.17f, -0.9f, i * 0.55f + 0.17f, 0.17f, 0.9f);
        // Its height of ±0.9 comes from the missiles themselves.
        all.add(rack);

        // Bullets, long along +Y (their direction of travel).
        for (Mdl m : new Mdl[] {
                new Mdl("shell", false).part("shell", 0, "tex_bullet", -0.12f, -0.35f, -0.12f, 0.12f, 0.35f, 0.12f),
                new Mdl("tracer", false).part("tracer", 0, "tex_bullet", -0.06f, -0.5f, -0.06f, 0.06f, 0.5f, 0.06f),
                new Mdl("missile", false).part("body", 0, "tex_bullet", -0.15f, -0.9f, -0.15f, 0.15f, 0.9f, 0.15f)
                        .part("fins_h", 0, "tex_road", -0.45f, -0.9f, -0.03f, 0.45f, -0.5f, 0.03f)
                        .part("fins_v", 0, "tex_road", -0.03f, -0.9f, -0.45f, 0.03f, -0.5f, 0.45f),
                new Mdl("rocket", false).part("body", 0, "tex_enemy", -0.12f, -0.7f, -0.12f, 0.12f, 0.7f, 0.12f)
                        .part("fins", 0, "tex_road", -0.35f, -0.7f, -0.03f, 0.35f, -0.4f, 0.03f)}) {
            // No shadow means no bottom check, and the file has only the lod0 and parts sets.
            m.shadow = false;
            all.add(m);
        }

        // The manifest is the model count, then each file name. It is saved after the loop, so if
        // any model throws, global.models is never written.
        Out manifest = new Out().s32(all.size());
        for (Mdl m : all) {
            // save also fills EZ for this model, which the levels stage needs later.
            m.save(dir);
            manifest.str(m.name + ".mdl");
        }
        manifest.save(dir, "global.models");
    }

    // ============================================================================= entities

    /** Entity flag bits (tanks/world/entities/Entity.java). */
    static final int SOUND = 4, PARTICLES = 8, PARTS = 16, SHADOW = 128 | 256, DROPS = 2048, AVOID = 4096,
            HOMING = 8192, TARGET_LEVEL = 32768, RANDOM_AIM = 65536, HELP = 1 << 25;
    /** Collide mask: terrain, force field and water cells block the entity. */
    static final int GROUND = 1 | 2 | 8;
    /** LOD distances: hidden beyond the last (fog ends at 800). */
    static final float[] LOD = {200, 400, 600, 800, 1000};

    // ParticleEmitter types, Bullet types and Pickup types, in file order.
    static final int EXPLOSION_SMALL = 0, EXPLOSION_LARGE = 1, SPARKS = 2, SHOCKWAVE = 3;
    /**
     * Each value is the define's position in the Bullet record below, because record writes each
     * define's array index as its type. The two orders must stay in step.
     */
    static final int PLAYER_SHELL = 0, PLAYER_MISSILE = 1, PLAYER_QUICKSHOT = 2, PLAYER_MINI_GUNNER = 3,
            ENEMY_SHELL = 4, ENEMY_HEAVY_SHELL = 5, ENEMY_FLAK = 6, ENEMY_ROCKET = 7, ENEMY_CANNON = 8;
    /**
     * The six Pickup type indices, in the order the Pickup record writes them.
     */
    static final int[] ALL_PICKUPS = {0, 1, 2, 3, 4, 5};

    /** Building and obstacle type name -> model name, for placing them on the ground. */
    static final Map<String, String> MODEL_OF = new HashMap<>();

    /** One EntityDefine (Entity.Define.load) plus the class's own fields (extra). */
    static final class Def {
        /**
         * model may be empty for classes with nothing to draw, such as the particle emitters,
         * Exploding and Spawner.
         */
        final String name, model; final int flags;
        /**
         * unit starts as the define name, and the constructor sets it; unit(...) overrides it with
         * a display name.
         */
        String shield = "", sound = "", unit, desc = "";
        /**
         * The defaults written when a builder is not called: collide 0, weight 1, health 1, chance
         * 0, particle -1.
         */
        int collide, weight = 1, health = 1, shields, points, chance, particle = -1;
        int[] pickups = {};
        float speed, accel, turn;
        /**
         * The default writes nothing. Classes with extra fields replace it through x(...).
         */
        Consumer<Out> extra = o -> { };

        Def(String name, String model, int flags) {
            this.name = name; this.model = model; this.flags = flags; this.unit = name;
            // Keyed by define name. A later Def with the same name overwrites the model, and an
            // empty model leaves the map untouched.
            if (!model.isEmpty()) MODEL_OF.put(name, model);
        }
        /**
         * Each builder setter returns this, so a Def is configured in one chained expression.
         */
        Def move(float speed, float accel, float turn) { this.speed = speed; this.accel = accel; this.turn = turn; return this; }
        Def life(int weight, int health, int shields, int points) {
            this.weight = weight; this.health = health; this.shields = shields; this.points = points; return this;
        }
        Def boom(String sound, int particle) { this.sound = sound; this.particle = particle; return this; }
        /**
         * The varargs array is kept as given. Passing ALL_PICKUPS stores a reference to that same
         * static array.
         */
        Def drops(int chance, int... list) { this.chance = chance; this.pickups = list; return this; }
        Def unit(String unit, String desc) { this.unit = unit; this.desc = desc; return this; }
        Def collide(int mask) { this.collide = mask; return this; }
        Def shield(String model) { this.shield = model; return this; }
        Def x(Consumer<Out> extra) { this.extra = extra; return this; }

        /**
         * Field order: type, name, flags, collide mask, model, shield model, the five LOD
         * distances, speed, accel, turn, weight, health, shields, points, drop chance, and the
         * pickup count.
         */
        void write(Out o, int type) {
            o.s32(type).str(name).s32(flags).s32(collide).str(model).str(shield).floats(LOD)
                    .floats(speed, accel, turn).s32(weight).s32(health).s32(shields).s32(points).s32(chance)
                    .s32(pickups.length);
            for (int p : pickups) o.s32(p);
            // Death sound, particle type, then display name and description.
            o.str(sound).s32(particle).str(unit).str(desc);
            // Class-specific fields follow directly, with no length prefix, so each class's reader
            // has to consume exactly what its extra writes.
            extra.accept(o);
        }
    }

    /**
     * A class block is its name, its define count, then each define with its array index as its
     * type number.
     */
    static void record(Out o, String cls, Def... defs) {
        o.str(cls).s32(defs.length);
        for (int i = 0; i < defs.length; i++) defs[i].write(o, i);
    }

    /**
     * Enemy.Define: bullet type, offset (ahead of the centre), random offset (used with flag
     * RANDOM_AIM: up to +-spread sideways), pitch, fire and reload delays (s).
     */
    static void enemy(Out o, int bullet, float offsetY, float fire, float spread) {
        // The offset is ahead along +Y only, the random offset is sideways only, the pitch is 0,
        // and the fire and reload delays are both given by fire.
        o.s32(bullet).floats(0, offsetY, 0).floats(spread, 0, 0).f32(0).f32(fire).f32(fire);
    }

    /**
     * Without a spread the random offset is zero.
     */
    static void enemy(Out o, int bullet, float offsetY, float fire) { enemy(o, bullet, offsetY, fire, 0); }

    /** ParticleEmitter.Define fields after the EntityDefine. */
    static Consumer<Out> emitter(String[] sprites, boolean add, boolean ring, float dur, int max, float perSec,
                                 float age0, float age1, float sp0, float sp1, float incl0, float incl1,
                                 float size0, float size1, float[] off1, float ringStep) {
        // Writes the sprite names, then six flags of which only add and ring vary: the first,
        // fourth and fifth are always false and the sixth true. Then come duration, max particles,
        // rate, the age, speed and inclination ranges, a fixed 0 and 360 pair, the size range, a
        // zero start offset, off1, and ringStep as an X-only vector.
        return o -> {
            o.s32(sprites.length);
            for (String s : sprites) o.str(s);
            o.bool(false).bool(add).bool(ring).bool(false).bool(false).bool(true);
            o.f32(dur).s32(max).f32(perSec).f32(age0).f32(age1).floats(sp0, sp1, incl0, incl1, 0, 360, size0, size1);
            o.floats(0, 0, 0).floats(off1).floats(ringStep, 0, 0);
        };
    }

    /** Bullet.Define fields: life (s), damage, fire sound key, two line colours. */
    static Consumer<Out> bullet(float life, int damage, String fire) {
        // Life, damage and fire sound key, then eight ints for the two colours. These are
        // identical for every bullet type.
        return o -> o.f32(life).s32(damage).str(fire).s32(255).s32(255).s32(80).s32(255).s32(255).s32(120).s32(0).s32(255);
    }

    /** Pickup.Define fields: spin (deg/s), armour, shields, nitro (s), missiles, quickshot, minigunner, rapid fire. */
    static Consumer<Out> pickup(int... bonus) {
        // A fixed 120 deg/s spin, then the bonus ints in the order passed. No count is written, so
        // each call passes all seven values in the order the Pickup comment above lists.
        return o -> { o.f32(120); for (int b : bonus) o.s32(b); };
    }

    /** EnemyTank.Define: enemy fields then wheel/track speed factors and shoot-at seconds. */
    static Def tankDef(String name, String model, int flags, int bullet, float fire) {
        // The shared EnemyTank setup: ground collision, a small explosion, a 30% drop from all six
        // pickups, and an extra block of the enemy fields (offset 3.0) followed by four floats:
        // 40, 0.1, 2 and 4.
        return new Def(name, model, flags).collide(GROUND).boom("explosion", EXPLOSION_SMALL).drops(30, ALL_PICKUPS)
                .x(o -> { enemy(o, bullet, 3.0f, fire); o.floats(40, 0.1f, 2, 4); });
    }

    /** EnemyHelicopter.Define: lift, then DUMB, CHASE, ATTACK, CIRCLE, RETREAT state blocks. */
    static Consumer<Out> heliStates(float fire) {
        // The same three lift floats are appended after every state block.
        float[] lift = {0.3f, 0.03f, 1.2f};
        // Five rows in the order the javadoc gives, 8 floats each. Row 3's altitude of 2 is the
        // lowest of all the states.
        float[][] states = {                 // thrust, accel, altitude, avoid, range min/max, secs min/max
                {0, 0.002f, 15, 5, 0, 0, 1, 2},
                {0.035f, 0.002f, 16, 8, 120, 0, 0, 0},
                {0.015f, 0.002f, 2, 5, 40, 160, 0, 0},        // attack low: shells can hit it
                {0.02f, 0.002f, 7, 5, 0, 0, 4, 7},
                {0.035f, 0.002f, 20, 8, 0, 0, 2, 4}};
        // Layout: the enemy fields with rockets, one 0.6 float, then five blocks of 8 state floats
        // plus 3 lift floats, 55 floats in all.
        return o -> {
            enemy(o, ENEMY_ROCKET, 3.0f, fire);
            o.f32(0.6f);
            for (float[] s : states) o.floats(s).floats(lift);
        };
    }

    /**
     * 13 is the number of class blocks written below: ParticleEmitter, Exploding, Bullet, Pickup,
     * Player, Building, Obstacle, EnemyTank, EnemyTower, EnemyPlane, EnemyHelicopter, Spawner and
     * Level. Adding or removing a block means changing this count.
     */
    static void entities(File dir) throws Exception {
        Out o = new Out().s32(13);
        // unitFx and bFx have the same value, sound, particles, debris parts and shadow bits. rFx
        // leaves out PARTS.
        final int unitFx = SOUND | PARTICLES | PARTS | SHADOW;

        String[] fire = {"particle_fire", "particle_smoke"}, spark = {"particle_spark"};
        // Four emitters whose positions match EXPLOSION_SMALL..SHOCKWAVE. Only SHOCKWAVE sets
        // ring, with a ring step of 30, and it is the one that does not set add.
        record(o, "ParticleEmitter",
                new Def("EXPLOSION_SMALL", "", 0).x(emitter(fire, true, false, 0.3f, 24, 80, 0.5f, 1.0f, 3, 10, 0, 80, 0.8f, 2.5f, new float[] {1, 1, 0.5f}, 0)),
                new Def("EXPLOSION_LARGE", "", 0).x(emitter(new String[] {"particle_fire", "particle_fire", "particle_smoke"}, true, false,
                        0.6f, 40, 70, 0.8f, 1.6f, 4, 14, 0, 70, 2, 6, new float[] {4, 4, 2}, 0)),
                new Def("SPARKS", "", 0).x(emitter(spark, true, false, 0.15f, 10, 60, 0.2f, 0.4f, 6, 15, 20, 90, 0.3f, 0.1f, new float[] {0.2f, 0.2f, 0.2f}, 0)),
                new Def("SHOCKWAVE", "", 0).x(emitter(new String[] {"particle_smoke"}, false, true, 0.5f, 24, 48, 1, 2, 2, 4, 80, 90, 2, 5, new float[] {0, 0, 0}, 30)));

        // A single define with no extra fields.
        record(o, "Exploding", new Def("DEBRIS", "", 0));

        // Player bullets keep collide 0, while enemy bullets use mask 1. The two homing types have
        // a turn rate: 180 for the player missile and 15 for the enemy rocket.
        record(o, "Bullet",
                new Def("PLAYER_SHELL", "shell", PARTICLES).move(240, 0, 0).boom("", SPARKS).x(bullet(1.5f, 35, "fire")),
                new Def("PLAYER_MISSILE", "missile", SOUND | PARTICLES | HOMING).move(120, 0, 180).boom("explosion", EXPLOSION_SMALL).x(bullet(4, 100, "fire")),
                new Def("PLAYER_QUICKSHOT", "shell", PARTICLES).move(300, 0, 0).boom("", SPARKS).x(bullet(1.2f, 60, "fire")),
                new Def("PLAYER_MINI_GUNNER", "tracer", PARTICLES).move(360, 0, 0).boom("", SPARKS).x(bullet(0.7f, 5, "")),
                new Def("ENEMY_SHELL", "shell", PARTICLES).collide(1).move(150, 0, 0).boom("", SPARKS).x(bullet(1.4f, 5, "fire")),
                new Def("ENEMY_HEAVY_SHELL", "shell", PARTICLES).collide(1).move(140, 0, 0).boom("", SPARKS).x(bullet(1.6f, 9, "fire")),
                new Def("ENEMY_FLAK", "shell", PARTICLES).collide(1).move(200, 0, 0).boom("", SPARKS).x(bullet(1.1f, 4, "fire")),
                new Def("ENEMY_ROCKET", "rocket", SOUND | PARTICLES | HOMING).collide(1).move(100, 0, 15).boom("explosion", EXPLOSION_SMALL).x(bullet(2.5f, 6, "fire")),
                new Def("ENEMY_CANNON", "shell", PARTICLES).collide(1).move(200, 0, 0).boom("", SPARKS).x(bullet(1.2f, 5, "fire")));

        // Pickup types 0..5 = ALL_PICKUPS. Bonus order: armour, shields, nitro s, missiles, quickshot, minigunner, rapid fire.
        record(o, "Pickup",
                new Def("SHIELDS", "pickup_shields", HELP).life(1, 1, 0, 50).unit("Shields", "Recharges your shields by 50.").x(pickup(0, 50, 0, 0, 0, 0, 0)),
                new Def("SPEED", "pickup_speed", HELP).life(1, 1, 0, 50).unit("Nitro", "Ten seconds of extra speed while you drive.").x(pickup(0, 0, 10, 0, 0, 0, 0)),
                new Def("MINIGUNNER", "pickup_minigunner", HELP).life(1, 1, 0, 50).unit("Mini Gunner", "An automatic gun that shoots down nearby aircraft by itself.").x(pickup(0, 0, 0, 0, 0, 100, 0)),
                new Def("QUICKSHOT", "pickup_quickshot", HELP).life(1, 1, 0, 50).unit("Quick Shot", "Ten high velocity shells that hit harder.").x(pickup(0, 0, 0, 0, 10, 0, 3)),
                new Def("MISSILES", "pickup_missiles", HELP).life(1, 1, 0, 50).unit("Missiles", "Three guided missiles. They lock on to the enemy in front of you.").x(pickup(0, 0, 0, 3, 0, 0, 0)),
                new Def("ARMOUR", "pickup_armour", HELP).life(1, 1, 0, 50).unit("Armour", "Repairs 40 points of damage to your tank.").x(pickup(40, 0, 0, 0, 0, 0, 0)));

        // Header: max missiles, quickshot, minigunner, rapid fire; regular and nitro speed (u/s); track texture speed.
        Def player = new Def("PLAYER", "player_tank", SOUND | PARTICLES | SHADOW).collide(GROUND).move(20, 8, 90)
                .life(50, 100, 100, 0).boom("explosion", EXPLOSION_LARGE).unit("Tank", "Your tank.");
        // Player is written by hand rather than through record: the class name, max missiles 10,
        // quickshot 20, minigunner 200, rapid fire 10, speeds 20 and 36, track speed 0.05, then an
        // int 1 right before its single define, written as type 0.
        o.str("Player").s32(10).s32(20).s32(200).s32(10).f32(20).f32(36).f32(0.05f).s32(1);
        player.write(o, 0);

        // Buildings all have weight 10000. Health sets how many hits each takes, from 40 for the
        // oil tank up to 5000 for the air shaft.
        final int bFx = SOUND | PARTICLES | PARTS | SHADOW;
        record(o, "Building",
                new Def("COM_TOWER", "com_tower", bFx).life(10000, 80, 0, 500).boom("explosion", EXPLOSION_LARGE).unit("COM Tower", "Relays orders between enemy bases."),
                new Def("ADV_TANK_FACTORY", "adv_tank_factory", bFx).life(10000, 300, 0, 2000).boom("explosion", SHOCKWAVE).unit("Tank Factory", "Builds the enemy's advanced tanks."),
                new Def("RESEARCH", "research", bFx).life(10000, 240, 0, 2000).boom("explosion", SHOCKWAVE).unit("Research Lab", "Home of the BETA project."),
                new Def("COMMAND_01", "command_01", bFx).life(10000, 240, 0, 2000).boom("explosion", SHOCKWAVE).unit("Command Centre", "The enemy's regional headquarters."),
                // Air shafts are blown by laying charges next to them, not by shells.
                new Def("AIRSHAFT_01", "airshaft_01", bFx).life(10000, 5000, 0, 1000).boom("explosion", SHOCKWAVE).unit("Air Shaft", "Ventilates the underground base."),
                new Def("OIL_TANK", "oil_tank", bFx).life(10000, 40, 0, 300).boom("explosion", EXPLOSION_LARGE).unit("Oil Tank", "Fuel for the airfield."),
                new Def("UTILITY_02", "utility_02", bFx).life(10000, 60, 0, 300).boom("explosion", EXPLOSION_LARGE).unit("Fuel Tank", "Fuel and power supply."),
                new Def("BIGBEN_01", "bigben_01", bFx).life(10000, 320, 0, 3000).boom("explosion", SHOCKWAVE).unit("Clock Tower", "Broadcasts enemy propaganda."),
                new Def("BARRACKS", "barracks", bFx).life(10000, 150, 0, 200).boom("explosion", EXPLOSION_LARGE).unit("Barracks", "Living quarters."),
                new Def("HANGAR", "hangar", bFx).life(10000, 250, 0, 300).boom("explosion", EXPLOSION_LARGE).unit("Hangar", "Aircraft shelter."));

        final int rFx = SOUND | PARTICLES | SHADOW;
        // Obstacles carry the rFx flags, without PARTS. WALL1 has the most health, 400.
        record(o, "Obstacle",
                new Def("ROCK1", "rock1", rFx).life(10000, 150, 0, 10).boom("explosion", EXPLOSION_SMALL),
                new Def("ROCK2", "rock2", rFx).life(10000, 150, 0, 10).boom("explosion", EXPLOSION_SMALL),
                new Def("ROCK3", "rock3", rFx).life(10000, 150, 0, 10).boom("explosion", EXPLOSION_SMALL),
                new Def("ROCK4", "rock4", rFx).life(10000, 200, 0, 10).boom("explosion", EXPLOSION_SMALL),
                new Def("WALL1", "wall1", rFx).life(10000, 400, 0, 10).boom("explosion", EXPLOSION_SMALL));

        // Adds drops, avoidance and level-target bits to the unit effects. The trucks below use
        // only unitFx | DROPS.
        final int tFx = unitFx | DROPS | AVOID | TARGET_LEVEL;
        // Each entry chains move and life after tankDef. Those setters overwrite only their own
        // fields, so the collide mask, explosion and drops set by tankDef remain.
        record(o, "EnemyTank",
                tankDef("TANK_VIPER", "tank_viper", tFx | HELP, ENEMY_SHELL, 2.5f).move(10, 6, 60).life(40, 60, 0, 100)
                        .unit("Viper", "A light, quick tank. Two shells finish it."),
                tankDef("TANK_THUD", "tank_thud", tFx | HELP, ENEMY_HEAVY_SHELL, 3.0f).move(8, 6, 45).life(60, 100, 0, 150)
                        .unit("Thud", "A medium tank with a heavy gun."),
                tankDef("TANK_TURTLE", "tank_turtle", tFx | HELP, ENEMY_HEAVY_SHELL, 3.0f).move(6, 5, 35).life(80, 160, 0, 200)
                        .unit("Turtle", "Slow, low and very well armoured."),
                tankDef("JEEP_BUG", "jeep_bug", tFx | HELP, ENEMY_SHELL, 1.2f).move(16, 8, 90).life(20, 35, 0, 75)
                        .unit("Bug", "A fast jeep with a machine gun."),
                tankDef("TANK_BETA", "tank_beta", tFx | HELP, ENEMY_HEAVY_SHELL, 2.0f).move(9, 6, 50).life(60, 120, 60, 250)
                        .shield("shield_dome").unit("Beta", "The BETA project's tank, protected by an energy shield."),
                // Trucks follow the convoy path; they must not despawn (that would count as a kill).
                tankDef("TRUCK_SUPPLY1", "truck_supply1", unitFx | DROPS, ENEMY_SHELL, 2.0f).move(5, 4, 45).life(80, 50, 0, 200)
                        .unit("Supply Truck", "Carries supplies."),
                tankDef("TRUCK_SUPPLY2", "truck_supply2", unitFx | DROPS, ENEMY_SHELL, 2.0f).move(5, 4, 45).life(80, 50, 0, 200)
                        .unit("Fuel Truck", "Carries fuel."));

        // The tower is not built through tankDef, so its extra block is only the enemy fields
        // (flak, offset 3.5, 2 s delay), without the four speed and timing floats.
        record(o, "EnemyTower",
                new Def("GUN_TOWER", "gun_tower", unitFx | DROPS | TARGET_LEVEL | HELP).move(0, 0, 60).life(10000, 150, 0, 150)
                        .boom("explosion", EXPLOSION_LARGE).drops(30, ALL_PICKUPS).unit("Gun Tower", "A fixed gun that tracks you once you come in range.")
                        .x(x -> enemy(x, ENEMY_FLAK, 3.5f, 2.0f)));

        // Six floats written after each of the retreat, attack and strafe blocks. The firing block
        // writes its own copy, which starts with 0.15 instead of 0.1.
        float[] pid = {0.1f, 0, 0.5f, 0.3f, 0, 6};
        record(o, "EnemyPlane",
                new Def("GUNSHIP", "plane_gunship", SOUND | PARTICLES | PARTS | DROPS | TARGET_LEVEL | RANDOM_AIM | HELP).move(40, 0, 90).life(30, 40, 0, 250)
                        .boom("explosion", EXPLOSION_LARGE).drops(40, ALL_PICKUPS).unit("Gunship", "A ground attack plane. It dives low to strafe you with its cannon.")
                        .x(x -> {
                            // RANDOM_AIM is set in the flags, so the 1.6 spread applies: cannon
                            // shots land up to 1.6 to either side.
                            enemy(x, ENEMY_CANNON, 4.0f, 0.3f, 1.6f);
                            x.f32(0.05f).f32(60);                                  // roll modifier, max pitch rate
                            x.floats(30, 3, 5, 20).floats(pid);                    // retreat: altitude, secs, avoid
                            x.floats(20, 200, 260, 10).floats(pid);                // attack: altitude, end distances, avoid
                            x.floats(8, 120, 160, 5).floats(pid);                  // strafe
                            // The trailing s32(2) is the only int in the plane's extra block.
                            x.floats(25, 40, 0).floats(0.15f, 0, 0.5f, 0.3f, 0, 6).s32(2);   // firing; max shots
                        }));

        // No SHADOW or AVOID bits, unlike the tank flags.
        final int hFx = SOUND | PARTICLES | PARTS | DROPS | TARGET_LEVEL;
        // Each helicopter model has two defines that differ only in fire delay, description and,
        // for CHOPPER alone, the HELP bit.
        record(o, "EnemyHelicopter",
                new Def("CHOPPER", "heli_chopper", hFx | HELP).move(25, 0, 90).life(30, 60, 0, 300).boom("explosion", EXPLOSION_LARGE)
                        .drops(40, ALL_PICKUPS).unit("Chopper", "An attack helicopter. It circles you while it fires rockets.").x(heliStates(2.5f)),
                new Def("CHOPPER_ATTACK", "heli_chopper", hFx).move(25, 0, 90).life(30, 60, 0, 300).boom("explosion", EXPLOSION_LARGE)
                        .drops(40, ALL_PICKUPS).unit("Chopper", "Attack settings of the Chopper.").x(heliStates(1.8f)),
                new Def("RIDDLER", "heli_riddler", hFx).move(20, 0, 70).life(40, 120, 0, 500).boom("explosion", EXPLOSION_LARGE)
                        .drops(40, ALL_PICKUPS).unit("Riddler", "A heavy helicopter.").x(heliStates(2.0f)),
                new Def("RIDDLER_ATTACK", "heli_riddler", hFx).move(20, 0, 70).life(40, 120, 0, 500).boom("explosion", EXPLOSION_LARGE)
                        .drops(40, ALL_PICKUPS).unit("Riddler", "Attack settings of the Riddler.").x(heliStates(1.5f)));

        // Spawner has one define and no extra fields. The spawn settings themselves live in the
        // level files.
        record(o, "Spawner", new Def("SPAWNER", "", 0));

        // The Level block must be the 13th and last, to match the count written at the start.
        levelDefines(o);
        o.save(dir, "entities.def");
    }

    // ========================================================================= level defines

    static void levelDefines(Out o) {
        // Columns are read by position in levelDefines: 0 name, 1 mission, 2 short name, 3 next
        // level, 4 bonus (an Integer), 5 the briefing lines.
        Object[][] levels = {
                // name, mission, short name, next level, completion bonus per difficulty, briefing lines
                {"menu", "survival", "Menu", "", 0, new String[] {"Main menu."}},
                {"survival", "survival", "Survival", "", 0, new String[] {
                        "Survive for as long as you can.",
                        "Enemy tanks close in from every side. Later, aircraft join them.",
                        "Wrecks sometimes leave pickups behind: drive over them."}},
                {"ambush", "ambush", "Ambush", "", 0, new String[] {
                        "You have driven into an ambush.",
                        "Each time a wave is destroyed a bigger one arrives.",
                        "Every wave you survive earns bonus points."}},
                {"hold_fort", "hold_fort", "Hold The Fort", "", 0, new String[] {
                        "Defend the walled fuel depot beside you.",
                        "Enemy tanks attack the six fuel tanks first.",
                        "If every fuel tank is destroyed the mission fails."}},
                {"beta_recon", "beta", "Recon", "beta_convoy", 1000, new String[] {
                        "Operation BETA: hit the enemy's forward base.",
                        "Destroy the three COM towers straight ahead.",
                        "Gun towers guard them and patrols are on their way."}},
                {"beta_convoy", "beta", "Convoy", "beta_artic_base", 1500, new String[] {
                        "A supply convoy is circling the depot in front of you.",
                        "Destroy all 12 supply trucks. They come in groups of three.",
                        "After one lap a truck heads east. If it gets away the mission fails."}},
                {"beta_artic_base", "beta", "Artic Base", "beta_research_lab", 2000, new String[] {
                        "The enemy builds its advanced tanks at this arctic base.",
                        "Destroy the tank factory straight ahead.",
                        "Tanks keep rolling out of it until it falls."}},
                {"beta_research_lab", "beta", "Research Lab", "", 3000, new String[] {
                        "The BETA project is developed in this research lab.",
                        "Destroy the research lab straight ahead.",
                        "Helicopters patrol the area."}},
                {"resistance_compound", "resistance", "Compound", "resistance_underground_base", 1000, new String[] {
                        "Join the resistance: strike the enemy's command compound.",
                        "Drive in through the gate ahead and destroy the command building.",
                        "Jeeps and tanks will come after you."}},
                {"resistance_underground_base", "resistance", "Underground Base", "resistance_airfield", 1500, new String[] {
                        "The enemy base is underground. Its three air shafts are the way in.",
                        "Stay next to each air shaft for ten seconds to lay the charges.",
                        "Leave a shaft too early and the charges must be laid again."}},
                {"resistance_airfield", "resistance", "Airfield", "resistance_big_ben", 2000, new String[] {
                        "Cut the airfield's fuel supply.",
                        "Destroy seven of the oil tanks and fuel tanks ahead of you.",
                        "Gunships take off from the runway on the right."}},
                {"resistance_big_ben", "resistance", "Big Ben", "", 3000, new String[] {
                        "The enemy broadcasts its orders from two clock towers.",
                        "Destroy both clock towers ahead of you.",
                        "Helicopters defend the city."}},
                {"test_explode", "survival", "Test Explode", "", 0, new String[] {"Test: units respawn after they explode."}},
                {"test_planes", "survival", "Test Planes", "", 0, new String[] {"Test: aircraft."}}};
        o.str("Level").s32(levels.length);
        for (Object[] l : levels) {
            int bonus = (Integer) l[4];
            String[] lines = (String[]) l[5];
            // After the three names come the texture name tex_map and four ints that are the same
            // for every level: 0, 0, 2048, 2048.
            o.str((String) l[0]).str((String) l[1]).str((String) l[2]).str("tex_map").s32(0).s32(0).s32(2048).s32(2048);
            o.s32(lines.length);
            for (String s : lines) o.str(s);
            // No objective entities: ObjectivesWindow would spawn and despawn them in the world's
            // lists while the loader thread fills the same lists (LoadLevelMode).
            o.s32(0).s32(bonus).s32(bonus * 3 / 2).s32(bonus * 2).str((String) l[3]);
        }
    }

    // ================================================================================ levels

    /** A level file (Level.load): flags, grid, textures, meshes, spawners. */
    static final class Lvl {
        /**
         * Three separate buffers let save write each section's count ahead of its bytes, whatever
         * order the builder calls came in.
         */
        final Out flags = new Out(), meshes = new Out(), spawners = new Out();
        int nFlags, nMeshes, nSpawners;

        /**
         * Writes name, type, the 12 matrix floats, exactly four ints (all 0 when ints is null) and
         * exactly four strings. Missing strings are padded with "" and any beyond four are
         * dropped, so a non-null ints needs at least four entries.
         */
        Lvl flag(String name, String type, float[] m, int[] ints, String... texts) {
            flags.str(name).str(type).floats(m);
            for (int i = 0; i < 4; i++) flags.s32(ints == null ? 0 : ints[i]);
            for (int i = 0; i < 4; i++) flags.str(i < texts.length ? texts[i] : "");
            nFlags++;
            return this;
        }

        /** A building, obstacle or tower flag, standing on the ground. */
        Lvl put(String type, String what, String name, float x, float y, float heading) {
            // Looks up the define's model, then that model's extents.z, so the origin sits at that
            // height above z = 0. An unknown define name makes the lookup return null, and
            // unboxing it throws.
            float z = EZ.get(MODEL_OF.get(what));
            // The define name goes into the flag's first text slot. The flag itself has no ints.
            return flag(name, type, mat(heading, 0, x, y, z), null, what);
        }

        /** The usual sky, sun and ground for a game level, and the player's start. */
        Lvl basics(float x, float y, float heading, int[] sky) {
            // The start flag has an empty type and z 0, and is turned by the player's heading.
            flag("start", "", mat(heading, 0, x, y, 0), null);
            // The four sky ints go into the flag's int slots, and the matrix is ignored-looking
            // identity at the origin.
            flag("sky_color", "sky_color", mat(0, 0, 0, 0, 0), sky);
            // The light position is carried in the translation, (0.45, -0.55, 1.0), with an
            // identity rotation.
            flag("light0_pos", "", mat(0, 0, 0.45f, -0.55f, 1.0f), null);
            ground(1);
            // The sky box is mesh type 0 and spans -400..2448 across and -200..800 up. The ground
            // is type 1 and spans the same horizontal range.
            box(0, "tex_sky", -400, -400, -200, 2448, 2448, 800);
            return this;
        }

        /** Ground (type 1) in 4x4 tiles of 8x8 quads, reaching under the sky box's walls. */
        Lvl ground(int type) {
            // step = (2448 - (-400)) / 32 = 2848 / 32 = 89. Four tiles of 8 quads per axis make
            // the 32 steps.
            float lo = -400, step = (2448 - lo) / 32;
            for (int ty = 0; ty < 4; ty++)
                for (int tx = 0; tx < 4; tx++) {
                    List<float[]> tris = new ArrayList<>();
                    for (int j = 0; j < 8; j++)
                        for (int i = 0; i < 8; i++) {
                            // For tile tx 1 and quad i 2, x0 = -400 + (1*8 + 2) * 89 = 490.
                            float x0 = lo + (tx * 8 + i) * step, y0 = lo + (ty * 8 + j) * step;
                            // With uvScale step/64, u = x/64/(step/64) = x/step, so the ground
                            // texture repeats once per 89-unit quad.
                            quad(tris, new float[] {x0, y0, 0}, new float[] {x0 + step, y0, 0},
                                    new float[] {x0 + step, y0 + step, 0}, new float[] {x0, y0 + step, 0}, step / 64);
                        }
                    // One mesh per tile, 16 in all. Each holds 64 quads, or 384 vertices.
                    mesh(type, "tex_ground", tris);
                }
            return this;
        }

        /** A flat strip of road (type 1) just above the ground, from (x0,y0) to (x1,y1). */
        Lvl road(float x0, float y0, float x1, float y1) {
            List<float[]> tris = new ArrayList<>();
            // The corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1). They wind counter-clockwise seen
            // from above only when x0 < x1 and y0 < y1, as every road call here does. uvScale 4
            // repeats the texture every 256 units.
            quad(tris, new float[] {x0, y0, 0.05f}, new float[] {x1, y0, 0.05f},
                    new float[] {x1, y1, 0.05f}, new float[] {x0, y1, 0.05f}, 4);
            return mesh(1, "tex_road", tris);
        }

        /** An inward-facing box (sky) of the given mesh type, each face in 4x4 quads. */
        Lvl box(int type, String tex, float... b) {
            List<float[]> tris = new ArrayList<>();
            for (int axis = 0; axis < 3; axis++)
                for (int sign = 1; sign >= -1; sign -= 2) {
                    int u = (axis + 1) % 3, v = (axis + 2) % 3;
                    // The swap is on the positive face, the opposite of Mdl.box, so u x v points
                    // inward. For the top face (Z, +1), X and Y swap to u=Y and v=X, and Y x X =
                    // -Z, which faces down into the box.
                    if (sign > 0) { int t = u; u = v; v = t; }       // wound to face inwards
                    for (int j = 0; j < 4; j++)
                        for (int i = 0; i < 4; i++) {
                            float[][] c = new float[4][3];
                            int[][] uv = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                            for (int k = 0; k < 4; k++) {
                                // Every corner of the face lies on the box's min or max plane
                                // along this axis.
                                c[k][axis] = sign > 0 ? b[axis + 3] : b[axis];
                                // Each face is cut into quarters along u and v. For the sky's
                                // 2848-wide sides, each quad is 712 across.
                                c[k][u] = b[u] + (b[u + 3] - b[u]) * uv[k][0] / 4;
                                c[k][v] = b[v] + (b[v + 3] - b[v]) * uv[k][1] / 4;
                            }
                            // uvScale 1 gives u = x/64 and v = y/64.
                            quad(tris, c[0], c[1], c[2], c[3], 1);
                        }
                }
            return mesh(type, tex, tris);
        }

        /**
         * Emits triangles a-b-c and a-c-d. Each vertex is x, y, z, u, v, with the texture
         * coordinates projected from x and y only and divided by 64*uvScale.
         */
        static void quad(List<float[]> tris, float[] a, float[] b, float[] c, float[] d, float uvScale) {
            for (float[] p : new float[][] {a, b, c, a, c, d})
                tris.add(new float[] {p[0], p[1], p[2], p[0] / 64 / uvScale, p[1] / 64 / uvScale});
        }

        /**
         * Writes type, texture, vertex count (three per triangle, not a triangle count), the
         * vertices, then their axis-aligned bounds. An empty list would leave the bounds at the
         * sentinels.
         */
        Lvl mesh(int type, String tex, List<float[]> tris) {
            float[] lo = {1e9f, 1e9f, 1e9f}, hi = {-1e9f, -1e9f, -1e9f};
            meshes.s32(type).str(tex).s32(tris.size());
            for (float[] t : tris) {
                meshes.floats(t);
                for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], t[a]); hi[a] = Math.max(hi[a], t[a]); }
            }
            meshes.floats(lo).floats(hi);
            nMeshes++;
            return this;
        }

        /**
         * A spawner (Spawner.load): it keeps up to maxAlive of its list alive, one every secs
         * seconds, at the spawn point nearest the player, while the player is inside the whole
         * map. It stops when the building flagged buildingFlag explodes.
         */
        Lvl spawner(String name, String buildingFlag, int maxAlive, int secs, Object[] list, float[]... points) {
            // The first four fields are name, stopping building flag ("" for none), maxAlive and
            // secs, followed by the fixed pair true and false.
            spawners.str(name).str(buildingFlag).s32(maxAlive).s32(secs).bool(true).bool(false);
            for (int i = 0; i < 4; i++) {
                // list alternates define names and Integer counts. Four slots are always written,
                // padded with "" and 0, and pairs beyond four are ignored. list must have an even
                // length, or the count lookup for the last name goes past the end.
                spawners.str(2 * i < list.length ? (String) list[2 * i] : "");
                spawners.s32(2 * i < list.length ? (Integer) list[2 * i + 1] : 0);
            }
            // The active area is fixed at (0,0,0)-(2048,2048,0). Each point is stored as a matrix
            // at z 0, turned by its heading p[2].
            spawners.floats(0, 0, 0).floats(2048, 2048, 0).s32(points.length);
            for (float[] p : points) spawners.floats(mat(p[2], 0, p[0], p[1], 0));
            nSpawners++;
            return this;
        }

        void save(File dir, String name) throws Exception {
            // Sections go in order: flags, grid, level textures, meshes, spawners, each preceded
            // by its count.
            Out o = new Out().s32(nFlags).bytes(flags.toBytes());
            o.s32(0).bytes(new byte[1024]);          // world grid: 32x32 open cells
            o.s32(0);                                // no level textures: meshes use global.textures
            o.s32(nMeshes).bytes(meshes.toBytes());
            o.s32(nSpawners).bytes(spawners.toBytes());
            o.save(dir, name + ".lvl");
        }
    }

    /** Placement matrix: heading (deg, clockwise from +Y), pitch (deg, up positive), position. */
    static float[] mat(float heading, float pitch, float x, float y, float z) {
        // Right is (cos h, -sin h, 0), forward is (sin h cos p, cos h cos p, sin p), and up is
        // right x forward. Heading 90 with pitch 0 gives right (0,-1,0), forward (1,0,0) and up
        // (0,0,1): facing +X, clockwise from +Y.
        double h = Math.toRadians(heading), p = Math.toRadians(pitch);
        float[] r = {(float) Math.cos(h), (float) -Math.sin(h), 0};
        float[] f = {(float) (Math.sin(h) * Math.cos(p)), (float) (Math.cos(h) * Math.cos(p)), (float) Math.sin(p)};
        // Cross product right x forward. For camera_about, heading 0 and pitch -30 give forward
        // (0, 0.866, -0.5) and up (0, 0.5, 0.866), tilted down towards the scene.
        float[] u = {r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0]};
        return new float[] {r[0], r[1], r[2], f[0], f[1], f[2], u[0], u[1], u[2], x, y, z};
    }

    /**
     * Four ints each, written into the sky_color flag's int slots.
     */
    static final int[] SKY = {200, 220, 255, 255}, ARCTIC_SKY = {235, 240, 255, 255}, DUSK_SKY = {240, 200, 170, 255};
    /**
     * Flag type strings for put: B for buildings, OB for obstacles and TW for gun towers.
     */
    static final String B = "building", OB = "obstacle", TW = "tower";

    /**
     * Packs alternating define names and counts for spawner.
     */
    static Object[] list(Object... l) { return l; }

    /**
     * A spawn point: x, y and heading, which spawner turns into a matrix.
     */
    static float[] pt(float x, float y, float heading) { return new float[] {x, y, heading}; }

    static void levels(File dir) throws Exception {
        // ---- menu.lvl: a small base under six cameras (intData: fov, aspect, near, far x100).
        Lvl menu = new Lvl();
        // Following the comment above: fov 50, aspect 1.67, near 0.5 and far 3800.
        int[] lens = {5000, 167, 50, 380000};
        // Six camera flags with different headings, pitches and heights. camera_about looks down
        // at 30 degrees from 60 up.
        menu.flag("camera_main", "", mat(0, -4, 1024, 930, 8), lens)
            .flag("camera_play", "", mat(35, -3, 960, 980, 5), lens)
            .flag("camera_options", "", mat(315, -6, 1110, 990, 10), lens)
            .flag("camera_help", "", mat(300, -2, 1090, 1060, 4), lens)
            .flag("camera_about", "", mat(0, -30, 1024, 880, 60), lens)
            .flag("camera_highscore", "", mat(60, -10, 930, 1060, 14), lens)
            .flag("sky_color", "sky_color", mat(0, 0, 0, 0, 0), SKY)
            .flag("light0_pos", "", mat(0, 0, 0.45f, -0.55f, 1.0f), null)
            .put(B, "COM_TOWER", "menu_com", 1000, 1090, 0)
            .put(B, "ADV_TANK_FACTORY", "menu_factory", 1070, 1150, 0)
            .put(B, "BIGBEN_01", "menu_bigben", 950, 1180, 0)
            .put(B, "OIL_TANK", "menu_oil1", 1080, 1060, 0)
            .put(B, "OIL_TANK", "menu_oil2", 1094, 1074, 0)
            .put(B, "BARRACKS", "menu_barracks", 960, 1060, 90)
            .put(B, "RESEARCH", "menu_lab", 1130, 1120, 0)
            .put(TW, "GUN_TOWER", "menu_tower", 1030, 1030, 200)
            .put(OB, "ROCK1", "menu_rock1", 990, 1000, 30)
            .put(OB, "ROCK3", "menu_rock2", 1065, 1005, 0)
            .put(OB, "ROCK4", "menu_rock3", 900, 1120, 70)
            .ground(1).road(1016, 880, 1032, 1140)
            .box(3, "tex_sky", -400, -400, -200, 2448, 2448, 800);   // the menu draws types 1 and 3 only
        // The menu is saved before survival. Every level builds its own Lvl, and nothing is shared
        // between files.
        menu.save(dir, "menu");

        // ---- survival.lvl: also read by ambush, hold_fort, test_explode and test_planes. The
        // arena x 520..1528, y 520..1528 stays clear: hold_fort builds its depot at (600, 1024)
        // and all three scatter rocks there. The test_explode flags have no type, so no other
        // level spawns anything at them.
        Lvl surv = new Lvl().basics(1024, 1024, 0, SKY)
                .put(B, "HANGAR", "hangar", 300, 300, 45)
                .put(B, "BARRACKS", "barracks_1", 1750, 300, 0)
                .put(B, "BARRACKS", "barracks_2", 300, 1750, 90)
                .put(B, "COM_TOWER", "com_tower", 1750, 1750, 0);
        // Eleven flags set in a row facing 180, each named after a unit or building.
        String[] testFlags = {"jeep_bug", "tank_beta", "tank_thud", "tank_turtle", "tank_viper", "building_com_tower-01",
                "building_research", "obstacle_rock-1", "obstacle_rock-2", "obstacle_rock-3", "obstacle_wall-01"};
        // x = 904 + 24i, and y moves back 40 for i ≥ 5 and another 30 for i = 10. So i 4 lands at
        // (1000,1130), i 5 at (1024,1170) and i 10 at (1144,1200).
        for (int i = 0; i < testFlags.length; i++)
            surv.flag(testFlags[i], "", mat(180, 0, 904 + i * 24, 1130 + (i >= 5 ? 40 : 0) + (i == 10 ? 30 : 0), 0), null);
        surv.save(dir, "survival");

        // ---- beta_recon: 3 COM_TOWER 220-280 ahead, two gun towers beside them, a patrol spawner.
        new Lvl().basics(1024, 600, 0, SKY)
                .put(B, "COM_TOWER", "com_tower_1", 944, 820, 0)
                .put(B, "COM_TOWER", "com_tower_2", 1024, 880, 0)
                .put(B, "COM_TOWER", "com_tower_3", 1104, 820, 0)
                .put(TW, "GUN_TOWER", "gun_tower_1", 890, 900, 180)
                .put(TW, "GUN_TOWER", "gun_tower_2", 1158, 900, 180)
                .put(B, "BARRACKS", "barracks_1", 860, 1000, 0)
                .put(B, "BARRACKS", "barracks_2", 1190, 1000, 0)
                .put(OB, "ROCK1", "rock_1", 880, 700, 20).put(OB, "ROCK2", "rock_2", 1170, 720, 80)
                .put(OB, "ROCK3", "rock_3", 830, 860, 0).put(OB, "ROCK4", "rock_4", 1220, 860, 45)
                .road(1014, 560, 1034, 860)
                .spawner("patrol", "", 2, 20, list("TANK_VIPER", 3, "JEEP_BUG", 2), pt(1024, 1120, 180), pt(1250, 1000, 225))
                .save(dir, "beta_recon");

        // ---- beta_convoy: trucks appear at "path" (140 ahead), drive one clockwise lap of a
        // circle (radius 160) through path0..path11, then head east to path12: reaching it fails
        // the mission. A lap plus the exit run is about 1900 units, about 6 minutes at 5 u/s.
        Lvl convoy = new Lvl().basics(1024, 600, 0, SKY);
        // Circle centre and radius. Its south point, (1024, 740), is 140 ahead of the start at y
        // 600.
        float cx = 1024, cy = 900, rad = 160;
        // The trucks appear at the circle's south point facing heading 270 (-X), the way the
        // clockwise lap leaves it.
        convoy.flag("path", "", mat(270, 0, cx, cy - rad, 0), null);
        for (int k = 0; k < 12; k++) {
            // Angles work like headings, with x from sin and y from cos, so a growing t runs
            // clockwise seen from above. k 0 (210°) gives (944, 761.4). k 11 (540°, that is 180°)
            // brings the last point back to (1024, 740).
            double t = Math.toRadians(180 + 30 * (k + 1));
            // The path flags' headings are all 0; only their positions carry the lap.
            convoy.flag("path" + k, "", mat(0, 0, (float) (cx + rad * Math.sin(t)), (float) (cy + rad * Math.cos(t)), 0), null);
        }
        // The exit point lies at y 740 like the lap's start, and the second road runs along y
        // 730..750 from the circle out to x 1990.
        convoy.flag("path12", "", mat(90, 0, 1980, cy - rad, 0), null)
                .put(B, "HANGAR", "depot", cx, cy, 0)
                .put(B, "BARRACKS", "barracks", cx - 60, cy + 50, 90)
                .put(OB, "ROCK2", "rock_1", 820, 680, 0).put(OB, "ROCK4", "rock_2", 1240, 1100, 30)
                .road(1014, 560, 1034, 740).road(1024, cy - rad - 10, 1990, cy - rad + 10)
                .save(dir, "beta_convoy");

        // ---- beta_artic_base: the factory 260 ahead; its spawner stops when it falls.
        new Lvl().basics(1024, 600, 0, ARCTIC_SKY)
                .put(B, "ADV_TANK_FACTORY", "factory", 1024, 860, 0)
                .put(TW, "GUN_TOWER", "gun_tower_1", 950, 800, 180)
                .put(TW, "GUN_TOWER", "gun_tower_2", 1098, 800, 180)
                .put(B, "BARRACKS", "barracks_1", 900, 950, 90)
                .put(B, "BARRACKS", "barracks_2", 1150, 950, 90)
                .put(OB, "ROCK1", "drift_1", 870, 700, 0).put(OB, "ROCK4", "drift_2", 1180, 690, 60).put(OB, "ROCK2", "drift_3", 1210, 820, 10)
                .road(1014, 560, 1034, 845)
                .spawner("factory_gate", "factory", 2, 15, list("TANK_VIPER", 3, "TANK_THUD", 3), pt(1024, 830, 180))
                .save(dir, "beta_artic_base");

        // ---- beta_research_lab: the lab 250 ahead, helicopters and a tank or two.
        new Lvl().basics(1024, 600, 0, SKY)
                .put(B, "RESEARCH", "lab", 1024, 850, 0)
                .put(TW, "GUN_TOWER", "gun_tower_1", 955, 780, 180)
                .put(TW, "GUN_TOWER", "gun_tower_2", 1093, 780, 180)
                .put(B, "BARRACKS", "barracks", 900, 900, 90)
                .put(B, "HANGAR", "hangar", 1170, 920, 0)
                .put(OB, "ROCK3", "rock_1", 860, 700, 0).put(OB, "ROCK1", "rock_2", 1190, 700, 0)
                .road(1014, 560, 1034, 840)
                .spawner("air_patrol", "lab", 1, 30, list("CHOPPER", 2), pt(1024, 1250, 180))
                .spawner("lab_guard", "lab", 1, 25, list("TANK_THUD", 2, "TANK_BETA", 1), pt(1024, 1050, 180), pt(1200, 1050, 180))
                .save(dir, "beta_research_lab");

        // ---- resistance_compound: a walled compound 190-330 ahead, gate facing the player.
        Lvl comp = new Lvl().basics(1024, 600, 0, DUSK_SKY)
                .put(B, "COMMAND_01", "command", 1024, 870, 0)
                .put(TW, "GUN_TOWER", "gun_tower_1", 925, 765, 180)
                .put(TW, "GUN_TOWER", "gun_tower_2", 1123, 765, 180);
        // {x, y, heading}. At heading 0 a wall spans x ±35: the front pieces at 974 and 1074 cover
        // 939..1009 and 1039..1109, leaving a 30-wide gate that the road (1014..1034) passes
        // through. The side walls at heading 90 span y ±35, so 815, 865 and 905 overlap from 780
        // to 940.
        float[][] walls = {{974, 790, 0}, {1074, 790, 0}, {974, 930, 0}, {1024, 930, 0}, {1074, 930, 0},
                {949, 815, 90}, {949, 865, 90}, {949, 905, 90}, {1099, 815, 90}, {1099, 865, 90}, {1099, 905, 90}};
        // Walls are named wall_0..wall_10 in array order.
        for (int i = 0; i < walls.length; i++) comp.put(OB, "WALL1", "wall_" + i, walls[i][0], walls[i][1], walls[i][2]);
        // The road runs to y 860 through the gate in the front wall at y 790, and stops just short
        // of the command building at 870.
        comp.put(OB, "ROCK1", "rock_1", 860, 690, 0).put(OB, "ROCK3", "rock_2", 1200, 700, 0)
                .road(1014, 560, 1034, 860)
                .save(dir, "resistance_compound");

        // ---- resistance_underground_base: three air shafts 175+ apart, one gun tower off the route.
        new Lvl().basics(1024, 600, 0, DUSK_SKY)
                .put(B, "AIRSHAFT_01", "airshaft_1", 934, 800, 0)
                .put(B, "AIRSHAFT_01", "airshaft_2", 1114, 800, 0)
                .put(B, "AIRSHAFT_01", "airshaft_3", 1024, 950, 0)
                .put(TW, "GUN_TOWER", "gun_tower", 1160, 920, 200)
                .put(B, "BARRACKS", "barracks", 1190, 1030, 0)
                .put(OB, "ROCK2", "rock_1", 850, 920, 0).put(OB, "ROCK4", "rock_2", 880, 680, 30)
                .spawner("guards", "", 2, 25, list("TANK_VIPER", 2, "TANK_THUD", 2), pt(1024, 1150, 180), pt(800, 1050, 135))
                .save(dir, "resistance_underground_base");

        // ---- resistance_airfield: 4 OIL_TANK (left) and 4 UTILITY_02 (right), 7 needed; runway on the right.
        new Lvl().basics(1024, 600, 0, SKY)
                .put(B, "OIL_TANK", "oil_tank_1", 940, 800, 0).put(B, "OIL_TANK", "oil_tank_2", 962, 800, 0)
                .put(B, "OIL_TANK", "oil_tank_3", 940, 822, 0).put(B, "OIL_TANK", "oil_tank_4", 962, 822, 0)
                .put(B, "UTILITY_02", "utility_1", 1080, 780, 0).put(B, "UTILITY_02", "utility_2", 1100, 780, 0)
                .put(B, "UTILITY_02", "utility_3", 1080, 810, 0).put(B, "UTILITY_02", "utility_4", 1100, 810, 0)
                .put(B, "HANGAR", "hangar", 1290, 950, 270)
                .put(TW, "GUN_TOWER", "gun_tower", 1024, 900, 180)
                .put(OB, "ROCK1", "rock_1", 840, 700, 0)
                .road(1200, 600, 1240, 1300).road(1014, 560, 1034, 760)
                .spawner("runway", "", 1, 40, list("GUNSHIP", 2), pt(1220, 700, 0))
                .spawner("jeeps", "", 1, 30, list("JEEP_BUG", 2), pt(1024, 1150, 180))
                .save(dir, "resistance_airfield");

        // ---- resistance_big_ben: two clock towers 270 ahead in a small town.
        new Lvl().basics(1024, 600, 0, DUSK_SKY)
                .put(B, "BIGBEN_01", "bigben_1", 964, 870, 0)
                .put(B, "BIGBEN_01", "bigben_2", 1084, 870, 0)
                .put(B, "BARRACKS", "house_1", 880, 800, 90).put(B, "BARRACKS", "house_2", 1170, 800, 90)
                .put(B, "BARRACKS", "house_3", 900, 960, 0).put(B, "BARRACKS", "house_4", 1150, 960, 0)
                .put(TW, "GUN_TOWER", "gun_tower", 1024, 960, 180)
                .road(1014, 560, 1034, 940).road(860, 900, 1190, 915)
                .spawner("air_patrol", "", 1, 30, list("CHOPPER", 2), pt(1024, 1250, 180))
                .spawner("armour", "", 1, 25, list("TANK_BETA", 1, "TANK_TURTLE", 1), pt(1024, 1150, 180))
                .save(dir, "resistance_big_ben");
    }
}
