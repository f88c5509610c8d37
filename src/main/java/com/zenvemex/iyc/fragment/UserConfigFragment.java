/*
 * Builds the notification settings page from the user given to newInstance. onCreateView inflates
 * the layout and calls bind twice, once for the app configuration and once for the e-mail one.
 * bind sets four switches from that configuration and attaches listeners that write each change
 * back into the NotificationConfiguration object the getter returned. No other state is kept.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.NotificationConfiguration;
import com.zenvemex.iyc.R;

/**
 * Second page of UserActivity: which notifications the user gets, for the app (push) and by
 * e-mail. Each switch changes the user's own NotificationConfiguration, which UserActivity sends
 * with the profile when the user saves.
 */
public class UserConfigFragment extends Fragment {

	private ApplicationUser user;

	public static UserConfigFragment newInstance(ApplicationUser user) {
		UserConfigFragment fragment = new UserConfigFragment();
		// The user lives only in this field, not in the fragment's arguments; when it is null,
		// onCreateView binds nothing and the switches keep their layout state.
		fragment.user = user;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_config, container, false);

		if (user != null) {
			bind(view, R.id.switchAppComments, R.id.switchAppAlerts, R.id.switchAppFollows,
					R.id.switchAppRequests, user.getApp_notifications());
			bind(view, R.id.switchEmailComments, R.id.switchEmailAlerts, R.id.switchEmailFollows,
					R.id.switchEmailRequests, user.getEmail_notifications());
		}
		return view;
	}

	private void bind(View view, int commentsId, int alertsId, int followsId, int requestsId,
			final NotificationConfiguration configuration) {
		CompoundButton comments = (CompoundButton) view.findViewById(commentsId);
		CompoundButton alerts = (CompoundButton) view.findViewById(alertsId);
		CompoundButton follows = (CompoundButton) view.findViewById(followsId);
		CompoundButton requests = (CompoundButton) view.findViewById(requestsId);

		// The switches are set before any listener is attached, so filling in the initial state
		// does not write back into the configuration.
		comments.setChecked(configuration.getComments());
		alerts.setChecked(configuration.getAlerts());
		follows.setChecked(configuration.getFollows());
		requests.setChecked(configuration.getRequests());

		// Each listener captures the configuration passed to this call, so the app switches only
		// change the app flags and the e-mail switches only the e-mail flags.
		comments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configuration.setComments(isChecked);
			}
		});
		alerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configuration.setAlerts(isChecked);
			}
		});
		follows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configuration.setFollows(isChecked);
			}
		});
		requests.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				configuration.setRequests(isChecked);
			}
		});
	}
}
