package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvemex.iyc.ApplicationController;

/**
 * Three dots that open an alert row's actions (the toggle of the slide-expandable list). They are
 * grey, and take the jurisdiction's button colour while highlighted, i.e. while the row is open:
 * the list wrapper marks its toggle selected when the row opens.
 */
public class PointsColored extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean highlighted = false;

	public PointsColored(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setHighlighted(selected);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Three dots stacked vertically in the middle of the view.
		float radius = Math.min(width / 2f, height / 9f);
		float cx = getPaddingLeft() + width / 2f;
		paint.setColor(highlighted ? ApplicationController.getApplication().getButtonColor() : Color.GRAY);
		for (int i = 0; i < 3; i++) {
			float cy = getPaddingTop() + height / 2f + (i - 1) * radius * 3;
			canvas.drawCircle(cx, cy, radius, paint);
		}
	}
}
