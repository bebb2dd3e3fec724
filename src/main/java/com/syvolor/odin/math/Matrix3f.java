package com.syvolor.odin.math;

/**
 * Storage is column-major: column c occupies e[3c] to e[3c+2], and element (row r, column c) is
 * e[3c + r].
 */
public class Matrix3f {

	/**
	 * Shared identity template; it is only copied from, so writing into it would corrupt every
	 * later identity.
	 */
	static final float I[] = {
		1.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 1.0f,
	};
			
	/** A 9 element 1 dimensional array that holds the matrix data. */
	public float e[] = new float[9];

	/** Create a matrix. */
	public Matrix3f()
	{
        // A new matrix starts as identity, not zero.
        System.arraycopy(I, 0, e, 0, 9);		
	}

    /**
     * Copy another matrix into this one.
     * 
     * @param mat The matrix to copy from.
     */
    public final void set(Matrix3f mat)
    {
        System.arraycopy(mat.e, 0, this.e, 0, 9);
    }

    /**
     * Set the identity matrix.
     */
    public final void setIdentity()
    {
        System.arraycopy(I, 0, this.e, 0, 9);
    }
    
    /**
     * Set the matrix from three axes.
     * 
     * @param xAxis The x-axis of the basis.
     * @param yAxis The y-axis of the basis.
     * @param zAxis The z-axis of the basis.
     */
    public void fromAxes(
    		final Vector3f xAxis,
    		final Vector3f yAxis,
    		final Vector3f zAxis )
    {
       	e[0] = xAxis.x;
       	e[1] = xAxis.y;
      	e[2] = xAxis.z;

       	e[3] = yAxis.x;
       	e[4] = yAxis.y;
      	e[5] = yAxis.z;

       	e[6] = zAxis.x;
       	e[7] = zAxis.y;
      	e[8] = zAxis.z;
    }
    
    /**
     * Get a column of the matrix.
     * 
     * @param column The column to access.
     * @return The requested column.
     */
    public final Vector3f getColumn( int column, Vector3f dst )
    {
        // Column must be 0, 1 or 2. Column 1 reads e[3], e[4], e[5].
        column *= 3;
        dst.x = e[column++];
        dst.y = e[column++];
        dst.z = e[column];
        return dst;
    }

    /**
     * Get a row of the matrix.
     * @param row The index of the row.
     * @return The matrix row.
     */
    public final Vector3f getRow( int row, Vector3f dst )
    {
        // Row must be 0, 1 or 2. Row 1 reads e[1], e[4], e[7], one element from each column.
        dst.x = e[row + 0];
        dst.y = e[row + 3];
        dst.z = e[row + 6];
        return dst;
    }

    /**
     * Set a column of the matrix.
     * @param column The column to set.
     * @param v The value to set the column to.
     */
    public final void setColumn( int column, Vector3f v )
    {
        column *= 3;
        e[column++] = v.x;
        e[column++] = v.y;
        e[column]   = v.z;
    }
    
    /**
     * Set a row of the matrix.
     * @param row The row number to set.
     * @param v The value to set.
     */
    public final void setRow( int row, Vector3f v )
    {
        e[row+0] = v.x;
        e[row+3] = v.y;
        e[row+6] = v.z;
    }	
    
