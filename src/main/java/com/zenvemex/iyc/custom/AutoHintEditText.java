package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * E-mail field of the login form. LoginActivity gives it the e-mails of the device accounts
 * (AccountManager) as its adapter; the list drops down as soon as the field gets the focus, and
 * typing narrows it.
 */
public class AutoHintEditText extends AutoCompleteTextView {

	public AutoHintEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		// An empty field already offers every account e-mail.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null && getAdapter().getCount() > 0 && getWindowToken() != null) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
