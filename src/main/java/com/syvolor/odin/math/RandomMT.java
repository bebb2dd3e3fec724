package com.syvolor.odin.math;

/**
 * Simple Mersenne Twister random number generator.
 */
public class RandomMT
{
    // Period parameters
    private static final int N = 624;
    private static final int M = 397;
    /**
     * Java has no unsigned int, so these constants are stored as the same 32-bit patterns in
     * signed form.
     */
    private static final int MATRIX_A = 0x9908b0df;	// private static final * constant vector a
    private static final int UPPER_MASK = 0x80000000; // most significant w-r bits
    private static final int LOWER_MASK = 0x7fffffff; // least significant r bits

    /**
     * Indexing by the low bit of y applies MATRIX_A only when that bit is 1, without a branch.
     */
    private static final int mag01[] = { 0x0, MATRIX_A };

    /** The state of the engine. */
    int[] m_MT = new int[N];

    /** The current index into m_MT. */
    int m_Index = 0;

    /**
     * Create random with a default seed of 5489.
     */
    public RandomMT()
    {
        this(5489);
    }

    /**
     * Create a random with a specified seed.
     * 
     * @param seed The seed value to start the generator.
     */
    public RandomMT(int seed)
    {
        setSeed(seed);
    }

    /**
     * Set a seed to the generator.
     * 
     * @param seed The starting seed.
     */
    public void setSeed(int seed)
    {
        m_MT[0] = seed & 0xffffffff;
        int mti;
        for (mti = 1; mti < N; mti++) {
        	// int multiplication wraps modulo 2^32, which this recurrence needs. The >>> shift
        	// keeps the sign bit from spreading.
        	m_MT[mti] = 
                  (1812433253 * (m_MT[mti - 1] ^ (m_MT[mti - 1] >>> 30)) + mti);
        }
        // mti ends at N, so the first nextInt regenerates the whole state before returning
        // anything.
        m_Index = mti;
    }

    /**
     * Compute the next random number in the sequence.
     * This should be called by all other methods to generate the next sequential
     * entry.
     */
    public int nextInt()
    {
        int[] mt = m_MT;
        int mti = m_Index;
        // All N words are regenerated together once every N draws.
        if( mti >= N )
        {
            int kk, y;
            // The loops are split so kk+M stays in range. Here kk+M is below N, and the second
            // loop wraps with kk+M-N.
            for( kk=0; kk < N-M; ++kk )
            {
                y = (mt[kk] & UPPER_MASK) | (mt[kk+1]&LOWER_MASK);
                mt[kk] = mt[kk+M] ^ (y>>>1) ^ mag01[y & 0x1];
            }
            for( ; kk < N-1; ++kk )
            {
                y = (mt[kk] & UPPER_MASK) | (mt[kk+1]&LOWER_MASK);
                mt[kk] = mt[kk+(M-N)] ^ (y>>>1) ^ mag01[y & 0x1];
            }
            // The last word pairs with mt[0], wrapping around the state array.
            y = (mt[N-1] & UPPER_MASK) | (mt[0]&LOWER_MASK);
            mt[N-1] = mt[M-1] ^ (y>>>1) ^ mag01[y & 0x1];
            mti = 0;
        }

        int y = mt[mti++];
        // Tempering. The right shifts use >>> so negative ints are shifted as unsigned 32-bit
        // values.
        y ^= y >>> 11;
        y ^= (y << 7) & (0x9d2c5680);
        y ^= (y << 15) & (0xefc60000);
        y ^= (y >>> 18);

        m_Index = mti;
        return y;
    }

    /**
     * Returns a pseudorandom, uniformly distributed <tt>int</tt> value between <tt>0</tt>
     * (inclusive) and the specified value (exclusive), drawn from this random
     * number generator's sequence. 
     * @return a pseudorandom, uniformly distributed <tt>int</tt>
     *		0 &lt;= n &lt; value
     */
    public int nextInt(final int value)
    {
        // Scales a double in [0, 1), so callers get values from 0 up to, but not including, value.
        return (int)( value * nextDouble() );
    }

    /**
     * Returns a pseudorandom, uniformly distributed <tt>int</tt> value between the
     * first value (inclusive) and the second value (exclusive), drawn from this random
     * number generator's sequence. 
     * @return a pseudorandom, uniformly distributed <tt>int</tt>
     *		num1 &lt;= n &lt; num2
     */
    public int nextInt(final int num1, final int num2)
    {
        return num1 + nextInt( num2 - num1 );
    }
    
    /**
     * Returns a pseudorandom, uniformly distributed <tt>float</tt> value between
     * <tt>0.0</tt> and <tt>1.0</tt> from this random number generator's sequence.
     * @return a pseudorandom, uniformly distributed <tt>float</tt>
     * 			0.0f <= x <= 1.0f
     */
    public float nextFloat()
    {
        // Converting to float can round values near the top up to 1.0.
        return (float) nextDouble();
    }

    /**
     * 0.0 &lt;= x &lt; 1.0
     */
    private double nextDouble()
    {
        // The mask reads the int as unsigned, 0 to 2^32-1, before scaling by 2^-32.
        return (((long)nextInt()) & 0xffffffffL) * (1.0/4294967296.0);
    }

    /**
     * Returns a pseudorandom, uniformly distributed <tt>float</tt> value between
     * <tt>0.0</tt> and <tt>value</tt> from this random number generator's sequence.
     * @return a pseudorandom, uniformly distributed <tt>float</tt>
     * 			0.0f <= x <= value
     */
    public float nextFloat(float value)
    {
        return nextFloat() * (value);
    }
    public float nextFloat(float value1, float value2)
    {
        // For example, value1 = 2 and value2 = 5 map a draw of 0.5 to 3.5.
        return (value2-value1) * nextFloat() + value1;
    }

    
    /**
     * Generates a random <tt>boolean</tt> value using the bits of the next
     * <tt>int</tt> in the sequence to construct the result.
     * @return A random <tt>boolean</tt> value
     */
    public boolean nextBool()
    {
        // Tests the top bit, which is set for half of all outputs.
        return nextInt() < 0;
    }

    /**
     * This function draws a random sign. The result will either be -1 or 1.
     * @return int -1 or 1.
     */
    public int nextSign()
    {
        return (nextInt() < 0) ? -1 : 1;
    }
}
