/*
 * Public-field record that each entity's closestTargetInView reads and updates in turn, carrying
 * the query origin, direction, cosine limit and best match so far.
 */
package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

public class ClosestRec
{

    public Entity  closest;
    public float   fPosX;
    public float   fPosY;
    public float   fDirX;
    public float   fDirY;
    public float   fSqrDist;
    public float   fCosFOV;

}
