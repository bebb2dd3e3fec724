/*
 * Public-field record with no logic; mLocal is only a reference and stays null until a caller
 * assigns it.
 */
package com.syvolor.tanks.world;

import com.syvolor.tanks.world.entities.Entity;

public class WorldCollideRec
{

    public float[] mLocal;
    public float   fRadius2d;
    public int     mask;
    public Entity  entity;
    public boolean bCollide;

}
