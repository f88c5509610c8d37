package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon of a home grid cell. The cell (its parent) takes the click; the icon only mirrors the
 * parent's pressed state so that its state-list tint changes while the cell is pressed.
 */
public class HomeButton extends ImageView {

	public HomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
		setDuplicateParentStateEnabled(true);
	}
}
