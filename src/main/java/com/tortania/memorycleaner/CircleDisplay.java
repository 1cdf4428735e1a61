/*
 * Draws a ring gauge: a faint full disc in the chosen color, then a pie slice from the top
 * sweeping phase × value / maxValue of the circle, then an optional white disc that hollows the
 * slice into a ring, then the value as centered text. The setters only store fields or paint
 * settings and none calls invalidate, so their effect shows on the next draw. showValue stores
 * value and total, then either redraws at full phase or runs an animator that moves phase from 0
 * to 1, so the arc and the text grow together.
 */
package com.tortania.memorycleaner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring whose filled arc is value / maxValue, with the value as text in its middle.
 */
public class CircleDisplay extends View {
	private float value = 0f;
	private float maxValue = 100f;
	/** Share of the value drawn so far, 0..1 while animating. */
	private float phase = 1f;
	private int animDuration = 1000;
	private float valueWidthPercent = 50f;
	private boolean drawInnerCircle = true;
	private boolean drawText = true;
	private boolean touchEnabled = true;
	private float stepSize = 1f;
	private int formatDigits = 0;
	private String unit = "";
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();

	public CircleDisplay(Context context) {
		this(context, null);
	}

	public CircleDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		innerPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setColor(Color.GRAY);
		setTextSize(24f);
	}

	public void setAnimDuration(int durationMillis) {
		animDuration = durationMillis;
	}

	public void setValueWidthPercent(float percent) {
		valueWidthPercent = percent;
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
	}

	public void setColor(int color) {
		arcPaint.setColor(color);
		textPaint.setColor(color);
		backPaint.setColor(color);
		// setColor also replaces the alpha with the color's own, so the alpha of 50 out of 255 has
		// to come after it to keep the background disc faint.
		backPaint.setAlpha(50);
	}

	public void setDrawText(boolean enabled) {
		drawText = enabled;
	}

	public void setDrawInnerCircle(boolean enabled) {
		drawInnerCircle = enabled;
	}

	public void setFormatDigits(int digits) {
		formatDigits = digits;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setStepSize(float stepSize) {
		this.stepSize = stepSize;
	}

	public void showValue(float toShow, float total, boolean animated) {
		value = toShow;
		maxValue = total;
		if (!animated) {
			phase = 1f;
			invalidate();
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(animDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phase = (float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		box.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		canvas.drawCircle(centerX, centerY, radius, backPaint);
		// Angle 270 is the top of the circle; with value 25, maxValue 100 and phase 0.5 the sweep
		// is 360 × 0.5 × 0.25 = 45 degrees, clockwise.
		canvas.drawArc(box, 270f, 360f * phase * value / maxValue, true, arcPaint);
		if (drawInnerCircle) {
			// The inner disc covers all but valueWidthPercent of the radius: at 50 on a 100 px
			// radius it has radius 50, leaving a 50 px ring.
			canvas.drawCircle(centerX, centerY, radius * (100f - valueWidthPercent) / 100f, innerPaint);
		}
		if (drawText) {
			// The text follows the animation as well; with formatDigits 0 and value 25 at phase
			// 0.5 it reads "13", because %.0f rounds 12.5 half up.
			String text = String.format("%." + formatDigits + "f", value * phase) + unit;
			// ascent is negative and descent positive, so subtracting half their sum lowers the
			// baseline by half the glyph height and centers the text on centerY.
			canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
		}
	}
}
