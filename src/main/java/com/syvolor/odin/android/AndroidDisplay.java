/*
 * Exposes screen size and orientation control for the activity's window. Width and height are read
 * once from the default display's metrics in the constructor and cached, so later rotation or
 * resizing does not refresh them. Orientation is translated between the engine's codes (0 sensor,
 * 1 landscape, 2 portrait) and the activity's requested orientation.
 */
package com.syvolor.odin.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import com.syvolor.odin.Display;

public class AndroidDisplay implements Display {
    
    private AndroidApp m_App;
    private int m_Width;
    private int m_Height;
    
    public AndroidDisplay(AndroidApp app) {
	m_App = app;
	
	Activity activity = app.getActivity();
	DisplayMetrics dm = new DisplayMetrics();
	activity.getWindowManager().
		getDefaultDisplay().getMetrics(dm);
	// Pixel size is captured once here; getWidth and getHeight return these cached values.
	m_Width  = dm.widthPixels;
	m_Height = dm.heightPixels;
    }
    
    @Override
    public void destroy() {}
    
    @Override
    public int getWidth() {
	return m_Width;
    }

    @Override
    public int getHeight() {
	return m_Height;
    }

    @Override
    public int getOrientation() {
	// Any requested orientation other than plain landscape or portrait, such as sensor or
	// unspecified, reports 0.
	int result = 0;
	
        int orientation = m_App.getActivity().getRequestedOrientation();
        switch(orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            result = 1;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            result = 2;
            break;
        };
        
        return result;
    }

    @Override
    public void setOrientation(int value) {
	// A value outside 0 to 2 matches no case, so 0 is passed to the activity unchanged.
	int orientation = 0;
	
        switch(value) {
        case 0:
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            break;
        case 1:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case 2:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        };
        
        m_App.getActivity().setRequestedOrientation(orientation);
    }
}
