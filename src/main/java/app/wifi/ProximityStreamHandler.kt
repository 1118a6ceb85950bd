/*
 * Streams proximity readings to Flutter as booleans. onListen registers for sensor updates, each
 * reading is reduced to near or far, and onCancel unregisters and drops the sink. A device without
 * a proximity sensor gets a single false and no further events.
 */
package app.wifi

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.nitc.recverse.MainActivity
import io.flutter.plugin.common.EventChannel

class ProximityStreamHandler(context: MainActivity) :
    EventChannel.StreamHandler, SensorEventListener {
    private var eventSink: EventChannel.EventSink? = null
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
      eventSink = events
      // The sink is kept even without a sensor, but no listener is registered, so nothing else is
      // sent.
      if (proximitySensor == null) {
        events.success(false)
        return
      }
      sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onCancel(arguments: Any?) {
      sensorManager.unregisterListener(this)
      eventSink = null
    }

    override fun onSensorChanged(event: SensorEvent) {
      // A reading below the sensor's maximum range counts as near. For example, with a 5 cm
      // maximum a reading of 0 is near and 5 is far; an empty values array is reported as far.
      val max = proximitySensor?.maximumRange ?: 5f
      val near = event.values.isNotEmpty() && event.values[0] < max
      eventSink?.success(near)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
