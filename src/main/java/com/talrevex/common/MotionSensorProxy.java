/*
 * Forwards accelerometer and orientation readings from Android sensors to native code through JNI.
 * The constructor picks the first sensor of each requested type. start and stop register and
 * unregister the listeners only for sensors that were found. Accelerometer callbacks are throttled
 * through lastUpdateTime, and orientation callbacks are passed on for every event.
 */
package com.talrevex.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MotionSensorProxy {
    private SensorManager sensorManager = null;
    private Sensor accelerometerSensor = null;
    private Sensor orientationSensor = null;
    
    /**
     * Shared only by the accelerometer listener, as the time of the last forwarded reading.
     */
    private long lastUpdateTime = 0;
    
    private SensorEventListener orientationListener = new SensorEventListener() {
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}
    	public void onSensorChanged(SensorEvent event) {
    		// The three values are passed on as the sensor reports them, with no scaling.
    		float azimuthR = event.values[0];
    		float pitchR = event.values[1];
    		float rollR = event.values[2];

	    	JNIonOrientationChanged(azimuthR, pitchR, rollR);
    	}
    };

    private SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			
			// Readings that arrive within 100 ms of the last forwarded one are dropped. With
			// SENSOR_DELAY_NORMAL, at most about ten readings per second reach native code.
			if((curTime - lastUpdateTime) > 100) {
				lastUpdateTime = curTime;
				// Dividing by 9.8 expresses m/s² in units of gravity, so a device lying flat reads
				// about 1.0 on the z axis.
				JNIonAcclerometerChanged(event.values[0] / 9.8f, event.values[1] / 9.8f, event.values[2] / 9.8f);
			}
		}

	};

	public MotionSensorProxy(Context context, boolean useAccelerometer, boolean useOrientation) {
		JNIInit();
		
		// Any exception leaves the sensor fields null, and then start and stop do nothing.
		try{
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);	    
		    if(useAccelerometer)
		    	accelerometerSensor = initSensor(Sensor.TYPE_ACCELEROMETER);
		    if(useOrientation)
		    	orientationSensor = initSensor(Sensor.TYPE_ORIENTATION);
		} catch (Exception e) {
		}
	}
	

    /**
     * Returns the first sensor of the given type and logs its properties, or returns null when the
     * device has none.
     */
    private Sensor initSensor(int type) {
	    List<Sensor> sensorList = sensorManager.getSensorList(type);
	    Sensor sensor = null;

	    if (sensorList.size() > 0) {
	    	sensor = sensorList.get(0);
	        String strSensor = "Sensor Name: " + sensor.getName() + "\n";
	        strSensor += "Version: " + String.valueOf(sensor.getVersion()) + "\n";
	        strSensor += "Vendor: " + sensor.getVendor() + "\n";
	        strSensor += "Type: " + String.valueOf(sensor.getType()) + "\n";
	        strSensor += "Max: " + String.valueOf(sensor.getMaximumRange()) + "\n";
	        strSensor += "Resolution: " + String.valueOf(sensor.getResolution()) + "\n";
	        strSensor += "Power: " + String.valueOf(sensor.getPower()) + "\n";
	        strSensor += "Class: " + sensor.getClass().toString();
	        System.out.println(strSensor);
	    }

	    return sensor;
	}
	
	public void start() {
        if (accelerometerSensor != null) {
        	sensorManager.registerListener(accelerometerListener, 
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (orientationSensor != null) {
        	sensorManager.registerListener(orientationListener, 
                    orientationSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
	}
	
	/**
	 * Each listener is unregistered only if its sensor exists, matching what start registered.
	 */
	public void stop() {
        if (accelerometerSensor != null) {
        	sensorManager.unregisterListener(accelerometerListener);
        }
        if (orientationSensor != null) {
        	sensorManager.unregisterListener(orientationListener);
        }
	}
	
	private native void JNIonOrientationChanged(float azimuthR, float pitchR, float rollR);
	private native void JNIonAcclerometerChanged(float x, float y, float z);
	private native void JNIInit();

}
