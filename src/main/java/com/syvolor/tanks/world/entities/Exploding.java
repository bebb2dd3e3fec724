/*
 * Breaks a source entity's model into flying fragments taken from its "parts" mesh set, then
 * animates them until every fragment has fallen away. start copies the source model and transform
 * and gives each piece a velocity, spin and bounce choice picked from its mesh flag bits. onUpdate
 * then moves each live piece every tick with gravity, an optional single bounce and spin. Pieces
 * die once below minus the entity height. Save and load write and read per-piece state in one
 * fixed order. The static type table must be filled by loadDefines before onSpawn or onLoadGame
 * index it.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Exploding extends Entity {
	
	/**
	 * Fixed pool size. start and onLoadGame index m_Pieces by mesh index, so a "parts" set must
	 * hold at most this many meshes.
	 */
	public static final int MAX_PIECES = 20;
	
	/**
	 * State of one fragment. m_mLocal is its transform, whose translation moves by m_vVel each
	 * tick. m_mRot is a separate spin matrix rebuilt from m_fRot about m_vRotAxis.
	 */
	public static final class Piece {
		public float m_vVel[] = new float[3];
		public float m_fRot   = 0.0f;
		public Matrix4f m_mLocal  = new Matrix4f();
		public Matrix4f m_mRot 	  = new Matrix4f();
		public Vector3f m_vRotAxis = new Vector3f();
		public float  m_fRotSpeed;
		public int    m_Flags;
		public Model.Mesh m_Mesh;
	}

	/**
	 * Bits of Piece.m_Flags, distinct from the mesh flag bits tested in start.
	 */
	public static final int PIECE_FLAG_ALIVE         = (1 << 0);
	public static final int PIECE_FLAG_ROTATE        = (1 << 1);
	public static final int PIECE_FLAG_ROTATE_DECAY  = (1 << 2);
	public static final int PIECE_FLAG_BOUNCE        = (1 << 3);

	/**
	 * Twice the model's z extent; a non-bouncing piece dies once its z reaches minus this value.
	 */
	public float         m_fEntityHeight;
	public int           m_NumPieces;
	public Piece         m_Pieces[] = new Piece[MAX_PIECES];
	
	private static Define TypeDefs[];
	
	public Exploding(World theWorld, int id) {
		super(theWorld,id);
		
		for (int i=0; i<MAX_PIECES; ++i)
			m_Pieces[i] = new Piece();
	}
	
	@Override
	public int getRTTI() {
		return 10;
	}
	
	@Override
	public void onSpawn(int type) {
		onSpawn(TypeDefs[type]);
	}
	
	@Override
	protected void onSpawn(Define def) {
		super.onSpawn(def);
	}
	
	@Override
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);
		
		// Field order here must match onLoadGame exactly. The mesh reference is not written and is
		// rebound from the model on load.
		for (int i=0; i<m_NumPieces; ++i) {
			Piece piece = m_Pieces[i];
			memFile.write(piece.m_vVel);
			memFile.writeFloat(piece.m_fRot);
			memFile.writeMatrix4x3f(piece.m_mLocal);
			memFile.writeMatrix4x3f(piece.m_mRot);
			piece.m_vRotAxis.write(memFile);
			memFile.writeFloat(piece.m_fRotSpeed);
			memFile.writeInt(piece.m_Flags);
		}
	}
	
	@Override
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);
		
		m_Define = TypeDefs[m_Type];
		
		// The piece count is rebuilt from the model, not read from the file, so the model must
		// still have the same number of parts meshes as when saved.
		Model.MeshSet set = m_Model.findSet("parts");
		m_fEntityHeight = m_Model.geom.getExtents()[2] * 2.0f;
		
		m_NumPieces = (null==set) ? 0 : set.meshes.length;
		
		for (int i=0; i<m_NumPieces; ++i) {
			Piece piece = m_Pieces[i];
			piece.m_Mesh = set.meshes[i];
			memFile.read(piece.m_vVel);
			piece.m_fRot = memFile.readFloat();
			memFile.readMatrix4x3f(piece.m_mLocal);
			memFile.readMatrix4x3f(piece.m_mRot);
			piece.m_vRotAxis.read(memFile);
			piece.m_fRotSpeed = memFile.readFloat();
			piece.m_Flags = memFile.readInt();
		}
	}

	/**
	 * Starts the explosion from entity e, whose model and transform are copied. Without a "parts"
	 * set the entity has no pieces and onUpdate returns false at once.
	 */
	public void start(Entity e) {
		m_Model = e.getModel();
		final Model.MeshSet set = m_Model.findSet("parts");
		if (null==set) {
			m_NumPieces = 0;
			return;
		}

		m_NumPieces = set.meshes.length;
		RandomMT rand = m_World.getRand();

		m_fEntityHeight = m_Model.geom.getExtents()[2] * 2.0f;
		// Must be set before the loop, because each piece's transform is composed from m_mLocal
		// below.
		setLocal(e.m_mLocal);

		int i;
		for (i=0; i<m_NumPieces; ++i) {
			Piece p = m_Pieces[i];

			p.m_Mesh = set.meshes[i];
			
			// Full reset so a reused pool slot carries nothing over from an earlier explosion.
			p.m_vVel[0] = 0.0f;
			p.m_vVel[1] = 0.0f;
			p.m_vVel[2] = 0.0f;
			p.m_fRot = 0.0f;
			p.m_mRot.loadIdentity();
			p.m_fRotSpeed = 0.0f;
			p.m_Flags    = PIECE_FLAG_ALIVE;

			// Mesh flag bits are tested in the order 0x20, 0x10, 0x40, 0x80, and only the first
			// match sets motion. A mesh with none of them keeps zero velocity and no spin.
			final int flags = p.m_Mesh.flags;

			//
			//  No initial velocity.
			//
			if ((flags & 0x20)!=0) {
				p.m_vVel[0] = 0.0f;
				p.m_vVel[1] = 0.0f;
				p.m_vVel[2] = 0.0f;
			}
			//
			//  Small upward drift, slow spin about a random horizontal axis.
			//
			else if (0!=(flags & 0x10)) {
				p.m_vVel[0] = rand.nextFloat(-0.02f,0.02f);
				p.m_vVel[1] = rand.nextFloat(-0.02f,0.02f);
				p.m_vVel[2] = rand.nextFloat(0.00f,0.15f);
				// A random angle over a full turn gives the unit horizontal axis (sin, cos, 0).
				float angle = rand.nextFloat(0.0f,6.2831855f);
				p.m_vRotAxis.x = FastMath.sinf(angle);
				p.m_vRotAxis.y = FastMath.cosf(angle);
				p.m_vRotAxis.z = 0.0f;
				p.m_fRotSpeed = rand.nextFloat(-0.01f,0.01f);
				p.m_Flags |= PIECE_FLAG_ROTATE;
			}
			//
			//  Fly off upward in a random direction.
			//
			else if (0!=(flags & 0x40)) {
				p.m_vVel[0] = rand.nextFloat(-0.5f,0.5f);
				p.m_vVel[1] = rand.nextFloat(-0.5f,0.5f);
				p.m_vVel[2] = rand.nextFloat(0.2f,0.9f);
				p.m_vRotAxis = m_World.getRandomUnitVector();
				p.m_fRotSpeed = rand.nextFloat(-0.5f,0.5f);
				p.m_Flags |= PIECE_FLAG_ROTATE | PIECE_FLAG_ROTATE_DECAY;
			}
			//
			//  Scatter randomly, carried along by the entity's forward motion.
			//
			else if (0!=(flags & 0x80)) {
				float speed = e.getSpeed();

				// Matrix elements 4 to 6 scaled by the entity speed add its motion along that
				// axis. With speed 2 and axis (0, 1, 0), vy gains 2 on top of the random spread.
				p.m_vVel[0] = rand.nextFloat(-0.75f,0.75f) + e.m_mLocal.e[4]*speed;
				p.m_vVel[1] = rand.nextFloat(-0.75f,0.75f) + e.m_mLocal.e[5]*speed;
				p.m_vVel[2] = rand.nextFloat(-0.75f,0.75f) + e.m_mLocal.e[6]*speed;

				p.m_vRotAxis = m_World.getRandomUnitVector();
				p.m_fRotSpeed = rand.nextFloat(-0.5f,0.5f);
				p.m_Flags |= PIECE_FLAG_ROTATE | PIECE_FLAG_ROTATE_DECAY;
			}
			//
			//  Maybe bounce?
			//
			if (0!=(flags & 0x100)) {
				// Only half of these pieces, chosen at random, get one bounce.
				if (rand.nextBool()) {
					p.m_Flags |= PIECE_FLAG_BOUNCE;
				}
			}
			
			//  Calculate the mesh transform.
			Matrix4f.mul(m_mLocal, p.m_Mesh.mLocal, p.m_mLocal);
		}

		//  Turn extra pieces off.
		for (i=m_NumPieces; i<MAX_PIECES; ++i) {
			// Clearing flags marks unused pool slots as not alive.
			m_Pieces[i].m_Flags = 0;
		}
	}

	@Override
	public boolean onUpdate(int dt) {
		float vx,vy,vz;
		// Bit 0 of the entity flags gates all updating.
		boolean active = (m_Flags & 1)!=0;

		if (!active)
			return false;

		int		numAlive = 0;
		float[]	pose;

		for (int i=0; i<m_NumPieces; ++i) {
			Piece   piece = m_Pieces[i];
			int		pieceFlags = piece.m_Flags;

			if (0==(pieceFlags & PIECE_FLAG_ALIVE))
				continue;

			++numAlive;

			//  Velocity.
			vx = piece.m_vVel[0];
			vy = piece.m_vVel[1];
			vz = piece.m_vVel[2];

			//  Move.
			pose = piece.m_mLocal.e;
			// Elements 12 to 14 hold the translation; motion is per tick and does not use dt.
			pose[12] += vx;
			pose[13] += vy;
			pose[14] += vz;

			if (0!=(pieceFlags & Exploding.PIECE_FLAG_BOUNCE)) {
				//  Hit the ground while bouncing: reverse and damp the vertical velocity.
				if (pose[14] <= 0.0f) {
					// The bounce happens once. For example, vz of -0.4 becomes 0.2, and after
					// gravity it is 0.18. The flag is then cleared, so the next time the piece
					// drops below the kill height it dies.
					vz = vz * -0.5f;
					piece.m_Flags &= ~Exploding.PIECE_FLAG_BOUNCE;
				}
			}
			//  Fallen below the entity's height?
			else if (pose[14] <= -m_fEntityHeight) {
				//  Kill it.
				piece.m_Flags &= ~PIECE_FLAG_ALIVE;
				continue;
			}

			//  Gravity
			vz -= 0.02f;

			//  Rotate?
			if (0!=(pieceFlags & PIECE_FLAG_ROTATE)) {
				if (0!=(pieceFlags & PIECE_FLAG_ROTATE_DECAY)) {
					// The spin slows by 2% per tick, so after 100 ticks about 13% of the start
					// speed remains.
					piece.m_fRotSpeed *= 0.98f;
				}

				Vector3f axis = piece.m_vRotAxis;
				// The matrix uses the angle from before this tick's increment.
				piece.m_mRot.loadAxisAngle(axis.x, axis.y, axis.z, piece.m_fRot);
				piece.m_fRot += piece.m_fRotSpeed;
			}

			piece.m_vVel[0] = vx;
			piece.m_vVel[1] = vy;
			piece.m_vVel[2] = vz;
		}

		//  Return false when all done.
		return numAlive!=0;
	}
	
	@Override
	public void onRender(TanksSceneJob rJob) {
		// Drawing is handed to the scene job with this entity and the copied source model.
		rJob.pushExploding(this, m_Model);
	}
	
	//  For loading the definition file.
	public static Define[] loadDefines(TankRecon game, BinaryReader reader) throws IOException {
		// The count comes first, followed by that many serialized definitions.
		int numTypes = reader.readInt();
		
		TypeDefs = new Define[numTypes];
		for (int i=0; i<numTypes; ++i) {
			Define def = new Define();
			def.load(game, reader);
			// Each definition is stored at its own type index, not at read order; a type outside 0
			// to numTypes-1 throws.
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
	 * A linear search by name that returns -1 when no definition matches.
	 */
	public static int typeFromName(String name) {
		for (int i=0; i<TypeDefs.length; ++i) {
			if (name.equals(TypeDefs[i].typeName))
				return i;
		}
		return -1;
	}

}