	/**
	 * Multiply a matrix by another.
	 * 
	 * @param m1 The left-hand matrix to multiply.
	 * @param m2 The right-hand matrix to multiply.
	 * @param dst A matrix to receive the result (can be m1 or m2).
	 */
    public static void mul( final Matrix3f m1, final Matrix3f m2, Matrix3f dst )
    {
    	// Handle the elements in three groups.
    	
        float m1e0 = m1.e[0];
        // Each group reads one row of m1 into locals and combines it with the columns of m2,
        // giving dst = m1 * m2 in column-major storage.
        float m1e3 = m1.e[3];
        float m1e6 = m1.e[6];
    	
        float dst0 = m2.e[0]*m1e0 + m2.e[1]*m1e3 + m2.e[2]*m1e6;
        float dst3 = m2.e[3]*m1e0 + m2.e[4]*m1e3 + m2.e[5]*m1e6;
        float dst6 = m2.e[6]*m1e0 + m2.e[7]*m1e3 + m2.e[8]*m1e6;
    	
        float m1e1 = m1.e[1];
        float m1e4 = m1.e[4];
        float m1e7 = m1.e[7];
    	
        float dst1 = m2.e[0]*m1e1 + m2.e[1]*m1e4 + m2.e[2]*m1e7;
        float dst4 = m2.e[3]*m1e1 + m2.e[4]*m1e4 + m2.e[5]*m1e7;
        float dst7 = m2.e[6]*m1e1 + m2.e[7]*m1e4 + m2.e[8]*m1e7;
    	
        float m1e2 = m1.e[2];
        float m1e5 = m1.e[5];
        float m1e8 = m1.e[8];
    	
        float dst2 = m2.e[0]*m1e2 + m2.e[1]*m1e5 + m2.e[2]*m1e8;
        float dst5 = m2.e[3]*m1e2 + m2.e[4]*m1e5 + m2.e[5]*m1e8;
        float dst8 = m2.e[6]*m1e2 + m2.e[7]*m1e5 + m2.e[8]*m1e8;
    	
        // Set dst.
        dst.e[0] = dst0;
        // All nine results are held in locals before any write, so dst may be m1 or m2 without
        // corrupting inputs still being read.
        dst.e[1] = dst1;
        dst.e[2] = dst2;
        dst.e[3] = dst3;
        dst.e[4] = dst4;
        dst.e[5] = dst5;
        dst.e[6] = dst6;
        dst.e[7] = dst7;
        dst.e[8] = dst8;
    }    
    
    /**
     * Set the matrix from an axis-angle rotation.
     * 
     * @param x The rotation axis x-component.
     * @param y The rotation axis y-component.
     * @param z The rotation axis z-component.
     * @param fRadAngle The rotation angle (in radians).
     */
    public void fromAxisAngle( float x, float y, float z, float fRadAngle )
    {
        // The axis (x, y, z) must be unit length for the result to be a pure rotation. An angle of
        // 0 gives cos 1 and sin 0, which yields identity.
        float fCosine = FastMath.cosf( fRadAngle );
        float fSine = FastMath.sinf(fRadAngle);

        float fXSq = x*x;
        float fYSq = y*y;
        float fZSq = z*z;

        float fXY = x*y;
        float fYZ = y*z;
        float fZX = z*x;

        float fXS = x*fSine;
        float fYS = y*fSine;
        float fZS = z*fSine;

        float fOmCos = 1.0f - fCosine;

        e[0] = fOmCos * fXSq + fCosine;
        e[3] = fOmCos * fXY - fZS;
        e[6] = fOmCos * fZX + fYS;

        e[1] = fOmCos * fXY + fZS;
        e[4] = fOmCos * fYSq + fCosine;
        e[7] = fOmCos * fYZ - fXS;

        e[2] = fOmCos * fZX - fYS;
        e[5] = fOmCos * fYZ + fXS;
        e[8] = fOmCos * fZSq + fCosine;
    }
    
    /**
     * Set the matrix from a quaternion.
     * @param q The quaternion to set.
     */
    public void fromQuat( Quaternionf q )
    {
        // Dividing by the squared norm lets a non-unit quaternion still produce a rotation. An
        // all-zero q divides by zero and fills the matrix with non-finite values.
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
        // The diagonal uses 1 - 2(b² + c²). For the identity quaternion (w = 1) the matrix becomes
        // identity.
        e[0] = 1.0f - (yy + zz);
        e[1] = xy + wz;
        e[2] = xz - wy;
        e[3] = xy - wz;
        e[4] = 1.0f - (xx + zz);
        e[5] = yz + wx;
        e[6] = xz + wy;
        e[7] = yz - wx;
        e[8] = 1.0f - (xx + yy);    	
    }
    
}
