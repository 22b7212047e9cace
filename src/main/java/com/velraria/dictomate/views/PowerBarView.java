package com.velraria.dictomate.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view component for display of input volume level.
 */
public class PowerBarView extends View {

	/** The current level. */
	private double powerLevel = -100;

	/** The power bar colour. */
	private int powerBarColour;

	/** The default off colour. */
	private final int defaultOffColour = 0xaacccccc;

	/** The default on colour. */
	private final int defaultOnColour = 0xff0099cc;

	/**
	 * Every constructor starts with the blue on colour.
	 */
	public PowerBarView(final Context context) {
		super(context);
		this.powerBarColour = this.defaultOnColour;
	}

	public PowerBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.powerBarColour = this.defaultOnColour;
	}

	public PowerBarView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.powerBarColour = this.defaultOnColour;
	}

	@Override
	protected void onSizeChanged(final int newWidth, final int newHeight,
			final int oldWidth, final int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		final Paint paint = new Paint();

		// draw black backdrop for image
		canvas.drawColor(0xFF000000);

		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		/*
		 * Border
		 */
		final int startXpos = 2;
		float xpos = startXpos;
		int ypos = 10;
		final int height = ypos + 29;
		// The border spans the canvas width less a 2px margin on each side and 1px for the stroke.
		// It runs from y 10 to 39.
		final float width = canvas.getWidth() - (2 * startXpos) - 1.0f;
		canvas.drawRect(xpos, ypos, xpos + width, height, paint);

		/*
		 * Separator lines
		 */
		for (int counter = 1; counter < 10; counter++) {
			// Nine lines split the border into ten equal cells, one for each 10 units of level.
			xpos = startXpos + (counter * width / 10.0f);
			canvas.drawLine(xpos, ypos, xpos, height, paint);
		}

		/*
		 * Power bar
		 */
		final float amplitudeWidth = (((float) this.powerLevel / 100.0f) + 1.0f) * width;
		// The level maps linearly from -100 (empty) to 0 (full width). For example, -25 on a 200px
		// bar fills 150px. The fill starts 1px inside the border and sits 5px within it
		// vertically.
		xpos = startXpos + 1;
		ypos = 15;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.powerBarColour);
		canvas.drawRect(xpos, ypos, xpos + amplitudeWidth, height - 5, paint);

		super.onDraw(canvas);

	}

	/**
	 * Gets the power level.
	 * 
	 * @return the power level
	 */
	public double getPowerLevel() {
		return this.powerLevel;
	}

	/**
	 * Sets the power level.
	 * 
	 * @param power
	 *            the new power level
	 */
	public void setPowerLevel(final double power) {
		this.powerLevel = power;
		// Redraws so the new level shows at once.
		invalidate();
	}

	/**
	 * Gets the power bar colour.
	 * 
	 * @return the power bar colour
	 */
	public int getPowerBarColour() {
		return this.powerBarColour;
	}

	/**
	 * Sets the power bar colour.
	 * 
	 * @param colour
	 *            the new power bar colour
	 */
	public void setPowerBarColour(final int colour) {
		// The argument selects a colour rather than being one: 0 picks the grey off colour, any
		// other value the blue on colour. No redraw is requested, so the change shows at the next
		// invalidate.
		switch (colour) {
		case 0:
			this.powerBarColour = this.defaultOffColour;
			break;
		default:
			this.powerBarColour = this.defaultOnColour;
			break;
		}
	}

}
