/*
 * Watches the accelerometer and measures how long an unbroken run of readings keeps a large Z-axis
 * value, which the sensor callback treats as the camera being held steady. start registers the
 * listener only when an accelerometer exists, and stop unregisters it. Callers poll
 * isStableLongEnough to read the result. The counting methods and that getter share one lock.
 */
package com.alvetec.rdcframework.utility

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class CameraMotionManager(context: Context) : SensorEventListener {

    private val sensorManager : SensorManager
    private val accelerometer : Sensor?
    private val gravity = FloatArray(3)

    private var sampleCount = 0
    private var startTimestamp : Long = 0
    private var elapsedNanos : Long = 0
    private var registered = false

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    @Synchronized
    private fun resetSampleCount() {
        sampleCount = 0
    }

    @Synchronized
    private fun countSample(event: SensorEvent) {

        // The first qualifying sample after a reset restarts the clock, so elapsed time only
        // covers an unbroken run.
        if(0 == sampleCount) {
            // first sample
            startTimestamp = event.timestamp
        }

        elapsedNanos = event.timestamp - startTimestamp
        sampleCount ++
    }

    @get:Synchronized
    val isStableLongEnough: Boolean
        get() = ((0 != sampleCount) && (elapsedNanos / 1000000) > 1000)

    fun isRegistered(): Boolean {
        return registered
    }

    fun start() {

        // Without an accelerometer nothing registers and isRegistered stays false.
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            registered = true
        }

    }

    fun stop() {
        registered = false
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {

            val alpha = 0.8f

            // isolate the force of gravity with the low-pass filter
            gravity[0] = alpha * gravity[0] + (1-alpha) * event.values[0]
            gravity[1] = alpha * gravity[1] + (1-alpha) * event.values[1]
            gravity[2] = alpha * gravity[2] + (1-alpha) * event.values[2]

            // Tests the raw Z reading, not the filtered value: 9.5 counts a sample, while 8.0
            // resets the run.
            if(event.values[2] > 8.83f) {
                // motion is considered stopped if the camera is oriented at an angle such that the force
                // of gravity is found primarily on the Z axis
                countSample(event)
            }
            else {
                resetSampleCount()
            }
        }
    }

    companion object {}
}
