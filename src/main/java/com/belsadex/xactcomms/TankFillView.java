/*
 * Draws a tank picture filled from the bottom to a percentage, with the percentage, or a
 * not-available label, centred over it. The two public setters store the state and redraw at once
 * through doDrawing, which locks the surface canvas, runs draw and posts the result;
 * surfaceCreated triggers the first draw. The label is drawn twice under different clips, black
 * over the empty part and white over the filled part.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TankFillView extends SurfaceView implements SurfaceHolder.Callback {
	private static final boolean D = false;
	private static final String TAG = "TankFillDraw";
	private Paint fillPaint, fillTextPaint, unFillPaint, unFillTextPaint;
	private final SurfaceHolder surfaceHolder;
	/**
	 * Keeps its last value while hasFill is false, so the fill rectangle is still drawn at that
	 * level behind the not-available label.
	 */
	private int fillPercent = 50;
	private boolean hasFill = false;

	public TankFillView(Context context) {
		super(context);
		// Only this constructor turns drawing on.
		setWillNotDraw(false);
		surfaceHolder = this.getHolder();
		init();
	}

	public TankFillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = this.getHolder();
		init();
	}

	public TankFillView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		surfaceHolder = this.getHolder();
		init();
	}

	public void clearFillPercent() {
		hasFill = false;
		doDrawing();
	}

	public void setFillPercent(int value) {
		hasFill = true;
		fillPercent = value;
		doDrawing();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		String fillDisplay;
		if (hasFill) {
			fillDisplay = String.format(getResources().getString(R.string.percentFormatter), fillPercent);
		} else {
			fillDisplay = getResources().getString(R.string.notAvailable);
		}

		// Use fractions of the view height to locate the fillable part of the tank image.
		int topLimit = (int)(0.16333333f * (float)getMeasuredHeight());
		int bottomLimit = (int)(0.82166666f * (float)getMeasuredHeight());
		int area = bottomLimit - topLimit;

		// The fill grows upward from bottomLimit; at 100% it reaches topLimit and at 0% it is
		// empty.
		int fillPosition = topLimit + area - (int)(area * (fillPercent / 100.0f));
		Rect fillRect = new Rect(0, fillPosition, getMeasuredWidth(), bottomLimit);
		Rect unFillRect = new Rect(0, topLimit, getMeasuredWidth(), fillPosition);

		// measure the text at a reference size of 48
		unFillPaint.setTextSize(48);
		Rect bounds = new Rect();
		unFillPaint.getTextBounds(fillDisplay, 0, fillDisplay.length(), bounds);

		// scale the text so it spans a third of the view width
		float desiredWidth = getMeasuredWidth() * 0.33333334f;
		// Text size scales linearly from the reference measurement, for example a 96 px width at
		// size 48 in a 300 px view gives size 50.
		float desiredTextSize =	(48 * desiredWidth / bounds.width());
		fillTextPaint.setTextSize(desiredTextSize);
		unFillTextPaint.setTextSize(desiredTextSize);

		// draw the rectangles first, then the tank image over them
		canvas.drawRect(unFillRect, unFillPaint);
		canvas.drawRect(fillRect, fillPaint);

		Rect drawBounds = new Rect();
		Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.tank_fill, null);
		if (d != null) {
			d.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
			d.draw(canvas);
		}

		unFillPaint.getTextBounds(fillDisplay, 0, fillDisplay.length(), drawBounds);
		// Limits the black label to the empty region.
		canvas.clipRect(unFillRect);
		canvas.drawText(fillDisplay, getMeasuredWidth() / 2,
			getMeasuredHeight() / 2 + drawBounds.height() / 2, unFillTextPaint);

		// the filled part needs a different clip, so replace it
		canvas.clipRect(fillRect, Region.Op.REPLACE);
		canvas.drawText(fillDisplay, getMeasuredWidth() / 2,
			getMeasuredHeight() / 2 + drawBounds.height() / 2, fillTextPaint);
	}

	private void init() {
		surfaceHolder.addCallback(this);

		fillPaint = new Paint();
		fillPaint.setColor(Color.BLUE);
		fillPaint.setStyle(Paint.Style.FILL);

		fillTextPaint = new Paint();
		fillTextPaint.setColor(Color.WHITE);
		fillTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fillTextPaint.setTextAlign(Paint.Align.CENTER);

		unFillPaint = new Paint();
		unFillPaint.setColor(Color.WHITE);
		unFillPaint.setStyle(Paint.Style.FILL);

		unFillTextPaint = new Paint();
		unFillTextPaint.setColor(Color.BLACK);
		unFillTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		unFillTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void doDrawing () {
		// lockCanvas returns null while the surface is not ready, so a setter called early draws
		// nothing until surfaceCreated.
		Canvas canvas = surfaceHolder.lockCanvas(null);
		// the surface may not be available yet
		if (canvas == null)
			return;
		draw(canvas);
		surfaceHolder.unlockCanvasAndPost(canvas);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		doDrawing();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
