package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the login and recover-password forms; the hint comes from the layout.
 */
public class HintEditText extends EditText {

	public HintEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
