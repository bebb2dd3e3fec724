/*
 * Runs a stationary enemy whose turret turns independently of its base. Each update swings the
 * turret heading toward the target by at most the max turn rate and fires from the turret matrix
 * when the target is in bullet range, reload has elapsed and the aim is within 15 degrees. The
 * turret matrix is rebuilt lazily from the heading through a dirty flag, in cleanTurret, before
 * shooting or rendering. The Define table must be loaded before any tower spawns or loads a save.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyTower extends Enemy {

	// Statics
	private static Define[] TypeDefs;
	
	// Members
	private float			m_fTurretHeading;
	/**
	 * Derived from m_fTurretHeading and stale while m_bDirtyTurret is set.
	 */
	private Matrix4f		m_mTurret;
	/**
	 * Set once the target first comes within range and cleared only on spawn, so checks run every
	 * tick from then on.
	 */
	private boolean			m_bTrackingTarget;
	private boolean			m_bDirtyTurret;
	
	
	public EnemyTower(World theWorld, int id) {
		super(theWorld, id);
		m_mTurret = new Matrix4f();
	}

	public int getRTTI() { return 6; }
	
	public void onSpawn(int type) {
		onSpawn(TypeDefs[type]);
	}
	
	protected void onSpawn(Define def) {
		super.onSpawn(def);
		m_bTrackingTarget = false;
		m_fTurretHeading = 0f;
		m_bDirtyTurret = true;
		m_mTurret.loadIdentity();
	}
	
	public void onSaveGame(BinaryWriter memFile) throws IOException {
		super.onSaveGame(memFile);
		memFile.writeBoolean(m_bTrackingTarget);
		memFile.writeFloat(m_fTurretHeading);
	}
	
	public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
		super.onLoadGame(theGame, memFile);
		m_Define = TypeDefs[m_Type];
		m_bTrackingTarget = memFile.readBoolean();
		m_fTurretHeading = memFile.readFloat();
		// The turret matrix is not saved, so it is marked for rebuild.
		m_bDirtyTurret = true;
	}

	// Update turret matrix if dirty
	private void cleanTurret() {
		if (m_bDirtyTurret) {
			MathUtils.HeadingToMatrix(m_fTurretHeading, m_mTurret);
			m_bDirtyTurret = false;
		}
	}
	
	public void setTurretHeading(float fHeading) {
		m_fTurretHeading = fHeading;
		m_bDirtyTurret = true;
	}
	
	public float getTurretHeading() { return m_fTurretHeading; }
	
	public boolean onUpdate(int tick) {
		if (!super.onUpdate(tick))
			return false;
		
		// Until tracking, only check the target in alternating 16-tick windows
		if (m_bTrackingTarget || ((m_ID + tick) & 0x10) == 0) {
			float[] mMe = m_mLocal.e;
			float[] mTarget = m_Target.getLocal().e;
			
			// Turn turret towards target
			float fSqrDistTarget = MathUtils.SqrDistance(mMe, 12, mTarget, 12);
			float fHeadingTo = MathUtils.VecToHeading(mTarget[12]-mMe[12], mTarget[13]-mMe[13]);
			// Limited to m_fMaxTurnRate per tick, so a tower cannot snap onto a target behind it.
			m_fTurretHeading = MathUtils.TurnToHeading(m_fTurretHeading, fHeadingTo, m_fMaxTurnRate);
			m_bDirtyTurret = true;

			// Only shoot if target is within bullet range
			Define def = (Define)getDefine();
			Bullet.Define bulletDefine = Bullet.getDefine(def.bulletType);
			if (fSqrDistTarget < bulletDefine.fMaxSqrRange) {
				if ((tick - m_LastFireTick) > def.fireDelayTicks) {
					if (MathUtils.HeadingDiff(m_fTurretHeading, fHeadingTo) < 15f) {
						cleanTurret();
						shootTarget(tick, m_mTurret);
					}
				}
				// Tracking starts whenever the target is in range, even on ticks when no shot is
				// fired.
				m_bTrackingTarget = true;
			}
		}
		return true;
	}
	
	public void onRender(TanksSceneJob rJob) {
		if (m_LOD < 5) {
			float[] mLocal = m_mLocal.e;
			if (rJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.m_fRadius)) {
				cleanTurret();
				rJob.pushTower(m_Model, m_LOD, mLocal, m_mTurret.e);
			}
			// Shadows are drawn only at LOD 0 or 1 with flag bit 0x80 set: detail 0 draws none,
			// detail 1 draws a blob after a 15% larger sphere test, and higher detail draws planar
			// shadows only with bit 0x100.
			if (m_LOD <= 1 && (m_Flags & 0x80) != 0) {
				int shadowDetail = rJob.getShadowDetail();
				if (shadowDetail == 0) {
					// Do nothing
				}
				else if (shadowDetail == 1) {
					if (m_Model.shadow != null && rJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.m_fRadius * 1.15f))
						rJob.pushShadowBlob(m_Model, mLocal);
				}
				else if ((m_Flags & 0x100) != 0) {
					// Planar shadow, rotating meshes follow the turret
					if (rJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.m_fRadius * 2f)) {
						// Shadow meshes come from the next LOD
						Model.MeshSet set = m_Model.lods[m_LOD+1];
						cleanTurret();
						for (int i=0; i<set.meshes.length; ++i) {
							Model.Mesh mesh = set.meshes[i];
							// Meshes with flag bit 8 get body times turret times mesh-local, built
							// in the shared TmpMatrix; the other meshes use the body matrix alone.
							if ((mesh.flags & 8) != 0) {
								Matrix4f.mul(m_mLocal, m_mTurret, TmpMatrix);
								Matrix4f.mul(TmpMatrix, mesh.mLocal, TmpMatrix);
								rJob.pushShadowPlanar(m_Model, mesh, TmpMatrix.e);
							}
							else
								rJob.pushShadowPlanar(m_Model, mesh, mLocal);
						}						
					}
				}
			}
		}
	}
	
	// Rotates the turret along with the body
	public void unitRotatePreview(Matrix4f mRot) {
		// Applies the rotation to both the body and turret matrices; m_fTurretHeading is left
		// unchanged.
		Matrix4f.mul(m_mLocal, mRot, m_mLocal);
		Matrix4f.mul(m_mTurret, mRot, m_mTurret);
		onMoved(-1073741824);
	}
	
	
	// Static methods -----------------------------------------------------------------------
	
	public static Entity.Define[] loadDefines(TankRecon game, BinaryReader memFile) throws IOException {
		// Stores each define at its own type index, like the tank version.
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
	 * Linear search that returns -1 when no name matches.
	 */
	public static int typeFromName(String name) {
		for (int i=0; i<TypeDefs.length; ++i) {
			if (name.equals(TypeDefs[i].typeName))
				return i;
		}
		return -1;
	}
}
