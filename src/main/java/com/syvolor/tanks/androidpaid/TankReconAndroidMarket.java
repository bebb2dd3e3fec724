/*
 * Configures the paid store build of the game and opens a store listing when asked to buy the
 * sequel. The constructor lets the parent classes apply their settings first, then overrides the
 * package name and feature flags in the same config.
 */
package com.syvolor.tanks.androidpaid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.android.TankReconAndroid;

public class TankReconAndroidMarket extends TankReconAndroid
{
    
    
    public TankReconAndroidMarket(Properties config)
    {
        super(config);
        
        config.setProperty("app.package", "com.syvolor.tanks.androidpaid");
        config.setBoolean("tanks.lite", false);
        config.setBoolean("tanks.admob", false);
        config.setBoolean("android.market", true);
        
    }
    
    
    @Override
    public void openPurchaseTankrecon2()
    {
        
        AndroidApp app = (AndroidApp)getApp();
        Activity activity = app.getActivity();
        
        // Any failure to start the store view, such as no activity handling the market scheme, is
        // swallowed so the game keeps running.
        try
        {
        
            Intent intent = new Intent(Intent.ACTION_VIEW); 
            
            intent.setData(Uri.parse("market://details?id=com.syvolor.tankrecon2"));
            
            activity.startActivity(intent);
            
        }
        catch (Exception e)
        {}
        
    }
    
}
