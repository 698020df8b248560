/*
 * Draws a background ring, then an arc that starts at the top and runs clockwise in proportion to
 * the progress, then the percentage text centred inside. The colours, text size and stroke width
 * come from the RoundProgress attributes, with defaults. setProgerss clamps the value and asks for
 * a redraw.
 */
package com.melneren.dtv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melneren.dtv.R;

/** A progress ring with its percentage in the middle. */
public class RoundProgress extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private int mBgColor;
	private int mRoundColor;
	private int mRoundTextColor;
	private float mRoundTextSize;
	private float mRoundWidth;
	private int mProgress;

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);
		mBgColor = a.getColor(R.styleable.RoundProgress_bgColor, Color.GRAY);
		mRoundColor = a.getColor(R.styleable.RoundProgress_roundColor, Color.WHITE);
		mRoundTextColor = a.getColor(R.styleable.RoundProgress_roundTextColor, Color.WHITE);
		// The fallbacks 24 and 8 are returned unchanged, so they are pixels, not dp.
		mRoundTextSize = a.getDimension(R.styleable.RoundProgress_roundTextSize, 24);
		mRoundWidth = a.getDimension(R.styleable.RoundProgress_roundWidth, 8);
		a.recycle();
	}

	public void setProgerss(int progress) {
		// Kept within 0–100, so 150 shows 100 and -5 shows 0.
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = mRoundWidth / 2;
		// Inset by half the stroke so that the outer edge of the ring is not clipped at the view's
		// bounds.
		mOval.set(half, half, getWidth() - half, getHeight() - half);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setColor(mBgColor);
		canvas.drawOval(mOval, mPaint);
		mPaint.setColor(mRoundColor);
		// A start of -90 degrees is the top; progress 25 sweeps 360 * 25 / 100 = 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRoundTextColor);
		mPaint.setTextSize(mRoundTextSize);
		String text = mProgress + "%";
		// x centres the measured text width; y puts the baseline half a text size below the
		// middle, raised by half the stroke.
		canvas.drawText(text, (getWidth() - mPaint.measureText(text)) / 2, (getHeight() + mRoundTextSize) / 2 - half, mPaint);
	}
}
