/*
 * Stores a plane as coefficients a, b, c, d with a*x + b*y + c*z + d = 0, built from a normal and
 * a point on the plane, and classifies points by their signed distance. Distances are in world
 * units only once the normal has unit length, which normalize ensures.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.math.FastMath;

public final class Plane
{

    public static final int Side_Behind   = -1;
    public static final int Side_On       = 0;
    public static final int Side_Infront  = +1;

    public final void set( float[] vNormal, int nOffset, 
                           float[] vPoint, int pOffset
                         )
    {

        e[ 0 ] = vNormal[ nOffset + 0 ];
        e[ 1 ] = vNormal[ nOffset + 1 ];
        e[ 2 ] = vNormal[ nOffset + 2 ];
        // d = -(n·p), so the given point evaluates to zero distance.
        e[ 3 ] = -MathUtils.Dot3f( vNormal, nOffset, vPoint, pOffset );

    }

    public final void normalize()
    {

        float fMag = FastMath.sqrtf( e[ 0 ] * e[ 0 ] +
                                     e[ 1 ] * e[ 1 ] +
                                     e[ 2 ] * e[ 2 ]
                                   );

        e[ 0 ] /= fMag;
        e[ 1 ] /= fMag;
        e[ 2 ] /= fMag;
        // Dividing d along with the normal keeps the same plane while rescaling distances.
        e[ 3 ] /= fMag;

    }

    public final float getDistance( float[] p, int offset )
    {

         return MathUtils.Dot3f( e, 0, p, offset ) + e[ 3 ];

    }

    public final int getSide( float[] p, int offset )
    {

        int i = 0;
        float fDistance = MathUtils.Dot3f( e, 0, p, offset ) + e[ 3 ];
        // Points within 0.001 of the plane count as on it: a distance of 0.0005 returns 0 and
        // 0.002 returns 1, matching the Side constants.
        if ( fDistance >= 0.001f ) i = 1;
        else if ( fDistance <= -0.001f ) i = -1;

        return i;

    }

    public float[] e = new float[ 4 ];

}
