/*
 * Turns accelerometer readings into pooled AccelerometerEvent objects and posts them to the game's
 * UI event queue. enable registers or unregisters this object as the sensor listener. While it is
 * registered, the platform calls onSensorChanged, which fills an event with the three axis values
 * remapped to the current display rotation and then posts it. The owning AndroidApp supplies the
 * activity used for system services and the game that receives the events.
 */
package com.syvolor.odin.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Surface;

import com.syvolor.odin.Accelerometer;
import com.syvolor.odin.ui.AccelerometerEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidAccelerometer implements Accelerometer, SensorEventListener {
	private AndroidApp				m_App;
	private FreeList				m_Events;
	private boolean					m_bEnabled;

	public AndroidAccelerometer(AndroidApp app) {
		m_App = app;

		// The pool is created with 50 and a creator that builds each AccelerometerEvent with the
		// pool's allocator.
		m_Events = new FreeList(50, new FreeList.Creator() {
			@Override
			public Object create(Allocator allocator) {
				return new AccelerometerEvent(allocator);
			}
		});
	}

	@Override
	public void enable(boolean bEnable) {
		// Acting only on a change keeps repeated enable(true) calls from registering the listener
		// twice, and keeps enable(false) from unregistering when nothing is registered.
		if (bEnable!=m_bEnabled) {
			SensorManager sensorMgr = (SensorManager)m_App.getActivity().getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (bEnable) {
				sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			} else {
				sensorMgr.unregisterListener(this, sensor);
			}
			m_bEnabled = bEnable;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Locks this object while an event is taken from the shared pool and filled.
		synchronized(this) {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER: {
					AccelerometerEvent ae = (AccelerometerEvent)m_Events.alloc();
					// When alloc returns null, this reading is dropped.
					if (ae!=null) {
						ae.action = 0;
						// Display.getRotation exists only from API level 8, so older devices get
						// the raw sensor axes.
						if (Build.VERSION.SDK_INT<8) {
							ae.x = event.values[0];
							ae.y = event.values[1];
							ae.z = event.values[2];
						} else {
							// Remap the sensor axes to the current display rotation
							int rotationIndex = m_App.getActivity().getWindowManager().getDefaultDisplay().getRotation();
							switch(rotationIndex) {
								case Surface.ROTATION_0:
									ae.x = event.values[0];		
									ae.y = event.values[1];	
									ae.z = event.values[2];		
									break;
								// Quarter-turn remap: a reading of (3, 5) becomes x = -5, y = 3.
								// The z axis points out of the screen, so it is the same in every
								// rotation.
								case Surface.ROTATION_90:
									ae.x = -event.values[1];
									ae.y = event.values[0];
									ae.z = event.values[2];
									break;
								case Surface.ROTATION_180:
									ae.x = -event.values[0];
									ae.y = -event.values[1];
									ae.z = event.values[2];
									break;
								case Surface.ROTATION_270:
									ae.x = event.values[1];
									ae.y = -event.values[0];
									ae.z = event.values[2];
									break;
							}
						}
						m_App.getGame().postUIEvent(ae);
					}
				} break;
			}
		}
	}
}
