/*
 * Manages a fixed pool of pre-created entities of one type, split between an active list and a
 * stack of free entities. spawn pops from the free stack and despawning pushes back, so nothing is
 * allocated after construction and spawn returns null once the pool is exhausted. Removal swaps
 * the last active entity into the hole, so active order is not preserved. saveGame and loadGame
 * record entity IDs for both lists, and loadGame rebuilds them from entities the world already
 * holds.
 */
package com.syvolor.tanks.world;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class EntityList
{

    public EntityList( int size, int rttiType, World theWorld )
    {

        // Both arrays get the full size so every entity fits in either list.
        m_Free = new Entity[ size ];
        m_NumFree = size;
        m_List = new Entity[ size ];
        m_Size = 0;

        for ( int i = 0; i < size; i++ )
        {

            m_Free[ i ] = theWorld.createEntity( rttiType );

        }

    }

    public void free()
    {

        m_Free = null;
        m_NumFree = 0;
        m_List = null;
        m_Size = 0;

    }

    public void clear()
    {

        // Returns all active entities to the free stack without calling onDespawn, unlike
        // despawn().
        for ( int i = 0; i < m_Size; i++ ) m_Free[ m_NumFree++ ] = m_List[ i ]; 
        m_Size = 0;

    }

    public int size()
    {

        return m_Size;

    }

    public Entity get( int index )
    {

        return m_List[ index ];

    }

    public int capacity()
    {

        return m_Free.length;

    }

    public void saveGame( BinaryWriter memFile ) throws IOException
    {

        // Stream layout: active count, then each ID followed by that entity's own data, then free
        // count and free IDs only.
        memFile.writeInt( m_Size );
        int i;
        for ( i = 0; i < m_Size; i++ )
        {

            Entity e = m_List[ i ];
            memFile.writeInt( e.getID() );
            e.onSaveGame( memFile );

        }

        memFile.writeInt( m_NumFree );
        for ( i = 0; i < m_NumFree; i++ )
        {

            Entity e = m_Free[ i ];
            memFile.writeInt(  e.getID() );

        }
        
    }

    public void loadGame( TankRecon theGame, BinaryReader memFile ) throws IOException
    {

        World world = theGame.getWorld();

        // Active entities are despawned first, then both arrays are overwritten from the stream,
        // so the saved IDs alone decide the final split.
        despawn();

        m_Size = memFile.readInt();

        int i,id;
        for ( i = 0; i < m_Size; i++ )
        {

            id = memFile.readInt();
            Entity e = world.getEntity( id );
            m_List[ i ] = e;
            e.onLoadGame( theGame, memFile );

        }

        m_NumFree = memFile.readInt();
        for ( i = 0; i < m_NumFree; i++ )
        {

            id = memFile.readInt();
            Entity e = world.getEntity( id );
            m_Free[ i ] = e;

        }

    }

    public Entity spawn( int type )
    {

        if ( m_NumFree > 0 )
        {

            // Pops the top of the free stack into the next active slot.
            m_List[ m_Size ] = m_Free[ --m_NumFree ];
            m_List[ m_Size ].onSpawn( type );

            return m_List[ m_Size++ ];

        }
        else return null;

    }

    public void despawn( Entity e )
    {

        for ( int i = 0; i < m_Size; i++ )
        {

            if ( m_List[ i ] == e )
            {

                e.onDespawn();
                m_Free[ m_NumFree++ ] = e;
                // If the removed entity was not last, the last active entity moves into slot i:
                // with size 3 and a match at index 0, index 2 moves to 0 and size becomes 2.
                if ( m_Size-- > 1 ) m_List[ i ] = m_List[ m_Size ];
                
            }

        }

    }

    public void despawn()
    {

        int n = m_Size;
        for ( int i = 0; i < n; i++ )
        {

            m_List[ i ].onDespawn();
            m_Free[ m_NumFree++ ] = m_List[ i ];

        }

        m_Size = 0;

    }

    public Entity findEntity( int id )
    {

        int n = m_Size;
        for ( int i = 0; i < n; i++ ) if ( m_List[ i ].getID() == id ) return m_List[ i ];
        return null;

    }

    public Entity findClosest2d( float x, float y, float fMaxRange )
    {

        Entity closest      = null;
        float  fSqrDistClosest = Float.MAX_VALUE;

        // Squared distances avoid a square root. Strict comparisons exclude an entity exactly at
        // max range, and the first of equally close entities wins.
        float fSqrMaxRange = fMaxRange * fMaxRange;

        int n = m_Size;
        for ( int i = 0; i < n; i++ )
        {

            Entity e = m_List[ i ];
            // Elements 12 and 13 of the local matrix are used as the entity's X and Y position.
            float[] mLocal = e.getLocal().e;
            float fDiffX = x - mLocal[ 12 ];
            float fDiffY = y - mLocal[ 13 ];
            float fSqrDist = fDiffX * fDiffX + fDiffY * fDiffY;

            if ( fSqrDist < fSqrMaxRange && fSqrDist < fSqrDistClosest )
            {

                closest = e;
                fSqrDistClosest = fSqrDist;

            }

        }

        return closest;

    }

    public void update( int tick )
    {

        int n = m_Size;
        // i advances only when the entity stays. When onUpdate returns false, the last entity is
        // swapped into slot i and n shrinks, so slot i is updated next: for A, B, C with A
        // removed, C moves to slot 0 and C then B are updated once each.
        for ( int i = 0; i < n; )
        {

            if ( m_List[ i ].onUpdate( tick ) ) i++;
            else
            {

                m_List[ i ].onDespawn();
                m_Free[ m_NumFree++ ] = m_List[ i ];
                if ( m_Size-- > 1 ) m_List[ i ] = m_List[ m_Size ];               
                n = m_Size;

            }

        }

    }

    public void render( TanksSceneJob rJob )
    {

        int n = m_Size;
        for ( int i = 0; i < n; i++ ) m_List[ i ].onRender( rJob );

    }

    public void closestTargetInView( ClosestRec rec )
    {

        int n = m_Size;
        // Each entity compares itself against rec and updates it in place.
        for ( int i = 0; i < n; i++ ) m_List[ i ].closestTargetInView( rec );

    }

    private Entity[]   m_Free;
    private int        m_NumFree;
    private Entity[]   m_List;
    private int        m_Size;
    
}
