/*
 * Stores a slider position as an int between min and max. The SeekBar itself runs from 0 to max -
 * min and each position is shifted by min, so with min 15 and max 90, progress 25 means 40. The
 * value is loaded once in onSetInitialValue, copied into the bar on each bind, and saved only for
 * user moves that the change listener accepts.
 */
package lorlezo.matrix.wallpaper.live;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference that shows a SeekBar and saves its position as an int from android:min to
 * android:max, both set in the preferences xml.
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int _min;
	private final int _max;
	private int _value;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		_min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		_max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setWidgetLayoutResource(R.layout.slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is saved yet, getPersistedInt falls back to _value, which is still 0 at
		// this point.
		_value = restorePersistedValue ? getPersistedInt(_value) : (Integer) defaultValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.slider);
		// The listener is detached while max and progress are set. setMax comes first because
		// progress is clamped to the current max.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(_max - _min);
		seekBar.setProgress(_value - _min);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = _min + progress;
		if (fromUser && callChangeListener(value)) {
			_value = value;
			persistInt(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
