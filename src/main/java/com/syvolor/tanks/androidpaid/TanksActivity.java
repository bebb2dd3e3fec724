/*
 * Android activity that builds the game with a fresh property set at construction, registers it as
 * an app listener, and exposes it through getGame.
 */
package com.syvolor.tanks.androidpaid;

import com.syvolor.odin.Game;
import com.syvolor.odin.Mouse;
import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.android.utils.AndroidProperties;

public class TanksActivity extends AndroidApp
{
    
    
    private TankReconAndroidMarket m_Game;
    
    
    public TanksActivity()
    {
        
        AndroidProperties config = new AndroidProperties(null);
        
        m_Game = new TankReconAndroidMarket(config);
        addAppListener(m_Game);
        
    }
    
    
    public Game getGame()
    {
        
        return m_Game;
        
    }
    
    
    public Mouse getMouse()
    {
        
        // Returns null, so callers must cope with no mouse device here.
        return null;
        
    }
    
    
}
