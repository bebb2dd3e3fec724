/*
 * Android variant of the game that hands its config to the base class, then forces fullscreen
 * display on.
 */
package com.syvolor.tanks.android;

import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;

public class TankReconAndroid extends TankRecon
{

    public TankReconAndroid(Properties config)
    {
        super(config);
        
        config.setBoolean("display.fullscreen", true);
        
    }
    
}
