/*
 * Reports device facts to the engine by querying Android system services and the activity's
 * configuration on each call. The touch screen and simulator answers are fixed instead. Every
 * query goes through the app's activity, so the activity must exist whenever a method runs,
 * including in the constructor, which logs the device ID straight away.
 */
package com.syvolor.odin.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syvolor.odin.DeviceInfo;

public class AndroidDeviceInfo implements DeviceInfo {
    
    /**
     * App whose activity is used for every system-service and configuration lookup.
     */
    AndroidApp m_App;
    
    public AndroidDeviceInfo(AndroidApp app) {
	m_App = app;
	
	// Logging here forces a device ID lookup during construction, so the activity and its content
	// resolver must already be available.
	app.getLogger().info("DeviceID: " + getDeviceID());
    }

    @Override
    public String getDeviceID() {
	Activity activity = m_App.getActivity();
	
        // The telephony ID is preferred; it is skipped when the service is missing or returns
        // null.
        TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelephonyMgr != null) {
            String result = mTelephonyMgr.getDeviceId();
            if(result != null) {
        	return result;
            }
        }
        
        // Fall back to the secure Android ID
        String result = Settings.Secure.getString(activity.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        // May still be null if the secure setting is absent.
        return result;
    }

    @Override
    public String getDeviceName() {
	// Builds "PRODUCT(MANUFACTURER:DEVICE:MODEL)"; for example, product p, maker m, device d and
	// model x give "p(m:d:x)".
	String result = Build.PRODUCT + 
		"(" + Build.MANUFACTURER +
		":" + Build.DEVICE +
		":" + Build.MODEL + 
		")";
		
	return result;
    }
    
    @Override
    public long getFreeMemory() {
	// A fresh MemoryInfo is filled on each call, so the value reflects the system at that moment;
	// availMem is in bytes.
	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	ActivityManager activityManager =
		(ActivityManager) m_App.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	activityManager.getMemoryInfo(mi);
	
	return mi.availMem;
    }
    
    @Override
    public boolean hasAccelerometer() {
	// Starts true and is cleared when either the sensor service or a default accelerometer is
	// missing.
	boolean result = true;
	
	SensorManager sensorMgr =
		(SensorManager) m_App.getActivity().getSystemService(Context.SENSOR_SERVICE);
	if(sensorMgr != null) {
	    Sensor acceleromter = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    if(acceleromter == null) {
		result = false;
	    }
	} else {
	    result = false;
	}
	
	return result;
    }

    @Override
    public boolean hasDPad() {
	Configuration config = m_App.getActivity().getResources().getConfiguration();
	// Only D-pad navigation counts here; a trackball is reported by hasTrackpad instead.
	return (config.navigation == Configuration.NAVIGATION_DPAD);
    }

    @Override
    public boolean hasRealKeyboard() {
	Configuration config = m_App.getActivity().getResources().getConfiguration();
	// Any keyboard type other than "no keys", including a 12-key pad, counts as a real keyboard.
	return (config.keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    @Override
    public boolean hasTouchScreen() {
	// Reported true on every device without checking the configuration.
	return true;
    }

    @Override
    public boolean hasTrackpad() {
	Configuration config = m_App.getActivity().getResources().getConfiguration();
	// Trackball navigation is what this reports as a trackpad.
	return (config.navigation == Configuration.NAVIGATION_TRACKBALL);
    }
    
    @Override
    public boolean isSimulator() {
	return false;
    }
}
