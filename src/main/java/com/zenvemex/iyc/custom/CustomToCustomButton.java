package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Back button at the foot of an alert page (fragment_alert_view); AlertFragment sets its click.
 */
public class CustomToCustomButton extends Button {

	public CustomToCustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
