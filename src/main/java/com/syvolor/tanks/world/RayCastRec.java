/*
 * Public-field record with no logic. The start and direction vectors are allocated with each
 * record as 3-element arrays, so callers write into them in place.
 */
package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

public class RayCastRec
{

    public float[] vPosStart    = new float[ 3 ];
    public float[] vDir         = new float[ 3 ];
    public float   fLength;
    public Entity  exclude;
    public int     entityMask;
    public boolean bCollide;
    public int     collideMask;
    public float   fDistCollide;
    public Entity  collider;
    public int     idxCell;

}
