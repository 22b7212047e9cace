/*
 * Draws audio amplitude waveforms onto bitmaps, turning each sample from 0 to 255 into a vertical
 * line mirrored around a horizontal midline and scaled to half the height. The static generate
 * methods draw one pixel per sample from the right edge leftwards, and generateLastX trims the
 * data to the newest samples that fit. generateCompleteWave spreads a whole recording across the
 * width on a background task and reports the bitmap to a delegate. One static Paint is shared by
 * all calls and instances, and each draw sets its colour first.
 */
package com.velraria.dictomate.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.SeekBar;

import com.velraria.dictomate.metadata.db.Recording;

import java.util.ArrayList;
import java.util.Arrays;

public class WaveGenerator {
	private static Paint paint = new Paint();
	static {
		paint.setStrokeWidth(1);
	}
	private Canvas mycanvas;
	private Bitmap bitmap;
	private Recording recording;
	private SeekBar seekbar;

	/**
	 * Changes the shared paint, but generate sets its own colour on every call.
	 */
	public void setRecordingColours() {
		paint.setColor(Color.rgb(51, 181, 229));
	}

	public void setPauseColours() {
		paint.setColor(Color.rgb(51, 181, 229));
	}

	/**
	 * Keeps only the newest samples when there are more than the canvas is wide: with 500 samples
	 * and a 300-pixel canvas, samples 200 to 499 are drawn.
	 */
	public static Canvas generateLastX(int[] tempWaveData, Bitmap bitmap,
			int width, int height) {
		Canvas tempCanvas = new Canvas(bitmap);
		if (tempWaveData == null || tempWaveData.length == 0) {
			return tempCanvas;
		}
		int sizeOfDataSet = tempWaveData.length;
		int sizeOfCanvas = tempCanvas.getWidth();

		// If the canvas is bigger than the dataset
		if (sizeOfDataSet < sizeOfCanvas) {
			tempCanvas = generate(tempWaveData, bitmap, width, height, "#33B5E5");
		} else {
			int[] croppedArray = Arrays.copyOfRange(tempWaveData,
					sizeOfDataSet - sizeOfCanvas, sizeOfDataSet);
			tempCanvas = generate(croppedArray, bitmap, width, height, "#33B5E5");
		}

		return tempCanvas;

	}

	public static Canvas generate(int[] tempWaveData, Bitmap bitmap) {
		return generate(tempWaveData, bitmap, bitmap.getWidth(),
				bitmap.getHeight(), "#33B5E5");
	}

	public static Canvas generate(int[] tempWaveData, Bitmap bitmap, int width,
			int height, String colour) {
		Canvas tempCanvas = new Canvas(bitmap);
		paint.setColor(Color.parseColor(colour));
		if (tempWaveData == null || tempWaveData.length == 0) {
			return tempCanvas;
		}

		// A sample v gives a line from heightA - v/255*heightA down to its mirror below the
		// midline. With height 100 and v 51, heightA is 50 and the line runs from 40 to 60, while
		// v 255 fills 0 to 100.
		int heightA = height / 2;
		int sizeOfArray = tempWaveData.length - 1;
		// Starts at the canvas's right edge and moves one pixel left per sample, so the newest
		// sample is rightmost and samples past the left edge fall off the canvas.
		int x = tempCanvas.getWidth();
		tempCanvas.drawLine(0, heightA, width, heightA, paint);
		while (sizeOfArray > 0) {
			// height is 255 the max for the array at current.
			float heightB = heightA - ((float) tempWaveData[sizeOfArray] / 255)
					* heightA;
			float start = heightA - heightB + heightA;
			tempCanvas.drawLine(x, start, x, heightB, paint);
			sizeOfArray--;
			x--;
		}
		return tempCanvas;
	}

	/**
	 * The finished bitmap arrives later through delegate.processFinish, called from onPostExecute
	 * on the UI thread.
	 */
	public Canvas generateCompleteWave(ArrayList<Integer> tempWaveData, int width,
			int height, IAsyncResponse delegate, Bitmap bitmap) {
		GenerateCompleteWaveBackground generateCompleteWaveBackground = new GenerateCompleteWaveBackground(
				delegate);
		generateCompleteWaveBackground.execute(tempWaveData, width, height,
				bitmap);
		return this.mycanvas;
	}

	private class GenerateCompleteWaveBackground extends
			AsyncTask<Object, Void, Bitmap> {
		public IAsyncResponse delegate = null;

		public GenerateCompleteWaveBackground(IAsyncResponse delegate) {
			this.delegate = delegate;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Params arrive untyped in the order data, width, height, bitmap, matching the execute
			// call above.
			ArrayList<Integer> tempWaveData = (ArrayList<Integer>) params[0];
			int width = (Integer) params[1];
			int height = (Integer) params[2];
			// Also stores the bitmap in the outer class's bitmap field.
			bitmap = (Bitmap) params[3];

			Canvas tempCanvas = new Canvas(bitmap);
			if (tempWaveData == null || tempWaveData.size() == 0) {
				return bitmap;
			}
			int heightA = height / 2;
			float x = 0;
			// Samples are spread evenly across the width: 600 samples over 300 pixels give a
			// 0.5-pixel step, so lines can share a pixel column.
			float widthStepPerFrame = (float) width
					/ tempWaveData.size();
			paint.setColor(Color.rgb(51, 181, 229));
			tempCanvas.drawLine(0, heightA, width, heightA, paint);
			for (int i = 0; i < tempWaveData.size(); i++) {
				// height is 255 the max for the array at current.
				float heightB = heightA - ((float) tempWaveData.get(i) / 255)
						* heightA;
				float start = heightA - heightB + heightA;
				tempCanvas.drawLine(x, start, x, heightB, paint);
				x = x + widthStepPerFrame;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			this.delegate.processFinish(bitmap);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

	public static Bitmap addPadding(Bitmap bmp, int padding) {
		return addPadding(bmp, padding, padding);
	}

	/**
	 * A padding of zero is raised to one pixel. The pads are new, initially transparent ARGB_8888
	 * bitmaps, so the result is leftPadding plus bmp's width plus rightPadding wide.
	 */
	public static Bitmap addPadding(Bitmap bmp, int leftPadding,
			int rightPadding) {
		if (leftPadding == 0) {
			leftPadding = 1;
		}
		if (rightPadding == 0) {
			rightPadding = 1;
		}
		Bitmap leftPad = Bitmap.createBitmap(leftPadding, bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Bitmap rightPad = Bitmap.createBitmap(rightPadding, bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		leftPad = concatenateBitmaps(leftPad, bmp);
		leftPad = concatenateBitmaps(leftPad, rightPad);
		return leftPad;
	}

	/**
	 * Places bmp2 to the right of bmp1 on a new bitmap as tall as the taller of the two; if either
	 * is null, bmp1 is returned unchanged.
	 */
	private static Bitmap concatenateBitmaps(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = bmp1;
		if (bmp1 != null && bmp2 != null) {
			int height = bmp1.getHeight();
			if (height < bmp2.getHeight()) {
				height = bmp2.getHeight();
			}
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth() + bmp2.getWidth(),
					height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, 0, 0, null);
			canvas.drawBitmap(bmp2, bmp1.getWidth(), 0, null);
		}
		return bmOverlay;
	}
}
