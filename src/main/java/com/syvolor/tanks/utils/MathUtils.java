/*
 * Static math helpers for a heading-based game world and for vectors and matrices stored in flat
 * float arrays. Headings are degrees, 0 along +Y and increasing clockwise. The heading functions
 * compare two headings and decide whether crossing the 0/360 seam gives the shorter turn. The
 * matrix helpers read a 16-float column-major layout: elements 0-2, 4-6 and 8-10 are the X, Y and
 * Z axes, and 12-14 are the translation. Several methods write into shared static scratch storage
 * (mRotHeading, Q, TmpM0, V0, V1), so concurrent calls would share that storage.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.Quaternionf;
import com.syvolor.odin.math.Vector3f;

import java.util.Random;

public final class MathUtils
{
	/**
	 * Shared generator used by Shuffle.
	 */
	public static final Random Rand = new Random();
	public static final Vector3f vRIGHT = new Vector3f(1,0,0);
	public static final Vector3f vFWD = new Vector3f(0,1,0);
	/**
	 * MatrixLookZeroZ reads vUP as the fixed up axis, so its components must stay (0,0,1); final
	 * only fixes the reference, not the contents.
	 */
	public static final Vector3f vUP = new Vector3f(0,0,1);
	public static final Vector3f vAxisX = new Vector3f(1,0,0);
	public static final Vector3f vAxisY = new Vector3f(0,1,0);
	public static final Vector3f vAxisZ = new Vector3f(0,0,1);
	
	/**
	 * One in 16.16 fixed point: the low 16 bits hold the fraction.
	 */
	public static final int Fixed32_ONE			= 0x10000;
	
	public static final float PI = 3.14159265358979323846f;
	public static final float TWO_PI = (2.0f * PI);
	public static final float HALF_PI = (PI / 2.0f);	
	public static final float EPSILON = 0.000001f;
	public static final float NEG_EPSILON = -EPSILON;	// Note that a rounding error should always cause the result to be farther from zero.
	public static final float COS_20DEG = 0.93969261f;


	/**
	 * Bounds are inclusive; NaN fails both comparisons and is returned unchanged.
	 */
	public static final float clamp(float fValue, float fMin, float fMax)
	{
		if (fValue < fMin)
		{
			return fMin;
		}
		else if (fValue > fMax)
		{
			return fMax;
		}
		return fValue;
	}

	public static final int clamp(int value, int min, int max)
	{
		if (value < min)
		{
			return min;
		}
		else if (value > max)
		{
			return max;
		}
		return value;
	}
	
	/**
	 * An empty array gives 0, and the sum wraps on int overflow.
	 */
	public static final int sum(int[] values)
	{
		int sum = 0;
		for (int index = 0, len = values.length; index < len; ++index)
		{
			sum += values[index];
		}
		return sum;
	}
	
	/**
	 * Starts from b and multiplies by b exp-1 more times, so pow(3,4) = 81; results wrap on int
	 * overflow.
	 */
	public static final int pow(int b, int exp)
	{
		if (exp == 0)
		{
			return 1;
		}
		else
		{
			int value = b;
			for (int index = 1; index < exp; ++index)
			{
				value *= b;
			}
			return value;
		}
	}

	/**
	 * Counts right shifts until the value reaches 1, giving floor(log2) for positive input: 10 ->
	 * 5 -> 2 -> 1 gives 3. Zero returns -1.
	 */
	public static final int log2(int value)
	{
		if (value == 0)
		{
			return -1;
		}
		else
		{
			int index = 0;
			while (value > 1)
			{
				value >>= 1;
				index += 1;
			}
			return index;
		}
	}

	/**
	 * Doubles from 2 until it reaches value, giving the smallest power of two >= value but never
	 * less than 2: 5 gives 8, 8 gives 8, 1 gives 2.
	 */
	public static final int minPow2(int value)
	{
		int pow = 2;
		while (pow < value)
		{
			pow <<= 1;
		}
		return pow;
	}

	public static final float square(float value)
	{
		return value * value;
	}
	
	/**
	 * The cast truncates toward zero; 1.5f gives 0x18000.
	 */
	public static final int floatToFP(float f)
	{
		return (int)(f * Fixed32_ONE);
	}
	
	/**
	 * bit(3) is 8; Java masks the shift count to its low five bits.
	 */
	public static final int bit(int value)
	{
		return 1 << value;
	}
	
	/**
	 * Each pass swaps every index below length with a random index in the same range. Entries at
	 * or past length are not touched, and a length of 0 or 1 does nothing.
	 */
	public static final void Shuffle(int[] list, int length, int numPasses)
	{
		if (length > 1)
		{
			for (int pass = 0; pass < numPasses; pass++)
			{
				for (int index = 0; index < length; index++)
				{
					//Select a random index to swap.
					int idxSwap = Rand.nextInt(length);
				
					//Swap list elements.
					int tmp = list[index];
					list[index] = list[idxSwap];
					list[idxSwap] = tmp;
				}
			}
		}
		
		return;
	}
	
	/**
	 * Both 0 and 360 count as valid.
	 */
	public static final boolean IsHeadingValid(float fHeading)
	{
		if (fHeading < 0f)
		{
			return false;
		}
		if (fHeading > 360f)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Applies at most one wrap, so only input from -360 up to below 720 comes back in [0,360): -30
	 * gives 330 and 370 gives 10.
	 */
	public static final float NormalizeHeading(float fHeading)
	{
		if (fHeading < 0f)
		{
			fHeading += 360f;
		}
		
		if (fHeading >= 360f)
		{
			fHeading -= 360f;
		}

		return fHeading;
	}

	/**
	 * Absolute difference taken the shorter way round: 350 and 10 differ by 340, which folds to
	 * 20.
	 */
	public static final float HeadingDiff(float fFrom, float fTo)
	{
		float fDiff;
		if (fFrom > fTo)
		{
			fDiff = fFrom - fTo;
		}
		else
		{
			fDiff = fTo - fFrom;
		}

		if (fDiff > 180f)
		{
			fDiff = 360f - fDiff;
		}

		return fDiff;
	}
	
	/**
	 * Returns +1 when the shorter turn from fFrom to fTo increases the heading, crossing 360 to 0
	 * if needed, and -1 when it decreases it. For example, 350 to 10 gives +1 and 10 to 350 gives
	 * -1; equal headings give +1.
	 */
	public static final float DirToHeading(float fFrom, float fTo)
	{
		float fRC;
		float fDiff;

		if (fFrom > fTo)
		{
			fDiff = fFrom - fTo;
		}
		else
		{
			fDiff = fTo - fFrom;
		}

		if (fDiff > 180f)
		{
			if (fFrom > fTo)
			{
				fRC = 1f;
			}
			else
			{
				fRC = -1f;
			}
		}
		else
		{
			if (fFrom > fTo)
			{
				fRC = -1f;
			}
			else
			{
				fRC = 1f;
			}
		}

		return fRC;
	}

	/**
	 * Signed shortest turn, positive meaning an increasing heading. From 350 to 10, fDiff is -340
	 * and fMag is 340, which folds to +20. From 10 to 350, the result is 340 - 360 = -20.
	 */
	public static final float ShortestDirToHeading(float fFrom, float fTo)
	{
		float fDiff = fTo - fFrom;

		float fMag = (fFrom > fTo) ? (fFrom - fTo) : fDiff;
		if (fMag > 180f)
		{
			fDiff = (fTo < fFrom) ? (360f - fMag) : (fMag - 360f);
		}

		return fDiff;
	}
	
	/**
	 * Steps fFrom by fSpeed degrees in the shorter direction and returns fTo instead of passing
	 * it.
	 */
	public static final float TurnToHeading(float fFrom, float fTo, float fSpeed)
	{
		float fDiff;
		if (fFrom > fTo)
		{
			fDiff = fFrom - fTo;
		}
		else
		{
			fDiff = fTo - fFrom;
		}

		float fNew;
		// The turn crosses the seam here, and overshoot is checked only after the wrap. From 350
		// to 10 at speed 30, fNew is 380, which wraps to 20 >= 10, so 10 is returned; at speed 5
		// the result is 355.
		if (fDiff > 180f)
		{
			if (fFrom > fTo)
			{
				fNew = fFrom + fSpeed;
				if (fNew >= 360f)
				{
					fNew -= 360f;
					if (fNew >= fTo)
					{
						return fTo;
					}
				}
			}
			else
			{
				fNew = fFrom - fSpeed;
				if (fNew < 0f)
				{
					fNew += 360f;
					if (fNew <= fTo)
					{
						return fTo;
					}
				}
			}
		}
		else
		{
			if (fFrom > fTo)
			{
				fNew = fFrom - fSpeed;
				if (fNew < fTo)
				{
					return fTo;
				}
			}
			else
			{
				fNew = fFrom + fSpeed;
				if (fNew > fTo)
				{
					return fTo;
				}
			}
		}
		return fNew;
	}	
	
	/**
	 * Passing (x, y) to atan2 measures the angle from +Y toward +X, matching HeadingToVec.
	 * 57.29578 converts radians to degrees, and negative angles are shifted into [0,360); (1,0)
	 * gives 90.
	 */
	public static final float VecToHeading(float x, float y)
	{
		float fAngle = 57.29578f * FastMath.atan2f(x, y);
		if (fAngle < 0f)
		{
			fAngle += 360f;
		}
		return fAngle;
	}
	
	
	public static final void HeadingToVec(float fHeading, Vector3f vDir)
	{
		// Heading 0 points along +Y, increasing clockwise.
		float fRad = 0.017453292f * fHeading;		
		vDir.x = FastMath.sinf(fRad);
		vDir.y = FastMath.cosf(fRad);
	}
	
	/**
	 * Scratch matrix shared by every call of the array overload below.
	 */
	private static Matrix4f mRotHeading = new Matrix4f();
	
	public static final void HeadingToMatrix(float fHeading, float[] mLocal)
	{
		mRotHeading.loadAxisAngle(0,0,1,-0.017453292f*fHeading);
		// Only elements 0-11, the three axis columns, are copied; mLocal's translation and last
		// row are left as they were.
		System.arraycopy(mRotHeading.e,0,mLocal,0,12);
	}
	
	public static final void HeadingToMatrix(float fHeading, Matrix4f m)
	{
		m.loadAxisAngle(0,0,1,-0.017453292f*fHeading);
	}
	
	
	/**
	 * Offsets let a, b and c address vectors packed inside larger arrays.
	 */
	public static void VecAdd2f(float a[],int idxA,float b[],int idxB,float c[],int idxC) 
	{
		c[idxC+0] = a[idxA+0]+b[idxB+0];
		c[idxC+1] = a[idxA+1]+b[idxB+1];
	}
	
	public static void VecSub2f(float[] a,int idxA,float[] b,int idxB,float[] c,int idxC) 
	{
		c[idxC+0] = a[idxA+0]-b[idxB+0];
		c[idxC+1] = a[idxA+1]-b[idxB+1];
	}
	
	public static float Mag2f(float v[]) 
	{
		return FastMath.sqrtf(v[0]*v[0]+v[1]*v[1]);
	}
	
	public static final void VecMul2f(float[] v,float fValue,float[] d)
	{
		d[0] = v[0] * fValue;
		d[1] = v[1] * fValue;
	}
	
	public static void VecAdd3f(float a[],int idxA,float b[],int idxB,float c[],int idxC) 
	{
		c[idxC+0] = a[idxA+0]+b[idxB+0];
		c[idxC+1] = a[idxA+1]+b[idxB+1];
		c[idxC+2] = a[idxA+2]+b[idxB+2];
	}
	
	
	public static void VecAdd3f(float[] a,float[] b,float[] c) 
	{
		c[0] = a[0]+b[0];
		c[1] = a[1]+b[1];
		c[2] = a[2]+b[2];
	}
	
	public static void VecSub3f(float[] a,int idxA,float[] b,int idxB,float[] c,int idxC) 
	{
		c[idxC+0] = a[idxA+0]-b[idxB+0];
		c[idxC+1] = a[idxA+1]-b[idxB+1];
		c[idxC+2] = a[idxA+2]-b[idxB+2];
	}
	
	/**
	 * Despite the name, this is the squared 2D length of e, its dot product with itself.
	 */
	public static final float Dot2f(float[] e)
	{
		return e[0] * e[0] + e[1] * e[1];
	}

	public static final float Dot3f(float e0[], int i0, float e1[], int i1)
	{
		return e0[i0] * e1[i1] + e0[i0+1] * e1[i1+1] + e0[i0+2] * e1[i1+2];
	}

	public static final float Dot3f(float[] e)
	{
		return e[0] * e[0] + e[1] * e[1] + e[2] * e[2];
	}
	
	/**
	 * Writes its outputs without buffering, so the output range must not overlap either input
	 * range; MatrixLookAt keeps its ranges disjoint.
	 */
	public static final void Cross3f(float a[],int idxA,float b[],int idxB,float dst[],int idxOut)
	{
		dst[idxOut  ] = a[idxA+1] * b[idxB+2] - a[idxA+2] * b[idxB+1];
		dst[idxOut+1] = a[idxA+2] * b[idxB]   - a[idxA]   * b[idxB+2];
		dst[idxOut+2] = a[idxA]   * b[idxB+1] - a[idxA+1] * b[idxB];
	}
	
	public static final float Mag3f(float v[],int off)
	{
		return FastMath.sqrtf((v[off] * v[off]) + (v[off+1] * v[off+1]) + (v[off+2] * v[off+2]));
	}
	
	public static final float Mag3f(float[] v)
	{
		return FastMath.sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	public static final void Normalize3f(float[] v)
	{
		float fMag = FastMath.sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] /= fMag;
		v[1] /= fMag;
		v[2] /= fMag;
	}
	public static final void Normalize3f(float[] v, int idx)
	{
		float fMag = FastMath.sqrtf(v[idx] * v[idx] + v[idx+1] * v[idx+1] + v[idx+2] * v[idx+2]);
		v[idx] /= fMag;
		v[idx+1] /= fMag;
		v[idx+2] /= fMag;
	}
	/**
	 * Linear blend: ratio 0 gives from, ratio 1 gives to, and 0.25 gives 0.75*from + 0.25*to.
	 */
	public static final void Lerp3f(float from[],int idxFrom,float fRatio,float to[],int idxTo,float dst[],int idxDst)
	{
		float omr = 1f - fRatio;
		dst[idxDst  ] = from[idxFrom  ] * omr + to[idxTo  ] * fRatio;
		dst[idxDst+1] = from[idxFrom+1] * omr + to[idxTo+1] * fRatio;
		dst[idxDst+2] = from[idxFrom+2] * omr + to[idxTo+2] * fRatio;
	}
	
	public static final void Slerp(Quaternionf from,float ratio,Quaternionf to,Quaternionf result)
	{
		float sc1,sc2;
		// The 4D dot product, the cosine of the angle between the two quaternions.
		float cosom = from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w;

		// Nearly opposite quaternions (cosom near -1) fall to the else branch, where the usual
		// interpolation path is undefined.
		if (1.0f + cosom > 0.00001f) 
		{
			// For nearly equal quaternions sinom approaches zero, so plain linear weights replace
			// the sine ratio to avoid dividing by it.
			if (1.0 - cosom > 0.00001f) 
			{
				float omega = FastMath.acosf(cosom);
				float sinom = FastMath.sinf(omega);;
				sc1 = FastMath.sinf((1.0f - ratio) * omega) / sinom;
				sc2 = FastMath.sinf(ratio * omega) / sinom;
			}
			else
			{
				sc1 = 1.0f - ratio;
				sc2 = ratio;
			}

			result.x = sc1 * from.x + sc2 * to.x;
			result.y = sc1 * from.y + sc2 * to.y;
			result.z = sc1 * from.z + sc2 * to.z;
			result.w = sc1 * from.w + sc2 * to.w;
		} 
		else 
		{
			// q3 is perpendicular to from (their dot product is zero), so the sine weights turn
			// from toward q3 over a quarter circle; at ratio 1 the result is q3.
			float q3x = -from.y;
			float q3y =  from.x;
			float q3z = -from.w;
			float q3w =  from.z;

			sc1 = FastMath.sinf((1.0f - ratio) * PI / 2.0f);
			sc2 = FastMath.sinf(ratio * PI / 2.0f);

			result.x = sc1 * from.x + sc2 * q3x;
			result.y = sc1 * from.y + sc2 * q3y;
			result.z = sc1 * from.z + sc2 * q3z;
			result.w = sc1 * from.w + sc2 * q3w;
		}
	}
	
	/**
	 * Axis-indexed scratch for x, y and z in the negative-trace branch. Next maps each axis to its
	 * cyclic successor, 0 to 1, 1 to 2 and 2 to 0.
	 */
	static float Q[] = new float[3];
    static int Next[] = {1,2,0};
        
	public static final void QuatFromMatrix(float m[],Quaternionf dst)
	{
		//when trace>0,
		//squared length of quat is 4 * w*w. 
		float tr = m[0]+m[5]+m[10]; // the trace of the matrix is the sum of the diagonal
		// For the identity matrix, the trace is 3, so scale is 2, w is 1, and x, y and z are 0.
		if(tr > 0) // if trace positive than w is largest component    
		{ 
			float scale = FastMath.sqrtf(tr+1);
			dst.w = 0.5f*scale; // w=2*sqrt(tr+1)/4

			scale = 0.5f/scale;
			dst.x = (m[6]-m[9])*scale; //x = (m23 - m32)*scale
			dst.y = (m[8]-m[2])*scale; //y = (m31 - m13)*scale
			dst.z = (m[1]-m[4])*scale; //z = (m12 - m21)*scale
		}
		else         
		{ // the trace is negative
			// Picks the largest diagonal element, so the square root below works on the largest
			// quantity and the later division by scale stays well conditioned.
			int i = 0;
			
			if(m[5] > m[0]) 
			{
				i = 1;
			}
			
			if(m[10] > m[4*i+i]) 
			{
				i=2; // find the largest diagonal element
			}
			
			int j=Next[i];
			int k=Next[j];    
			float scale = FastMath.sqrtf(m[4*i+i] - m[4*j+j] - m[4*k+k] + 1.0f);
			Q[i] = 0.5f*scale;

			// Guards the division when the root is zero.
			if(scale!=0) 
			{
				scale = 0.5f/scale;
			}
			
			dst.w = (m[4*j+k] - m[4*k+j])*scale;
			Q[j] = (m[4*i+j] + m[4*j+i])*scale;
			Q[k] = (m[4*i+k] + m[4*k+i])*scale;
			dst.x = Q[0];
			dst.y = Q[1];
			dst.z = Q[2];
		}
	}
	
	public static final void VecMul3f(float[] v,float fValue,float[] d)
	{
		d[0] = v[0] * fValue;
		d[1] = v[1] * fValue;
		d[2] = v[2] * fValue;
	}

	public static final float SqrDistance(float[] v0,float[] v1)
	{
		float fX = v1[0] - v0[0];
		float fY = v1[1] - v0[1];
		float fZ = v1[2] - v0[2];
		return fX*fX + fY*fY + fZ*fZ;
	}

	public static final float SqrDistance2d(float[] v0,float[] v1)
	{
		float fX = v1[0] - v0[0];
		float fY = v1[1] - v0[1];
		return (fX * fX) + (fY * fY);
	}	

	public static final float SqrDistance(float v0[],int idx0,float v1[],int idx1)
	{
		float fX = v1[idx1  ] - v0[idx0  ];
		float fY = v1[idx1+1] - v0[idx0+1];
		float fZ = v1[idx1+2] - v0[idx0+2];
		return fX*fX + fY*fY + fZ*fZ;
	}

	public static final float Distance2d(float v0[],int idx0,float v1[],int idx1)
	{
		float fX = v1[idx1  ] - v0[idx0  ];
		float fY = v1[idx1+1] - v0[idx0+1];
		return FastMath.sqrtf(fX*fX + fY*fY);
	}	
	
	public static final float Distance(float v0[],int idx0,float v1[],int idx1)
	{
		float fX = v1[idx1  ] - v0[idx0  ];
		float fY = v1[idx1+1] - v0[idx0+1];
		float fZ = v1[idx1+2] - v0[idx0+2];
		return FastMath.sqrtf(fX*fX + fY*fY + fZ*fZ);
	}
	
	/**
	 * Uses only the upper-left 2x2 of the matrix: no translation is applied, and p[2] is ignored.
	 */
	public static final void Transform2dPoint3x3(float m[],float p[],float dst[])
	{
		float x = p[0];
		float y = p[1];
		dst[0] = m[0] * x + m[4] * y;
		dst[1] = m[1] * x + m[5] * y;
	}

	/**
	 * Applies the 3x3 rotation block only. The inputs are read into locals first, so dst may be
	 * the same array as p.
	 */
	public static final void TransformPoint3x3(float m[],float p[],float dst[])
	{
		float x = p[0];
		float y = p[1];
		float z = p[2];
		dst[0] = m[0] * x + m[4] * y + m[8] * z;
		dst[1] = m[1] * x + m[5] * y + m[9] * z;
		dst[2] = m[2] * x + m[6] * y + m[10] * z;
	}

	public static final void TransformPoint3x3(float[] m,float[] p,int idxP,float[] dst,int idxO)
	{
		float x = p[idxP];
		float y = p[idxP+1];
		float z = p[idxP+2];
		dst[idxO  ] = m[0] * x + m[4] * y + m[8] * z;
		dst[idxO+1] = m[1] * x + m[5] * y + m[9] * z;
		dst[idxO+2] = m[2] * x + m[6] * y + m[10] * z;
	}
	
	
	/**
	 * Transforms in place as a point with w = 1, so translation elements 12-14 are added.
	 */
	public static final void TransformPoint4x3(float[] m,float[] p)
	{
		float x = m[0] * p[0] + m[4] * p[1] + m[8] * p[2] + m[12];
		float y = m[1] * p[0] + m[5] * p[1] + m[9] * p[2] + m[13];
		float z = m[2] * p[0] + m[6] * p[1] + m[10] * p[2] + m[14];
		p[0] = x;
		p[1] = y;
		p[2] = z;
	}
	
	public static final void TransformPoint4x3(float[] m,float[] p,float[] dst)
	{
		float x = p[0];
		float y = p[1];
		float z = p[2];
		dst[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
		dst[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
		dst[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
	}

	public static final void TransformPoint4x3(float m[],float p[],int idxP,float[] dst,int idxO)
	{
		float x = p[idxP];
		float y = p[idxP+1];
		float z = p[idxP+2];
		dst[idxO  ] = m[0] * x + m[4] * y + m[8] * z + m[12];
		dst[idxO+1] = m[1] * x + m[5] * y + m[9] * z + m[13];
		dst[idxO+2] = m[2] * x + m[6] * y + m[10] * z + m[14];
	}	

	/**
	 * p and dst need four elements; the locals let dst be the same array as p.
	 */
	public static final void TransformPoint4x4(float m[],float p[],float dst[])
	{
		float x = p[0];
		float y = p[1];
		float z = p[2];
		float w = p[3];
		dst[0] = m[0]  * x + m[4]  * y + m[8]  * z + m[12] * w;
		dst[1] = m[1]  * x + m[5]  * y + m[9]  * z + m[13] * w;
		dst[2] = m[2]  * x + m[6]  * y + m[10] * z + m[14] * w;
		dst[3] = m[3]  * x + m[7]  * y + m[11] * z + m[15] * w;
	}
	
	
	/**
	 * Computes only the x and w results of the full 4x4 product; dst[1] and dst[2] are left as
	 * they were.
	 */
	public static final void TransformXW4x4(float m[],float p[],float[] dst)
	{
		float x = p[0];
		float y = p[1];
		float z = p[2];
		float w = p[3];
		dst[0] = m[0]  * x + m[4]  * y + m[8]  * z + m[12] * w;
		dst[3] = m[3]  * x + m[7]  * y + m[11] * z + m[15] * w;
	}

	/**
	 * Inverts a rigid transform by transposing the rotation and setting the translation to -R^T t,
	 * so a translation by (5,0,0) becomes one by (-5,0,0). Building the result in TmpM0 first lets
	 * mSrc and mDst be the same array.
	 */
	public static final void InvertOrtho(float[] mSrc,float[] mDst)
	{
		final float[] m = TmpM0;
		System.arraycopy(I,0,m,0,16);
			
		m[0] = mSrc[0];m[1] = mSrc[4];m[2] = mSrc[ 8];
		m[4] = mSrc[1];m[5] = mSrc[5];m[6] = mSrc[ 9];
		m[8] = mSrc[2];m[9] = mSrc[6];m[10]= mSrc[10];

		float x = mSrc[12];
		float y = mSrc[13];
		float z = mSrc[14];
		m[12] = -(m[0]*x + m[4]*y + m[8] *z);
		m[13] = -(m[1]*x + m[5]*y + m[9] *z);
		m[14] = -(m[2]*x + m[6]*y + m[10]*z);
			
		System.arraycopy(m,0,mDst,0,16);
	}
	
	
	/**
	 * Scratch vectors written by MatrixLookZeroZ.
	 */
	public static final Vector3f V0 = new Vector3f();
	public static final Vector3f V1 = new Vector3f();
	public static final Vector3f V3 = new Vector3f();
	
	public static final void MatrixLookZeroZ(float[] m)
	{
		// Flattens the forward axis onto the XY plane and rebuilds an upright basis around it.
		V1.x = m[4];
		V1.y = m[5];
		V1.z = 0;
		V1.normalize();
		
		// right = forward × up, completing a basis whose Z column is world up.
		Vector3f.cross(V1,vUP,V0);
		
		m[0] = V0.x;
		m[1] = V0.y;
		m[2] = V0.z;
		
		m[4] = V1.x;
		m[5] = V1.y;
		m[6] = V1.z;
		
		m[8]  = vUP.x;	// Leave upright
		m[9]  = vUP.y;
		m[10] = vUP.z;
	}
	
	/**
	 * Scratch result buffer for InvertOrtho.
	 */
	public static final float TmpM0[]	= new float[16];
	
	/**
	 * Identity matrix in the same 16-float layout; it is copied from, so its contents must not
	 * change.
	 */
	public static final float I[] =
	{
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1
	};
	
	
	/**
	 * Rebuilds the three axis columns so that Y points from vFrom toward vAt; translation elements
	 * 12-14 are left unchanged.
	 */
	public static final void MatrixLookAt(float[] m,float vFrom[],int idxFrom,float[] vAt,int idxAt)
	{
		m[3] = 0f;m[7] = 0f;m[11] = 0;
		// Seeds the Z column with world up; it must be in place before the first cross product
		// reads it.
		m[8] = 0f;m[9] = 0f;m[10] = 1.0f;
		VecSub3f(vAt,idxAt,vFrom,idxFrom,m,4);
		Normalize3f(m,4);
		// right = forward × world up, then Z is rebuilt as right × forward, so all three axes are
		// orthogonal. A vertical view direction makes forward parallel to world up and this cross
		// product zero.
		Cross3f(m,4,m,8,m,0);
		Normalize3f(m,0);
		Cross3f(m,0,m,4,m,8);
		Normalize3f(m,8);
	}
	
	// Slab test: returns the entry distance along the ray, or -1 if the box is missed.
	public static final float DistanceRayAABB(float vRayPos[],float vRayDir[],float vMin[],float vMax[])
	{
		float result = -1.0f;
		// tmin starts at 0, so hits behind the ray origin are dropped, and an origin inside the
		// box returns 0.
		float tmax = Float.MAX_VALUE,tmin = 0;
	
		for (int i=0;i<3;i++)
		{
			// A near-zero direction component means the ray runs parallel to this slab, so it
			// misses unless the origin already lies between the slab's planes.
			if (vRayDir[i] > -EPSILON && vRayDir[i] < EPSILON) 
			{
				if (vRayPos[i] < vMin[i] || vRayPos[i] > vMax[i]) 
				{
					return result;
				}
			} 
			else 
			{
				float t1 = (vMin[i] - vRayPos[i]) / vRayDir[i];
				float t2 = (vMax[i] - vRayPos[i]) / vRayDir[i];
				
				if (t1 > t2) 
				{
					float temp = t1;
					t1 = t2;
					t2 = temp;
				}
				
				if (t1 > tmin) 
				{
					tmin = t1;
				}
					
				if (t2 < tmax) 
				{
					tmax = t2;
				}
					
				if (tmin > tmax) 
				{
					return result;
				}
			}
		}
		
		// For an origin at (0,0,0) with direction (1,0,0) and a box from (2,-1,-1) to (4,1,1): x
		// gives t from 2 to 4, y and z are parallel with the origin inside, so 2 is returned.
		result = tmin;
		return result;
	}
}
