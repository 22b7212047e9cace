package com.velraria.dictomate.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog with a seek bar. Key, title, summary and default come from the element in
 * R.xml.settings that the preference is built with, the range from its android:max. The value is
 * stored as an int under the key.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private SeekBar seekBar;
	private TextView valueText;
	private int max;
	private int defaultValue;
	private int value;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		defaultValue = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", 0);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(this.defaultValue) : (Integer) defaultValue;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		valueText = new TextView(getContext());
		layout.addView(valueText);
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar);
		value = getPersistedInt(defaultValue);
		seekBar.setProgress(value);
		valueText.setText(formatValue(value));
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
		}
	}

	/**
	 * The text shown above the bar for a value.
	 */
	protected String formatValue(int value) {
		return String.valueOf(value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		valueText.setText(formatValue(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
