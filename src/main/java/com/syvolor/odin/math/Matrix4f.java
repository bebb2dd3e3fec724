package com.syvolor.odin.math;

/**
 * Storage is column-major, OpenGL style: column c occupies e[4c] to e[4c+3], and element (row r,
 * column c) is e[4c + r]. Columns 0, 1 and 2 hold the X, Y and Z axes, column 3 the translation.
 */
public class Matrix4f {

	/**
	 * Shared identity template; it is only copied from, so writing into it would corrupt every
	 * later identity.
	 */
	static final float I[] = {
		1.0f, 0.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f, 0.0f,
		0.0f, 0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f,
	};

	/** A 16 element 1 dimensional array that holds the matrix data. */
	public final float e[] = new float[16];

	/** Create a matrix. */
	public Matrix4f()
	{
		// A new matrix starts as identity, not zero.
		System.arraycopy(I, 0, e, 0, 16);
	}

	/**
	 * Create a copy of another matrix.
	 * 
	 * @param src The matrix to copy from.
	 */
	public Matrix4f( Matrix4f src )
	{
		System.arraycopy(src.e, 0, e, 0, 16);
	}

	/**
	 * Copy another matrix into this one.
	 * 
	 * @param src The matrix to copy from.
	 */
	public final void set( Matrix4f src )
	{
		System.arraycopy(src.e, 0, e, 0, 16);
	}

	/**
	 * Set the identity matrix.
	 */
	public final void loadIdentity()
	{
		System.arraycopy(I, 0, e, 0, 16);
	}

	/**
	 * Set the whole matrix to a rotation about an axis; the translation becomes zero.
	 * 
	 * @param x The rotation axis x-component.
	 * @param y The rotation axis y-component.
	 * @param z The rotation axis z-component.
	 * @param fRadAngle The rotation angle (in radians), counter-clockwise about the axis.
	 */
	public void loadAxisAngle( float x, float y, float z, float fRadAngle )
	{
		// Same formula as Matrix3f.fromAxisAngle; the axis must be unit length.
		float fCosine = FastMath.cosf(fRadAngle);
		float fSine = FastMath.sinf(fRadAngle);
		float fOmCos = 1.0f - fCosine;

		float fXY = x*y;
		float fYZ = y*z;
		float fZX = z*x;

		float fXS = x*fSine;
		float fYS = y*fSine;
		float fZS = z*fSine;

		e[0] = fOmCos * x*x + fCosine;
		e[1] = fOmCos * fXY + fZS;
		e[2] = fOmCos * fZX - fYS;
		e[3] = 0.0f;

		e[4] = fOmCos * fXY - fZS;
		e[5] = fOmCos * y*y + fCosine;
		e[6] = fOmCos * fYZ + fXS;
		e[7] = 0.0f;

		e[8] = fOmCos * fZX + fYS;
		e[9] = fOmCos * fYZ - fXS;
		e[10] = fOmCos * z*z + fCosine;
		e[11] = 0.0f;

		e[12] = 0.0f;
		e[13] = 0.0f;
		e[14] = 0.0f;
		e[15] = 1.0f;
	}

	/**
	 * Set the whole matrix to the rotation of a quaternion; the translation becomes zero. This is
	 * the inverse of Quaternionf.loadMatrix.
	 * 
	 * @param q The quaternion to set.
	 */
	public void loadQuat( Quaternionf q )
	{
		// Same formula as Matrix3f.fromQuat. An all-zero q divides by zero.
		float sq = 2.0f / ( q.x*q.x + q.y*q.y + q.z*q.z + q.w*q.w );
		float xs = q.x * sq;
		float ys = q.y * sq;
		float zs = q.z * sq;
		float wx = q.w * xs;
		float wy = q.w * ys;
		float wz = q.w * zs;
		float xx = q.x * xs;
		float xy = q.x * ys;
		float xz = q.x * zs;
		float yy = q.y * ys;
		float yz = q.y * zs;
		float zz = q.z * zs;

		e[0] = 1.0f - (yy + zz);
		e[1] = xy + wz;
		e[2] = xz - wy;
		e[3] = 0.0f;

		e[4] = xy - wz;
		e[5] = 1.0f - (xx + zz);
		e[6] = yz + wx;
		e[7] = 0.0f;

		e[8] = xz + wy;
		e[9] = yz - wx;
		e[10] = 1.0f - (xx + yy);
		e[11] = 0.0f;

		e[12] = 0.0f;
		e[13] = 0.0f;
		e[14] = 0.0f;
		e[15] = 1.0f;
	}

