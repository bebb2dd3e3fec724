/*
 * Shared color constants as four-byte arrays ending in 0xff, sixteen-byte arrays holding four
 * back-to-back copies of them, and two float colors. The static block fills the copies once at
 * class load, before any other code can read them.
 */
package com.syvolor.tanks.graphics;

public final class Colors
{
    
    
    /**
     * These arrays are shared, so writing into one changes it for every user, and the _X4 copies,
     * made only once, would not follow.
     */
    public final static byte[] RED = { (byte)0xff,              0,              0, (byte)0xff};
    public final static byte[] ORANGE = { (byte)0xff, (byte)0x7f,              0, (byte)0xff };
    public final static byte[] GREEN = { (byte)0, (byte)0xff, (byte)0, (byte)0xff };
    public final static byte[] BLUE = { (byte)0, (byte)0, (byte)0xff, (byte)0xff };
    public final static byte[] YELLOW = { (byte)0xff, (byte)0xff, (byte)0, (byte)0xff };
    public final static byte[] PINK = { (byte)0xff, (byte)0, (byte)0xff, (byte)0xff };
    public final static byte[] WHITE = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
    public final static byte[] GREY = {(byte)0x8f, (byte)0x8f, (byte)0x8f, (byte)0xff};
    
    /**
     * Each _X4 array holds four copies of its base color, e.g. RED_X4 bytes 0-3, 4-7, 8-11 and
     * 12-15 all equal RED.
     */
    public final static byte[] RED_X4 = new byte[16];
    public final static byte[] ORANGE_X4 = new byte[16];
    public final static byte[] GREEN_X4 = new byte[16];
    public final static byte[] BLUE_X4 = new byte[16];
    public final static byte[] YELLOW_X4 = new byte[16];
    public final static byte[] PINK_X4 = new byte[16];
    public final static byte[] WHITE_X4 = new byte[16];
    
    /**
     * Float forms use 0 to 1 per channel instead of bytes.
     */
    public final static float[] BLACK4f = new float[]{0, 0, 0, 1};
    public final static float[] WHITE4f = new float[]{1, 1, 1, 1};
    
    
    static
    {
        
        for (int i = 0; i < 4; i++)
        {
            System.arraycopy(RED, 0, RED_X4, i*4, 4);
            System.arraycopy(ORANGE, 0, ORANGE_X4, i*4, 4);
            System.arraycopy(GREEN, 0, GREEN_X4, i*4, 4);
            System.arraycopy(BLUE, 0, BLUE_X4, i*4, 4);
            System.arraycopy(YELLOW, 0, YELLOW_X4, i*4, 4);
            System.arraycopy(PINK, 0, PINK_X4, i*4, 4);
            System.arraycopy(WHITE, 0, WHITE_X4, i*4, 4);
        }
        
    }
    
            
}
