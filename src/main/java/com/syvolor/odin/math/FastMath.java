package com.syvolor.odin.math;

import android.util.FloatMath;

/**
 * Sine, cosine and square root go through Android's FloatMath; the other functions cast the double
 * results of Math to float.
 */
public class FastMath
{
	/** Pi. */
	public static final float	PI			= 3.1415927F;
	
	/** Pi * 0.5. */
	public static final float	HALF_PI	= 1.5707964F;
	
	/** Pi * 2.0. */
	public static final float	TWO_PI		= 6.2831855F;
	
    /**
     * Calculate the square of a number.
     * 
     * @param x The value to calculate.
     * @return The number times itself.
     */
	public static int square( int x ) { return x * x; }
    /**
     * The int overload above wraps silently on overflow, for example 46341 squared.
     */
    public static float square( float x ) { return x * x; }	
    
    /**
     * Calculate the sine of an angle.
     * 
     * @param value The angle in radians.
     * @return The sine of value.
     */
    public static float sinf(float value)
    {
        return FloatMath.sin(value);
    }
    
    /**
     * Calculate the cosine of an angle.
     * 
     * @param value The angle in radians.
     * @return The cosine of value.
     */
    public static float cosf(float value)
    {
        return FloatMath.cos(value);
    }
    
    /**
     * Calculate the tangent of an angle.
     * 
     * @param value The angle in radians.
     * @return The tangent of value.
     */
    public static float tanf(float value)
    {
        return (float)Math.tan(value);
    }
    
    /**
     * Calculate the arctangent of a value.
     * 
     * @param value The tangent value.
     * @return The arctangent of value in radians.
     */
    public static float atanf(float value)
    {
        return (float)Math.atan(value);
    }
    
    /**
     * Calculate the arctangent of an angle.
     * 
     * @param y The angle y value.
     * @param x The angle x value.
     * @return The arctangent of y/x.
     */
    public static float atan2f(float y, float x)
    {
        return (float)Math.atan2(y, x);
    }
    
    /**
     * Calculate the arccosine of a value.
     * 
     * @param x A value between -1.0 and 1.0.
     * @return An arc in radians between 0.0 and PI.
     */
    public static float acosf(float x)
    {
        return (float)Math.acos(x);
    }
	
	/**
	 * Return the absolute value of a float.
	 * 
	 * @param value The value to calculate.
	 * @return The absolute value (a positive value).
	 */
    public static float fabsf(float value)
    {
        return Math.abs(value);
    }

	/**
	 * Compute the square root of a number.
	 * 
	 * @param value A floating point value.
	 * @return The square root of value.
	 */
    public static float sqrtf(float value)
    {
        return FloatMath.sqrt(value);
    }

	/**
	 * Convert radians into degrees.
	 * 
	 * @param angrad Angle in radians.
	 * @return The equivalent in degrees.
	 */
    public static float toDegrees( float angrad)
    {
        // The multiplier is 180/PI rounded to float, so toDegrees(PI) gives about 180.
        return 57.295780181884765625f * angrad;
    }
    
	/**
	 * Convert degrees into radians.
	 * 
	 * @param angdeg Angle in degrees.
	 * @return The equivalent in radians.
	 */
    public static float toRadians( float angdeg)
    {
        // The multiplier is PI/180 rounded to float, so toRadians(180) gives about PI.
        return 0.0174532923847436904907226562500000f * angdeg;
    }
	
    /**
     * Calculate the logarithm of base 2 for the value.
     * 
     * @param v The value as a base 2 number.
     * @return The logarithm of base 2.
     */
    public static int log2( int v )
    {
        // Zero has no logarithm and returns -1. Negative inputs skip the loop and return 0.
        if( v == 0 )
        {
            return -1;
        }
    	
        int logVal = 0;
        // Each shift halves v and floors it, so the result is the floor: log2(8) = 3 and log2(9) =
        // 3.
        while(v > 1)
        {
            v >>= 1;
            ++logVal;
        }
        return logVal;
    }
	
    /**
     * Calculate a value to a power.
     * @param b The base value.
     * @param e The exponent.
     * @return b to the power of e.
     */
    public static final int pow( int b, int e )
    {
        // Any base to the power 0 gives 1, including 0.
        if(e == 0)
        {
            return 1;
        }
        else
        {
            int res = b;
            // Repeated multiplication takes e-1 steps and wraps on int overflow; for example
            // pow(2, 31) gives Integer.MIN_VALUE.
            for(int i=1; i<e; ++i)
            {
                res *= b;
            }
            return res;
        }
    }	
}
