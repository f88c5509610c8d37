/*
 * Shows the user's editable profile fields. onCreateView inflates the layout, stores the five
 * EditText views in public fields so the hosting activity can read them, and fills the names and
 * nickname from the user given to newInstance. The two password fields are not filled here.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;

/**
 * First page of UserActivity: the user's names, nickname and a password change. UserActivity
 * reads the fields when the user saves; the passwords are only sent when both are filled.
 */
public class UserDataFragment extends Fragment {

	public EditText editTextFirstName;
	public EditText editTextLastName;
	public EditText editTextUsername;
	public EditText editTextOldPass;
	public EditText editTextNewPass;

	private ApplicationUser user;

	public static UserDataFragment newInstance(ApplicationUser user) {
		UserDataFragment fragment = new UserDataFragment();
		fragment.user = user;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_data, container, false);

		// These fields stay null until onCreateView has run, so anything reading them has to wait
		// until the view exists.
		editTextFirstName = (EditText) view.findViewById(R.id.editTextFirstName);
		editTextLastName = (EditText) view.findViewById(R.id.editTextLastName);
		editTextUsername = (EditText) view.findViewById(R.id.editTextUsername);
		editTextOldPass = (EditText) view.findViewById(R.id.editTextOldPass);
		editTextNewPass = (EditText) view.findViewById(R.id.editTextNewPass);

		// With no user, the text fields keep whatever the layout gives them.
		if (user != null) {
			editTextFirstName.setText(user.getFirst_name());
			editTextLastName.setText(user.getLast_name());
			editTextUsername.setText(user.getNickname());
		}
		return view;
	}
}