	/**
	 * Set a view matrix, as gluLookAt does: the rows are side, up and -forward, and the
	 * translation is -(R * eye).
	 * 
	 * @param eye The camera position.
	 * @param at The point looked at.
	 * @param up The approximate up direction.
	 */
	public void loadCameraLookAt( Vector3f eye, Vector3f at, Vector3f up )
	{
		// f = normalize(at - eye)
		float fx = at.x - eye.x;
		float fy = at.y - eye.y;
		float fz = at.z - eye.z;
		float fMag = FastMath.sqrtf(fx*fx + fy*fy + fz*fz);
		fx /= fMag;
		fy /= fMag;
		fz /= fMag;

		// s = normalize(f x up)
		float sx = fy * up.z - fz * up.y;
		float sy = fz * up.x - fx * up.z;
		float sz = fx * up.y - fy * up.x;
		float sMag = FastMath.sqrtf(sx*sx + sy*sy + sz*sz);
		sx /= sMag;
		sy /= sMag;
		sz /= sMag;

		// u = s x f
		float ux = sy * fz - sz * fy;
		float uy = sz * fx - sx * fz;
		float uz = sx * fy - sy * fx;

		e[0] = sx;
		e[1] = ux;
		e[2] = -fx;
		e[3] = 0.0f;

		e[4] = sy;
		e[5] = uy;
		e[6] = -fy;
		e[7] = 0.0f;

		e[8] = sz;
		e[9] = uz;
		e[10] = -fz;
		e[11] = 0.0f;

		e[12] = -(sx * eye.x + sy * eye.y + sz * eye.z);
		e[13] = -(ux * eye.x + uy * eye.y + uz * eye.z);
		e[14] = fx * eye.x + fy * eye.y + fz * eye.z;
		e[15] = 1.0f;
	}

	/**
	 * Turn the axes so that column 1 points from the translation towards a point, with column 2
	 * kept upright (towards +Z). The translation and e[15] are kept; e[3], e[7] and e[11] become 0.
	 * Same result as MathUtils.MatrixLookAt.
	 * 
	 * @param x The target x.
	 * @param y The target y.
	 * @param z The target z.
	 */
	public void orientAt( float x, float y, float z )
	{
		// forward = normalize(target - position)
		float fx = x - e[12];
		float fy = y - e[13];
		float fz = z - e[14];
		float fMag = FastMath.sqrtf(fx*fx + fy*fy + fz*fz);
		fx /= fMag;
		fy /= fMag;
		fz /= fMag;

		// right = normalize(forward x +Z)
		float rx = fy;
		float ry = -fx;
		float rz = 0.0f;
		float rMag = FastMath.sqrtf(rx*rx + ry*ry);
		rx /= rMag;
		ry /= rMag;

		// up = normalize(right x forward)
		float ux = ry * fz - rz * fy;
		float uy = rz * fx - rx * fz;
		float uz = rx * fy - ry * fx;
		float uMag = FastMath.sqrtf(ux*ux + uy*uy + uz*uz);
		ux /= uMag;
		uy /= uMag;
		uz /= uMag;

		e[0] = rx;
		e[1] = ry;
		e[2] = rz;
		e[3] = 0.0f;

		e[4] = fx;
		e[5] = fy;
		e[6] = fz;
		e[7] = 0.0f;

		e[8] = ux;
		e[9] = uy;
		e[10] = uz;
		e[11] = 0.0f;
	}

	/**
	 * Get the first three elements of a column; column 3 is the translation.
	 * 
	 * @param column The column to access (0 to 3).
	 * @param dst The vector to receive it.
	 * @return dst.
	 */
	public final Vector3f getColumn( int column, Vector3f dst )
	{
		column *= 4;
		dst.x = e[column++];
		dst.y = e[column++];
		dst.z = e[column];
		return dst;
	}

	/**
	 * Transform a point in place, with translation: v = M * (v, 1). Row 3 is ignored.
	 * 
	 * @param v The point to transform.
	 */
	public final void transform( Vector3f v )
	{
		transform(v, v);
	}

	/**
	 * Transform a point, with translation: dst = M * (src, 1). Row 3 is ignored. dst may be src.
	 * 
	 * @param src The point to transform.
	 * @param dst The vector to receive the result.
	 */
	public final void transform( Vector3f src, Vector3f dst )
	{
		float x = src.x;
		float y = src.y;
		float z = src.z;
		dst.x = e[0] * x + e[4] * y + e[8] * z + e[12];
		dst.y = e[1] * x + e[5] * y + e[9] * z + e[13];
		dst.z = e[2] * x + e[6] * y + e[10] * z + e[14];
	}

	/**
	 * Multiply a matrix by another, as full 4x4 matrices.
	 * 
	 * @param a The left-hand matrix to multiply.
	 * @param b The right-hand matrix to multiply.
	 * @param dst A matrix to receive a * b (can be a or b).
	 */
	public static void mul( final Matrix4f a, final Matrix4f b, Matrix4f dst )
	{
		final float[] ae = a.e;
		final float[] be = b.e;
		final float[] de = dst.e;

		// All of a is held in locals, and each column of b is read before the same column of dst
		// is written, so dst may be a or b.
		float a00 = ae[0], a01 = ae[4], a02 = ae[8],  a03 = ae[12];
		float a10 = ae[1], a11 = ae[5], a12 = ae[9],  a13 = ae[13];
		float a20 = ae[2], a21 = ae[6], a22 = ae[10], a23 = ae[14];
		float a30 = ae[3], a31 = ae[7], a32 = ae[11], a33 = ae[15];

		for (int c = 0; c < 16; c += 4)
		{
			float b0 = be[c];
			float b1 = be[c + 1];
			float b2 = be[c + 2];
			float b3 = be[c + 3];
			de[c]     = a00 * b0 + a01 * b1 + a02 * b2 + a03 * b3;
			de[c + 1] = a10 * b0 + a11 * b1 + a12 * b2 + a13 * b3;
			de[c + 2] = a20 * b0 + a21 * b1 + a22 * b2 + a23 * b3;
			de[c + 3] = a30 * b0 + a31 * b1 + a32 * b2 + a33 * b3;
		}
	}
}
