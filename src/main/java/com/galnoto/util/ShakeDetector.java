/*
 * Detects shakes from sensor events by subtracting a slowly tracked gravity estimate and counting
 * readings whose largest component exceeds 3. startTime and moveCount form a timing window: two
 * qualifying readings within 500 ms make one shake, then the window resets.
 */
package com.galnoto.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    
    
    private static final int MIN_SHAKE_ACCELERATION = 3;

    private static final int MAX_SHAKE_DURATION = 500;
        
    private static final int MIN_MOVEMENTS = 2;
        
    private float[] mGravity = { 0, 0, 0 };

    private float[] mLinearAcceleration = { 0, 0, 0 };
        
    public interface OnShakeListener {
        public void onShake();
    }

    long startTime = 0;
    int moveCount = 0;
        
    private OnShakeListener mShakeListener;
        
    public ShakeDetector(OnShakeListener shakeListener) {
        mShakeListener = shakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * The first completed shake is swallowed. From zero gravity, a steady Z reading of 9.8 gives
     * linear values 7.84, then 6.27, so filter warm-up alone completes one.
     */
    private boolean mIsFirstShake = true;
    
    @Override
    public void onSensorChanged(SensorEvent event) {
	
	setCurrentAcceleration(event);

	// Movement
	double maxLinearAcceleration = getMaxCurrentLinearAcceleration();

	// Minimum movement to be a shake
	if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION) {
	    long now = System.currentTimeMillis();

	    if (startTime == 0) {
		startTime = now;
	    }

	    long elapsedTime = now - startTime;

	    // A late reading only resets the window without being counted.
	    if (elapsedTime > MAX_SHAKE_DURATION) {
		resetShakeDetection();
	    } else {
		++moveCount;
		if (moveCount >= MIN_MOVEMENTS) {
		    if (!mIsFirstShake) {
			mShakeListener.onShake();
		    }
		    mIsFirstShake = false;
		    resetShakeDetection();
		}
	    }
	}
    }

    private void setCurrentAcceleration(SensorEvent event) {
        // Each event moves gravity 20% toward the raw reading.
        final float alpha = 0.8f;
        
        mGravity[X] = alpha * mGravity[X] + (1 - alpha) * event.values[X];
        mGravity[Y] = alpha * mGravity[Y] + (1 - alpha) * event.values[Y];
        mGravity[Z] = alpha * mGravity[Z] + (1 - alpha) * event.values[Z];

        mLinearAcceleration[X] = event.values[X] - mGravity[X];
        mLinearAcceleration[Y] = event.values[Y] - mGravity[Y];
        mLinearAcceleration[Z] = event.values[Z] - mGravity[Z];
    }
    
    private float getMaxCurrentLinearAcceleration() {
        // Components are compared signed, so movement in a negative direction never qualifies.
        float maxLinearAcceleration = mLinearAcceleration[X];
        if (mLinearAcceleration[Y] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Y];
        }
        if (mLinearAcceleration[Z] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Z];
        }
        return maxLinearAcceleration;
    }
    
    private void resetShakeDetection() {
        startTime = 0;
        moveCount = 0;
    }

}
