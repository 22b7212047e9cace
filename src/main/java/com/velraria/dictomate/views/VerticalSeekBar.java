/*
 * Turns the horizontal SeekBar upright by swapping its measured and sized dimensions, rotating the
 * canvas, and mapping touch height to progress.
 */
package com.velraria.dictomate.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched from bottom (0) to top (max).
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Guards the division against a zero height before layout.
				int height = Math.max(getHeight(), 1);
				// The top maps to max: with max 100 and height 200, y 50 gives 100 - 25 = 75;
				// touches outside the view are clamped on the next line.
				int progress = getMax() - (int) (getMax() * event.getY() / height);
				setProgress(Math.max(0, Math.min(getMax(), progress)));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
		}
		return true;
	}
}
