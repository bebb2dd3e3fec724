/*
 * Spawns a shuffled queue of entity types through an EntityList while capping how many of its
 * spawns are alive at once. addType queues types, reset() reshuffles and restarts, spawn() takes
 * the next type, and exploded entities free their slots. The list is finished once every type is
 * spawned and the entity list is empty.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;
import java.util.Vector;

public class SpawnList {

    private EntityList m_EntityList;
    private int[] m_SpawnList;
    private int m_MaxSpawned;
    private int m_NumSpawned;
    private Vector m_AliveList;

    public SpawnList(EntityList entityList) {
        m_EntityList = entityList;
        m_SpawnList = new int[0];
        m_MaxSpawned = 4;
        m_NumSpawned = 0;
        m_AliveList = new Vector();
    }

    public void setMaxSpawned(int max) {
        m_MaxSpawned = max;
    }

    /**
     * New types go in front: with [A], addType(B, 2) gives [B, B, A].
     */
    public void addType(int type, int count) { 
        int[] newList = new int[m_SpawnList.length + count];

        for (int i = 0; i < count; ++i) {
            newList[i] = type;
        }
        System.arraycopy(m_SpawnList, 0, newList, count, m_SpawnList.length);

        m_SpawnList = newList;
    }

    public void reset() {
        m_NumSpawned = 0;
        m_AliveList.removeAllElements();
        MathUtils.Shuffle(m_SpawnList, m_SpawnList.length, 5);
    }

    /**
     * The types are written without a count, so onLoadGame reads back only as many entries as the
     * list already holds, and the same addType calls must come before loading.
     */
    public void onSaveGame(BinaryWriter memFile) throws IOException {
        int i;

        for (i = 0; i < m_SpawnList.length; ++i) {
            memFile.writeInt(m_SpawnList[i]);
        }
        memFile.writeInt(m_NumSpawned);

        int numAlive = m_AliveList.size();
        memFile.writeInt(numAlive);
        for (i = 0; i < numAlive; ++i) {
            Entity e = (Entity) m_AliveList.elementAt(i);
            memFile.writeInt((e != null ? e.getID() : -1));
        }
    }

    public void onLoadGame(TankRecon theGame, BinaryReader memFile) throws IOException {
        int i;

        World world = theGame.getWorld();

        for (i = 0; i < m_SpawnList.length; ++i) {
            m_SpawnList[i] = memFile.readInt();
        }
        m_NumSpawned = memFile.readInt();

        int numAlive = memFile.readInt();
        m_AliveList.removeAllElements();
        for (i = 0; i < numAlive; ++i) {
            m_AliveList.addElement(world.getEntity(memFile.readInt()));
        }
    }

    boolean isFinished() {
        if (m_NumSpawned >= m_SpawnList.length) {
            if (m_EntityList.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the alive cap is reached, every type is already spawned or the entity list
     * fails to spawn; the counter advances only on success, so a failed type is retried on the
     * next call.
     */
    public Entity spawn() {
        Entity entity = null;

        if (m_AliveList.size() < m_MaxSpawned) {
            if (m_NumSpawned < m_SpawnList.length) {
                entity = m_EntityList.spawn(m_SpawnList[m_NumSpawned]);
                if (entity != null) {
                    m_AliveList.addElement(entity);
                    m_NumSpawned++;
                }
            }
        }

        return entity;
    }

    /**
     * Frees one alive slot if this list spawned the entity; otherwise nothing changes.
     */
    public void onEntityExplode(Entity entity) {
        m_AliveList.removeElement(entity);
    }
}
