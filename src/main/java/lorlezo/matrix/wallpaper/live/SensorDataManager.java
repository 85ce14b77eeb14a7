package lorlezo.matrix.wallpaper.live;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener of the engine: each reading hands the change of x and y since the
 * previous reading to MyWallpaperService.AccelerometerOffset. The first reading only sets the start.
 */
public class SensorDataManager implements SensorEventListener {

	private boolean _hasReading = false;
	private float _lastX;
	private float _lastY;

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		if (_hasReading)
			MyWallpaperService.AccelerometerOffset(x - _lastX, y - _lastY);
		_hasReading = true;
		_lastX = x;
		_lastY = y;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
