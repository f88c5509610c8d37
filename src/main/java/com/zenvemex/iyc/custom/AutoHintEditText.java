package com.zenvemex.iyc.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * E-mail field of the login form. LoginActivity gives it the e-mails of the device accounts
 * (AccountManager) as its adapter; typing narrows the list.
 */
public class AutoHintEditText extends AutoCompleteTextView {

	public AutoHintEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
