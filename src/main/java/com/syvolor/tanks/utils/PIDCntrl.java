/*
 * Computes a PID-style control output from a stream of error samples, where the integral term is a
 * sliding-window sum over the last queue-size errors held in a power-of-two ring buffer. The
 * constructor sizes the buffer, tune sets the three gains, and update is called once per sample.
 * clear resets the history. onSaveGame and onLoadGame persist only the gains, so a load also
 * clears the history and the next update starts with a zero derivative.
 */
package com.syvolor.tanks.utils;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;

import java.io.IOException;

public class PIDCntrl
{

    public PIDCntrl( int queueShift )
    {
        // A queueShift of 3 gives 8 slots and mask 7, so the index wraps with a bitwise AND
        // instead of a modulo.
        m_QueueSize = 1 << queueShift;
        m_QueueMask = m_QueueSize - 1;
        m_fQueue = new float[ m_QueueSize ];
        clear();
    }

    public void tune( float fP, float fI, float fD )
    {

        m_fP = fP;
        m_fI = fI;
        m_fD = fD;

    }

    public void tune( float[] v )
    {

        m_fP = v[ 0 ];
        m_fI = v[ 1 ];
        m_fD = v[ 2 ];
        
    }

    public float update( float fCurError )
    {

        float fDerivative;
        // On the first sample there is no previous error, so the derivative is zero rather than
        // the difference from a zeroed slot.
        if ( !m_bHasHistory )
        {

            fDerivative = 0.0f;
            m_bHasHistory = true;

        }
        else fDerivative = fCurError - m_fQueue[ m_Index ];

        // m_Index still points at the slot written by the previous call, which is what the
        // derivative used. Advancing to the oldest slot, subtracting it and adding the new error
        // keeps m_fIntegral equal to the sum of the last m_QueueSize errors: with size 4 and
        // errors 1,2,3,4,5, the fifth call drops 1 and gives 2+3+4+5 = 14.
        m_Index = ( m_Index + 1 ) & m_QueueMask;
        m_fIntegral -= m_fQueue[ m_Index ];
        m_fIntegral += fCurError;
        m_fQueue[ m_Index ] = fCurError;

        // The derivative is the raw difference per call, not divided by any time step.
        return m_fP * fCurError + m_fI * m_fIntegral + m_fD * fDerivative;

    }

    public void clear()
    {

        for ( int i = 0; i < m_QueueSize; i++ )
        {

            m_fQueue[ i ] = 0.0f;

        }

        m_Index = 0;
        m_fIntegral = 0.0f;
        m_bHasHistory = false;

    }

    public void onSaveGame( BinaryWriter memFile ) throws IOException
    {

        memFile.writeFloat( m_fP );
        memFile.writeFloat( m_fI );
        memFile.writeFloat( m_fD );

    }

    public void onLoadGame( TankRecon theGame, BinaryReader memFile ) throws IOException
    {

        clear();

        m_fP = memFile.readFloat();
        m_fI = memFile.readFloat();
        m_fD = memFile.readFloat();
        
    }

    private int m_Index;
    private int m_QueueSize;
    private int m_QueueMask;
    private float[] m_fQueue;
    private float m_fIntegral;
    private float m_fP;
    private float m_fI;
    private float m_fD;
    private boolean m_bHasHistory;

}
