/*
 * Stand-in for the Google Play services account chooser (the resolution of a SIGN_IN_REQUIRED
 * connection result): lists the device's Google accounts (AccountManager, type "com.google") in a
 * ListView (id android.R.id.list); tapping one makes it the app's default account and finishes with
 * RESULT_OK. Leaving without a choice gives RESULT_CANCELED.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;

public class AccountChooserActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Choose an account");
		setResult(RESULT_CANCELED);
		Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		final String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++)
		{
			names[i] = accounts[i].name;
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				GoogleApiClient.setDefaultAccount(AccountChooserActivity.this, names[position]);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}
}
