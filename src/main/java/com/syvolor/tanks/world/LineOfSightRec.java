/*
 * Public-field record with no logic, holding a 2D start and end point, a distance, a collide flag,
 * a mask and a cell index.
 */
package com.syvolor.tanks.world;

public class LineOfSightRec
{

    public float   fDistance;
    public float   fX1;
    public float   fY1;
    public float   fX2;
    public float   fY2;
    public boolean bCollide;
    public int     collideMask;
    public int     idxCell;

}
