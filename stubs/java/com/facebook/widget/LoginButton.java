/*
 * Stand-in for the Facebook SDK 3.x LoginButton: a Button (XML tag com.facebook.widget.LoginButton).
 * A click opens the active stand-in Session with the read permissions set on it (a token made on
 * the device, state OPENED reported to the session callbacks); a click while it is open closes it.
 * With no android:text in the layout it reads "Log in with Facebook".
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button
{
	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (getText().length() == 0)
		{
			setText("Log in with Facebook");
		}
		super.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
				{
					session.closeAndClearTokenInformation();
				}
				else
				{
					Session.openActiveSession(getContext(), readPermissions);
				}
			}
		});
	}

	public void setReadPermissions(List<String> permissions)
	{
		readPermissions = permissions;
	}
}
