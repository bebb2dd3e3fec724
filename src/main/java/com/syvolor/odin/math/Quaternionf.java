package com.syvolor.odin.math;

/**
 * An orientation represented as a quaternion.
 */
public class Quaternionf {
    /**
     * The default constructor leaves all four components zero, which is not a valid rotation until
     * set.
     */
    public float x;
    public float y;
    public float z;
    public float w;

    /** Create a quaternion with all components zero. */
    public Quaternionf()
    {
    }

    /**
     * Create a copy of an existing quaternion.
     * 
     * @param src The quaternion to copy.
     */
    public Quaternionf( Quaternionf src )
    {
        this.w = src.w;
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    /**
     * Copy quaternion.
     * 
     * @param src The value to copy
     */
    public void set( Quaternionf src )
    {
        this.w = src.w;
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }
    
    /**
     * Get a quaternion from a matrix.
     * 
     * @param src The matrix to read.
     */
    public void loadMatrix( Matrix4f src )
    {
    	float[] e = src.e;
    	
        // The sum of the diagonal of the 4x4 matrix: e[0], e[5], e[10]. For identity t = 3, s = 2,
        // w = 1 and x = y = z = 0.
        float t = e[0] + e[5] + e[10];
        if ( t >= 0.0f ) 
        { // we have w = 4 * q[0] = 4 * result.w
        	// t >= 0 keeps t+1 at least 1, so s is never zero here.
        	float s = FastMath.sqrtf( t+1.0f );
            w = 0.5f * s;
            s = 0.5f / s;
            x = (e[6] - e[9] ) * s;
            y = (e[8] - e[2] ) * s;
            z = (e[1] - e[4]) * s;
        } 
        else 
        { // we have less error if we select the biggest diagonal element
        	
            // Building from the largest diagonal element keeps the sqrt argument and s large,
            // which avoids dividing by a tiny s.
            if (e[0] > e[5] && e[0] > e[10] ) 
            {
            	float s = FastMath.sqrtf (  1.0f + e[0] - e[5] - e[10] );
                x = s * 0.5f;
                s = 0.5f / s;
                y = (e[1] + e[4]) * s;
                z = (e[8] + e[2]) * s;
                w = (e[6] - e[9]) * s;
            } 
            else if (e[5] > e[10] ) 
            {
            	float s = FastMath.sqrtf ( 1.0f + e[5] - e[0] - e[10] );
                y = s * 0.5f;
                s = 0.5f / s;
                x = (e[1] + e[4]) * s;
                z = (e[6] + e[9]) * s;
                w = (e[8] - e[2]) * s;  
            } 
            else 
            {
            	float s = FastMath.sqrtf ( 1.0f + e[10] - e[0] - e[5] );
                z = s * 0.5f;
                s = 0.5f / s;
                x = (e[8] + e[2]) * s;
                y = (e[6] + e[9]) * s;
                w = (e[1] - e[4]) * s;
            }
        }
    }

    /**
     * Spherically interpolate between two quaternions.
     * 
     * @param q0 The start quaternion.
     * @param t The ratio of q0 to q1, a value between 0.0 and 1.0.
     * @param q1 The end quaternion.
     * @param dst A quaternion whose contents will be set to the result.
     */
    public static void slerp( final Quaternionf q0, float t, final Quaternionf q1, Quaternionf dst )
    {
        // Check for the trivial case.
    	
        if( q0.x == q1.x && q0.y == q1.y &&
                q0.z == q1.z && q0.w == q1.w )
        {
            dst.set( q0 );
            return;
        }
    	
        float q1x, q1y, q1z, q1w;
    	
        // Compute the dot-product.
        float result = (q0.x * q1.x) + (q0.y * q1.y) + (q0.z * q1.z) + (q0.w * q1.w);
        // q and -q are the same rotation. Flipping q1 when the dot product is negative makes
        // interpolation take the shorter arc.
        if(result < 0)
        {
            q1x = -q1.x;
            q1y = -q1.y;
            q1z = -q1.z;
            q1w = -q1.w;
            result = -result;
        }
        else
        {
            q1x = q1.x;
            q1y = q1.y;
            q1z = q1.z;
            q1w = q1.w;
        }
    	
        // These weights give plain linear interpolation. They are kept when the quaternions are
        // within 0.1 of parallel, where sin(theta) is too small to divide by. The result is not
        // renormalized.
        float scale0 = 1.0f - t;
        float scale1 = t;
        //check for SLERP tolerance
        if( (1.0f - result) > 0.1f )
        {
            // After the flip, result lies in [0, 1], so acos gives theta in [0, PI/2].
            float theta = FastMath.acosf(result);
            float invSinTheta = 1.0f / FastMath.sinf(theta);
            // Compute the scale for the first quaternion.
            scale0 = FastMath.sinf(((1.0f - t) * theta)) * invSinTheta;
            // Compute the scale for the second quaternion.
            scale1 = FastMath.sinf( (t * theta)) * invSinTheta;
        }
    	
        // Compute the final quaternion.
        dst.x = (scale0 * q0.x) + (scale1 * q1x);
        // q1 is held in locals and each component of q0 is read before its own write, so dst may
        // be q0 or q1.
        dst.y = (scale0 * q0.y) + (scale1 * q1y);
        dst.z = (scale0 * q0.z) + (scale1 * q1z);
        dst.w = (scale0 * q0.w) + (scale1 * q1w);
    }
}
