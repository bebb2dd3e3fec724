/*
 * Keeps a 32 by 32 grid of square cells that holds a collision flag byte for each cell and, for
 * each cell, a short list of the IDs of entities whose bounding square overlaps it. Entities are
 * added with insert and taken out with remove, which reads the cell list the entity saved when it
 * was inserted. A moved entity must therefore be removed before it is inserted again, as
 * collideWorld does. Queries such as gatherEntities and rayCast raise a shared test counter and
 * stamp each entity they visit, so an entity that spans several cells is reported or tested once
 * per query. Line queries step from cell to cell with integer arithmetic, and cells off the grid
 * always count as blocked.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class WorldGrid {

    //
    // CONSTANTS
    //
    public static final int CELL_SIZE_SHIFT = 6;
    /**
     * Cells are 64 world units on a side, so a coordinate maps to its cell by truncating to int
     * and shifting right by 6; for example x = 130 falls in cell column 2.
     */
    public static final int CELL_SIZE = (1<<CELL_SIZE_SHIFT);

    public static final int DIM_SHIFT = 5;
    public static final int DIM = (1<<DIM_SHIFT);
    /**
     * The grid is 32 cells across, which makes the world 2048 units wide and tall.
     */
    public static final int SIZE = (DIM*CELL_SIZE);

    public static final int MAX_ENTITIES_PER_CELL_SHIFT = 5;
    /**
     * Each cell gets a block of 32 shorts in m_EntityIDs: the first holds the occupant count and
     * the rest hold up to 31 entity IDs.
     */
    public static final int MAX_ENTITIES_PER_CELL = (1<<MAX_ENTITIES_PER_CELL_SHIFT);

    /**
     * There are 1024 cells, indexed as y * 32 + x.
     */
    public static final int NUM_CELLS = (DIM*DIM);

    //
    // MEMBERS
    //
    private World               m_TheWorld;
    /**
     * One byte of flag bits per cell; a cell blocks a query when it shares any bit with the
     * query's mask.
     */
    private byte[]              m_Cells;
    private short[]             m_EntityIDs;
    /**
     * Raised at the start of each gatherEntities or rayCast and copied into each entity's
     * m_CollisionTestID, so an entity met again in a later cell of the same query is skipped.
     */
    private int                 m_TestID;

    //
    // STATIC TEMPS
    //
    private static float[]      CellMin = new float[2];
    /**
     * Scratch arrays shared by all instances; every call overwrites them, so their contents are
     * only good until the next call that uses them.
     */
    private static float[]      CellMax = new float[2];
    /**
     * Cell buffer for gatherEntities; PaintSphere writes one index for each cell in the clipped
     * bounding square.
     */
    private static int[]        CellsList = new int[(1<<8)];

    public WorldGrid(World theWorld)
    {
        m_TheWorld = theWorld;

        m_Cells = new byte[NUM_CELLS];
        m_EntityIDs = new short[(NUM_CELLS * MAX_ENTITIES_PER_CELL)];
        m_TestID = 0;
    }

    public final boolean isBlocked(int collideMask, int xCell, int yCell)
    {
        // Off-grid coordinates count as blocked for any mask, so callers that walk past the edge
        // stop there without a separate bounds check.
        return ((xCell < 0) || (xCell >= DIM)) ||
               ((yCell < 0) || (yCell >= DIM)) ||
               ((m_Cells[(yCell<<DIM_SHIFT) + xCell] & collideMask) != 0);
    }

    public int gatherCells(float fPosX, float fPosY, float fRadius, int[] cells, int gridMask)
    {
        // Cells are taken from the bounding square of the circle and are not clipped; off-grid
        // cells drop out because isBlocked reports them as blocked.
        int x1 = (int)(fPosX - fRadius)>>CELL_SIZE_SHIFT;
        int x2 = (int)(fPosX + fRadius)>>CELL_SIZE_SHIFT;
        int y1 = (int)(fPosY - fRadius)>>CELL_SIZE_SHIFT;
        int y2 = (int)(fPosY + fRadius)>>CELL_SIZE_SHIFT;

        int idxList = 0;
        for (int y = y1; y <= y2; y++)
        {
            for (int x = x1; x <= x2; x++)
            {
                // Only cells with no bit in common with gridMask are kept, so the result lists
                // open cells and not occupied ones.
                if (!isBlocked(gridMask, x, y))
                {
                    cells[idxList++] = Coord2Index(x, y);
                }
            }
        }
        return idxList;
    }

    public int gatherEntities(float fPosX, float fPosY, float fRadius2d, Entity[] entityList)
    {
        m_TestID++;
        short[] entityIDs = m_EntityIDs;
        int listSize = 0;
        // PaintSphere clips to the grid, so only in-grid cell blocks are read below.
        int numCells = PaintSphere(fPosX, fPosY, fRadius2d, CellsList);
        for (int idxCell = 0; idxCell < numCells; idxCell++)
        {
            int idxStart = CellsList[idxCell]<<MAX_ENTITIES_PER_CELL_SHIFT;
            int numEntities = entityIDs[idxStart];
            int idxEnd = idxStart + numEntities;
            for (int idxEntity = idxStart + 1; idxEntity <= idxEnd; ++idxEntity)
            {
                Entity entity = m_TheWorld.getEntity(entityIDs[idxEntity]);
                // An entity that overlaps several of the painted cells already carries this
                // query's ID after its first visit, so it goes into entityList once.
                if (m_TestID != entity.m_CollisionTestID)
                {
                    entityList[listSize++] = entity;
                    entity.m_CollisionTestID = m_TestID;
                }
            }
        }
        return listSize;
    }

    public void insert(Entity entity)
    {
        int entityID = entity.getID();
        int[] cells = entity.m_GridCells;
        float[] localArray = entity.LocalArray;
        // Elements 12 and 13 of the local array are used as the entity's x and y. The painted
        // cells are written into the entity's own m_GridCells so remove can undo exactly this
        // insertion.
        int numCells = PaintSphere(localArray[12], localArray[13], entity.getGeom().m_fRadius, cells);
        for (int idxCell = 0; idxCell < numCells; idxCell++)
        {
            insertCell(entityID, cells[idxCell]);
        }
        entity.m_NumGridCells = numCells;
    }

    public void insertCell(int entityID, int idxCell)
    {
        int idxStart = idxCell<<MAX_ENTITIES_PER_CELL_SHIFT;
        // The count is raised first and the ID is stored at start + count. For example, in empty
        // cell 5 the count slot is at 160, so the count becomes 1 and the ID goes into 161.
        m_EntityIDs[idxStart]++;
        int numEntities = m_EntityIDs[idxStart];
        int idxEnd = idxStart + numEntities;
        m_EntityIDs[idxEnd] = (short)entityID;
    }

    public void remove(Entity entity)
    {
        int numCells = entity.m_NumGridCells;
        // An entity that was never inserted, or was already removed, has zero cells and is left
        // alone.
        if (numCells > 0)
        {
            int entityID = entity.getID();
            int[] cells = entity.m_GridCells;
            for (int idxCell = 0; idxCell < numCells; idxCell++)
            {
                removeCell(entityID, cells[idxCell]);
            }
            entity.m_NumGridCells = 0;
        }
    }

    public void removeCell(int entityID, int idxCell)
    {
        int idxStart = idxCell<<MAX_ENTITIES_PER_CELL_SHIFT;
        int numEntities = m_EntityIDs[idxStart];
        int idxEnd = idxStart + numEntities;
        for (int i = idxStart + 1; i <= idxEnd; ++i)
        {
            if (m_EntityIDs[i] == entityID)
            {
                // The last ID in the block is moved into the freed slot and the count drops by
                // one, so the IDs stay packed but their order changes. If the ID is not present,
                // nothing changes.
                m_EntityIDs[i] = m_EntityIDs[idxEnd];
                --numEntities;
                m_EntityIDs[idxStart] = (short)numEntities;
                break;
            }
        }
    }

    public void reset()
    {
        // Clears every count and ID slot, but leaves each entity's m_NumGridCells and m_GridCells
        // alone; reloadOccupants depends on that to rebuild the lists.
        short[] entityIDs = m_EntityIDs;
        int count = entityIDs.length;
        for (int i = 0; i < count; ++i)
        {
            entityIDs[i] = 0;
        }
    }

    /**
     * Builds a push vector away from each blocked neighbour whose shared edge lies within fRange
     * of the point, and returns whether any edge contributed.
     */
    public boolean avoidWorld(float[] mLocal, float[] vAvoid, float fRange, int collideMask)
    {
        float x = mLocal[12];
        float y = mLocal[13];
        int xCell = (int)x>>CELL_SIZE_SHIFT;
        int yCell = (int)y>>CELL_SIZE_SHIFT;
        boolean bAvoid = false;
        float fRangeRatio;
        float fDiff;

        // Each side adds a weight of 1 at the edge, falling off linearly to 0 at fRange. With
        // fRange 32 and x 8 units east of a blocked west edge, vAvoid[0] gains 1 - 8/32 = 0.75.
        // Blocked cells on opposite sides partly cancel.
        vAvoid[0] = 0;
        vAvoid[1] = 0;

        // west
        if (isBlocked(collideMask, xCell-1, yCell))
        {
            fDiff = (x - (xCell<<CELL_SIZE_SHIFT));
            if (fDiff < fRange)
            {
                fRangeRatio = 1;
                if (fDiff > 0)
                {
                    fRangeRatio -= fDiff/fRange;
                }
                vAvoid[0] += fRangeRatio;
                bAvoid = true;
            }
        }

        // east
        if (isBlocked(collideMask, xCell+1, yCell))
        {
            fDiff = ((xCell+1)<<CELL_SIZE_SHIFT) - x;
            if (fDiff < fRange)
            {
                fRangeRatio = 1;
                if (fDiff > 0)
                {
                    fRangeRatio -= fDiff/fRange;
                }
                vAvoid[0] -= fRangeRatio;
                bAvoid = true;
            }
        }

        // south
        if (isBlocked(collideMask, xCell, yCell-1))
        {
            fDiff = y - (yCell<<CELL_SIZE_SHIFT);
            if (fDiff < fRange)
            {
                fRangeRatio = 1;
                if (fDiff > 0)
                {
                    fRangeRatio -= fDiff/fRange;
                }
                vAvoid[1] += fRangeRatio;
                bAvoid = true;
            }
        }

        // north
        if (isBlocked(collideMask, xCell, yCell+1))
        {
            fDiff = ((yCell+1)<<CELL_SIZE_SHIFT) - y;
            if (fDiff < fRange)
            {
                fRangeRatio = 1;
                if (fDiff > 0)
                {
                    fRangeRatio -= fDiff/fRange;
                }
                vAvoid[1] -= fRangeRatio;
                bAvoid = true;
            }
        }

        return bAvoid;
    }

    public boolean isLineOfSightBlocked(LineOfSightRec rec)
    {
        // Walks the 4-connected chain of cells from the start cell to the end cell and stops at
        // the first cell blocked by collideMask.
        int x1 = (int)rec.fX1>>CELL_SIZE_SHIFT;
        int y1 = (int)rec.fY1>>CELL_SIZE_SHIFT;
        int collideMask = rec.collideMask;

        // Is the start cell blocked?
        if (isBlocked(collideMask, x1, y1))
        {
            rec.bCollide = true;
            rec.idxCell = Coord2Index(x1, y1);
            rec.fDistance = 0;
            return true;
        }
        int x2 = (int)rec.fX2>>CELL_SIZE_SHIFT;
        int y2 = (int)rec.fY2>>CELL_SIZE_SHIFT;

        // Find the cells that the line covers
        int xinc = 1;
        int yinc = 1;
        int x = x1;
        int y = y1;
        int a = x2 - x1;
        int b = y2 - y1;
        // Each pass of the loop adds 2a to p and 2b to q, and the walk takes an x step whenever u
        // drops below p and a y step whenever v drops below q. Over w + 1 passes this yields
        // exactly a x steps and b y steps. From cell (0,0) to (2,1) it visits (0,0), (1,0), (1,1),
        // (2,1).
        int p = 0, q = 0, u, v, w, w2;
        if (a < 0)
        {
            xinc = -1;
            a = -a;
        }
        if (b < 0)
        {
            yinc = -1;
            b = -b;
        }
        w = a + b;
        w2 = w << 1;
        u = v = w;
        a <<= 1;
        b <<= 1;
        for (int i = 0; i <= w; ++i)
        {
            if (u < p)
            {
                x += xinc;
                if (isBlocked(collideMask, x, y))
                {
                    // f is the near edge of the entered cell along x. The result is the fraction
                    // of the segment's x span covered before that edge. With fX1 = 10 and fX2 =
                    // 138, entering column 1 gives (64 - 10) / 128 = 0.421875.
                    float f = (xinc > 0) ? x<<CELL_SIZE_SHIFT : (x+1)<<CELL_SIZE_SHIFT;
                    float fXDistance = rec.fX2 - rec.fX1;
                    rec.bCollide = true;
                    rec.idxCell = Coord2Index(x, y);
                    rec.fDistance = f - rec.fX1;
                    // When the x span is zero, the raw coordinate difference is left in fDistance.
                    if (fXDistance != 0)
                    {
                        rec.fDistance /= fXDistance;
                    }
                    return true;
                }
                u += w2;
            }
            if (v < q)
            {
                y += yinc;
                if (isBlocked(collideMask, x, y))
                {
                    // Same as the x case, but measured against the entered cell's near y edge and
                    // the segment's y span.
                    float f = (yinc > 0) ? y<<CELL_SIZE_SHIFT : (y+1)<<CELL_SIZE_SHIFT;
                    float fYDistance = rec.fY2 - rec.fY1;
                    rec.bCollide = true;
                    rec.idxCell = Coord2Index(x, y);
                    rec.fDistance = f - rec.fY1;
                    if (fYDistance != 0)
                    {
                        rec.fDistance /= fYDistance;
                    }
                    return true;
                }
                v += w2;
            }
            p += a;
            q += b;
        }
        return false;
    }

    /**
     * On every cell along the segment, including the start cell, this sets the orMask bits and
     * then keeps only the andMask bits. It uses the same walk as isLineOfSightBlocked, and off-grid cells
     * are skipped.
     */
    public void paintCells(float fX1, float fY1, float fX2, float fY2, int orMask, int andMask)
    {
        int x1 = (int)fX1>>CELL_SIZE_SHIFT;
        int y1 = (int)fY1>>CELL_SIZE_SHIFT;
        int x2 = (int)fX2>>CELL_SIZE_SHIFT;
        int y2 = (int)fY2>>CELL_SIZE_SHIFT;

        int xinc = 1;
        int yinc = 1;
        int x = x1;
        int y = y1;
        int a = x2 - x1;
        int b = y2 - y1;

        int p = 0, q = 0, u, v, w, w2;

        // The start cell is painted before the walk, because the loop below only paints cells it
        // steps into.
        int idxCell = Coord2Index(x, y);
        if (idxCell != -1)
        {
            // The byte cast keeps the low 8 bits; for example orMask 0 with andMask ~1 clears bit
            // 0 along the line.
            m_Cells[idxCell] = (byte)((m_Cells[idxCell] | orMask) & andMask);
        }
        if (a < 0)
        {
            xinc = -1;
            a = -a;
        }
        if (b < 0)
        {
            yinc = -1;
            b = -b;
        }
        w = a + b;
        w2 = w << 1;
        u = v = w;
        a <<= 1;
        b <<= 1;
        for (int i = 0; i <= w; ++i)
        {
            if (u < p)
            {
                x += xinc;
                idxCell = Coord2Index(x, y);
                if (idxCell != -1)
                {
                    m_Cells[idxCell] = (byte)((m_Cells[idxCell] | orMask) & andMask);
                }
                u += w2;
            }
            if (v < q)
            {
                y += yinc;
                idxCell = Coord2Index(x, y);
                if (idxCell != -1)
                {
                    m_Cells[idxCell] = (byte)((m_Cells[idxCell] | orMask) & andMask);
                }
                v += w2;
            }
            p += a;
            q += b;
        }
    }

    /**
     * Pushes the entity's circle of radius fRadius2d out of blocked cells, then re-registers the
     * entity in the grid whether it moved or not.
     */
    public void collideWorld(WorldCollideRec rec)
    {
        float[] t = rec.mLocal;
        float x = t[12];
        float y = t[13];
        int xCell = (int)x>>CELL_SIZE_SHIFT;
        int yCell = (int)y>>CELL_SIZE_SHIFT;
        int gridMask = rec.mask;
        // Neighbours off the grid are treated as blocked, so the entity is never pushed out
        // through the world edge.
        boolean bNorthBlocked = ((yCell+1) < DIM) ? isBlocked(gridMask, xCell, yCell + 1) : true;
        boolean bEastBlocked  = ((xCell+1) < DIM) ? isBlocked(gridMask, xCell + 1, yCell) : true;
        boolean bSouthBlocked = ((yCell-1) >= 0)  ? isBlocked(gridMask, xCell, yCell - 1) : true;
        boolean bWestBlocked  = ((xCell-1) >= 0)  ? isBlocked(gridMask, xCell - 1, yCell) : true;
        // The centre is inside a blocked cell. Only edges that face an open neighbour are
        // candidates; the others stay at MAX_VALUE.
        if (isBlocked(gridMask, xCell, yCell))
        {
            // Check closest edge
            float fEdgeNorth = Float.MAX_VALUE;
            float fEdgeSouth = Float.MAX_VALUE;
            float fEdgeEast  = Float.MAX_VALUE;
            float fEdgeWest  = Float.MAX_VALUE;
            GetCellMinMax(xCell, yCell, CellMin, CellMax);
            if (!bNorthBlocked)
            {
                fEdgeNorth = CellMax[1] - y;
            }
            if (!bEastBlocked)
            {
                fEdgeEast = CellMax[0] - x;
            }
            if (!bSouthBlocked)
            {
                fEdgeSouth = y - CellMin[1];
            }
            if (!bWestBlocked)
            {
                fEdgeWest = x - CellMin[0];
            }
            // The comparisons are strict, so ties and the case where every neighbour is blocked
            // fall through to the west edge.
            if ((fEdgeNorth < fEdgeSouth) &&
                (fEdgeNorth < fEdgeEast) &&
                (fEdgeNorth < fEdgeWest))
            {
                // Push out through the north edge
                t[13] = CellMax[1] + rec.fRadius2d;
            }
            else if ((fEdgeSouth < fEdgeNorth) &&
                     (fEdgeSouth < fEdgeEast) &&
                     (fEdgeSouth < fEdgeWest))
            {
                // Push out through the south edge
                t[13] = CellMin[1] - rec.fRadius2d;
            }
            else if ((fEdgeEast  < fEdgeNorth) &&
                     (fEdgeEast  < fEdgeSouth) &&
                     (fEdgeEast  < fEdgeWest))
            {
                // Push out through the east edge
                t[12] = CellMax[0] + rec.fRadius2d;
            }
            else
            {
                // Push out through the west edge
                t[12] = CellMin[0] - rec.fRadius2d;
            }
            // bCollide is only ever set to true in this method and never cleared.
            rec.bCollide = true;
        }
        else
        {
            // The centre is in an open cell, so each coordinate is clamped to keep the circle
            // clear of blocked sides. For example, in column 2 (128 to 192) with radius 10 and a
            // blocked west neighbour, x = 130 becomes 138.
            if (bWestBlocked)
            {
                float xmin = (xCell<<CELL_SIZE_SHIFT) + rec.fRadius2d;
                if (x < xmin)
                {
                    t[12] = xmin;
                    rec.bCollide = true;
                }
            }
            if (bEastBlocked)
            {
                float xmax = ((xCell+1)<<CELL_SIZE_SHIFT) - rec.fRadius2d;
                if (x > xmax)
                {
                    t[12] = xmax;
                    rec.bCollide = true;
                }
            }
            if (bSouthBlocked)
            {
                float ymin = (yCell<<CELL_SIZE_SHIFT) + rec.fRadius2d;
                if (y < ymin)
                {
                    t[13] = ymin;
                    rec.bCollide = true;
                }
            }
            if (bNorthBlocked)
            {
                float ymax = ((yCell+1)<<CELL_SIZE_SHIFT) - rec.fRadius2d;
                if (y > ymax)
                {
                    t[13] = ymax;
                    rec.bCollide = true;
                }
            }
        }
        Entity entity = rec.entity;
        // remove must run before insert, because insert overwrites the m_GridCells list that
        // remove reads.
        remove(entity);
        insert(entity);
        entity.onMoved();
    }

    public void rayCast(RayCastRec rec)
    {
        // A new test ID lets rayCastCell skip entities already tested in earlier cells of this
        // ray.
        m_TestID++;

        float fX1 = rec.vPosStart[0];
        float fY1 = rec.vPosStart[1];
        int x1 = (int)fX1>>CELL_SIZE_SHIFT;
        int y1 = (int)fY1>>CELL_SIZE_SHIFT;
        int gridMask = rec.collideMask;

        // Bail if starting inside wall
        if (isBlocked(gridMask, x1, y1))
        {
            rec.bCollide = true;
            rec.fDistCollide = 0;
            rec.idxCell = Coord2Index(x1, y1);
            return;
        }

        // The end point is the start plus the direction scaled by the length, and the cell walk is
        // the same as in isLineOfSightBlocked.
        float fX2 = fX1 + rec.vDir[0] * rec.fLength;
        float fY2 = fY1 + rec.vDir[1] * rec.fLength;
        int x2 = (int)fX2>>CELL_SIZE_SHIFT;
        int y2 = (int)fY2>>CELL_SIZE_SHIFT;

        // Find the cells that the ray covers
        int xinc = 1;
        int yinc = 1;
        int x = x1;
        int y = y1;
        int a = x2 - x1;
        int b = y2 - y1;
        int p = 0, q = 0, u, v, w, w2;
        if (a < 0)
        {
            xinc = -1;
            a = -a;
        }
        if (b < 0)
        {
            yinc = -1;
            b = -b;
        }
        w = a + b;
        w2 = w << 1;
        u = v = w;
        a <<= 1;
        b <<= 1;

        for (int i = 0; i <= w; i++)
        {
            int idxCell = Coord2Index(x, y);
            // Entities in the current cell are tested before the next step. A cell seen again on a
            // later pass costs little, because its entities are already stamped.
            if (rayCastCell(rec, idxCell))
            {
                return;
            }

            if (u < p)
            {
                x += xinc;
                if (isBlocked(gridMask, x, y))
                {
                    // Calculate collision distance along the ray
                    float f;
                    if (xinc > 0)
                    {
                        f = (float)(x<<CELL_SIZE_SHIFT);
                    }
                    else
                    {
                        f = (float)((x + 1)<<CELL_SIZE_SHIFT);
                    }
                    float fXDistance = fX2 - fX1;
                    float fTime = 0;
                    if (fXDistance != 0)
                    {
                        fTime = (f - fX1)/fXDistance;
                    }
                    rec.bCollide = true;
                    // fTime is the fraction of the ray's x span reached at the wall edge, and
                    // multiplying by fLength turns it into a distance along the ray.
                    rec.fDistCollide = fTime*rec.fLength;
                    // On a wall hit idxCell is the last open cell the ray passed through, not the
                    // blocked cell. isLineOfSightBlocked reports the blocked cell instead.
                    rec.idxCell = idxCell;
                    return;
                }
                u += w2;
                // The newly entered open cell is checked for entities at once, so a cell reached
                // by an x step and then a y step in the same pass is still tested.
                if (rayCastCell(rec, Coord2Index(x, y)))
                {
                    return;
                }
            }
            if (v < q)
            {
                y += yinc;
                if (isBlocked(gridMask, x, y))
                {
                    // Calculate collision distance along the ray
                    float f;
                    if (yinc > 0)
                    {
                        f = (float)(y<<CELL_SIZE_SHIFT);
                    }
                    else
                    {
                        f = (float)((y + 1)<<CELL_SIZE_SHIFT);
                    }
                    float fYDistance = fY2 - fY1;
                    float fTime = 0;
                    if (fYDistance != 0)
                    {
                        fTime = (f - fY1)/fYDistance;
                    }
                    rec.bCollide = true;
                    rec.fDistCollide = fTime*rec.fLength;
                    // As in the x case, idxCell is the open cell checked at the top of this pass.
                    rec.idxCell = idxCell;
                    return;
                }
                v += w2;
                if (rayCastCell(rec, Coord2Index(x, y)))
                {
                    return;
                }
            }
            p += a;
            q += b;
        }
    }

    private boolean rayCastCell(RayCastRec rec, int idxCell)
    {
        int idxStart = idxCell<<MAX_ENTITIES_PER_CELL_SHIFT;
        int numEntities = m_EntityIDs[idxStart];
        int idxEnd = idxStart + numEntities;
        for (int idxEntity = idxStart + 1; idxEntity <= idxEnd; ++idxEntity)
        {
            // Get the entity
            Entity entity = m_TheWorld.getEntity(m_EntityIDs[idxEntity]);
            // The excluded entity and entities whose type bit, 1 shifted by getRTTI, is missing
            // from entityMask are skipped. Only entities that pass these checks get the test
            // stamp.
            if (rec.exclude != entity)
            {
                if (m_TestID != entity.m_CollisionTestID)
                {
                    if ((rec.entityMask & (1<<entity.getRTTI())) != 0)
                    {
                        entity.rayCastOBB(rec);
                        entity.m_CollisionTestID = m_TestID;
                    }
                }
            }
        }
        // A hit is read from rec.bCollide after the tests, and the cell being scanned is recorded
        // as the hit cell.
        if (rec.bCollide)
        {
            rec.idxCell = idxCell;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds every cell's entity list from the cell lists stored on each entity without
     * repainting them. This is used after reset wipes the lists while entities keep their
     * m_GridCells.
     */
    public void reloadOccupants()
    {
        reset();

        int numEntities = m_TheWorld.getNumEntities();
        for (int i = 0; i < numEntities; ++i)
        {
            Entity entity = m_TheWorld.getEntity(i);
            int numCells = entity.m_NumGridCells;
            if (numCells > 0)
            {
                int entityID = entity.getID();
                int[] cells = entity.m_GridCells;
                for (int idxCell = 0; idxCell < numCells; ++idxCell)
                {
                    insertCell(entityID, cells[idxCell]);
                }
            }
        }
    }

    public void loadLevel(BinaryReader memFile) throws IOException
    {
        // The leading int is read and discarded, then the cell flag bytes are read into m_Cells
        // and the entity lists are cleared.
        memFile.readInt();
        memFile.read(m_Cells);
        reset();
    }

    final static void GetCellCenter(int idx, float[] vCenter)
    {
        // Splits a cell index into column and row and returns the cell's centre. For index 70 that
        // is row 2 and column 6, giving centre (416, 160).
        int y = idx >> DIM_SHIFT;
        vCenter[0] = ((idx - (y<<DIM_SHIFT))<<CELL_SIZE_SHIFT) + CELL_SIZE/2;
        vCenter[1] = (y<<CELL_SIZE_SHIFT) + CELL_SIZE/2;
    }

    final static void GetCellMinMax(int x, int y, float[] min, float[] max)
    {
        // Returns the cell's world bounds; cell (2,1) spans x 128 to 192 and y 64 to 128.
        min[0] = x<<CELL_SIZE_SHIFT;
        min[1] = y<<CELL_SIZE_SHIFT;
        max[0] = min[0] + CELL_SIZE;
        max[1] = min[1] + CELL_SIZE;
    }

    final static int Coord2Index(int x, int y)
    {
        // Returns -1 off the grid, which paintCells uses to skip cells; for example (3,2) gives
        // 67.
        if ((x >= 0) && (x < DIM) && (y >= 0) && (y < DIM))
        {
            return (y<<DIM_SHIFT) + x;
        }
        return -1;
    }

    /**
     * Writes the index of every grid cell under the circle's bounding square, row by row, into
     * cells and returns the count. The caller's array must hold that many.
     */
    public final static int PaintSphere(float fPosX, float fPosY, float fRadius, int[] cells)
    {
        // For example, centre (100,100) with radius 10 covers only cell 33, while radius 40 spans
        // columns and rows 0 to 2, giving 9 cells.
        int x1 = ((int)(fPosX - fRadius))>>CELL_SIZE_SHIFT;
        int x2 = ((int)(fPosX + fRadius))>>CELL_SIZE_SHIFT;
        int y1 = ((int)(fPosY - fRadius))>>CELL_SIZE_SHIFT;
        int y2 = ((int)(fPosY + fRadius))>>CELL_SIZE_SHIFT;

        // Clip against grid
        if (x1 < 0)
        {
            x1 = 0;
        }
        if (x2 >= DIM)
        {
            x2 = DIM - 1;
        }
        if (y1 < 0)
        {
            y1 = 0;
        }
        if (y2 >= DIM)
        {
            y2 = DIM - 1;
        }

        int numCells = 0;
        for (int y = y1; y <= y2; ++y)
        {
            int yindex = y<<DIM_SHIFT;
            for (int x = x1; x <= x2; ++x)
            {
                int idxCell = yindex + x;
                cells[numCells++] = idxCell;
            }
        }
        return numCells;
    }

    public final static void RandomPointInCell(RandomMT rand, int idxCell, float[] mDst, int idxDst, float fRadius)
    {
        int yCell = idxCell >> DIM_SHIFT;
        // The column is the index minus the row times 32, the inverse of Coord2Index.
        int xCell = idxCell - (yCell<<DIM_SHIFT);

        RandomPointInCell(rand, xCell, yCell, mDst, idxDst, fRadius);
    }

    public final static void RandomPointInCell(RandomMT rand, int xCell, int yCell, float[] mDst, int idxDst, float fRadius)
    {
        // The bounds are inset by fRadius on every side, so a circle of that radius centred on the
        // chosen point stays inside the cell. The x and y values are written to mDst at idxDst and
        // idxDst + 1.
        GetCellMinMax(xCell, yCell, CellMin, CellMax);

        mDst[idxDst    ] = rand.nextFloat(CellMin[0] + fRadius, CellMax[0] - fRadius);
        mDst[idxDst + 1] = rand.nextFloat(CellMin[1] + fRadius, CellMax[1] - fRadius);
    }
}
