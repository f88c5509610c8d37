package com.zenvemex.iyc.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the screens with an action bar. The screens handle android.R.id.home themselves, so the
 * up arrow is shown on the window's own action bar; a screen that sets its own Toolbar keeps the
 * navigation icon it gives it.
 */
public class BaseActionBarActivity extends AppCompatActivity {

	private boolean hasOwnToolbar;

	@Override
	public void setSupportActionBar(Toolbar toolbar) {
		super.setSupportActionBar(toolbar);
		hasOwnToolbar = toolbar != null;
	}

	/**
	 * Runs after the subclass onCreate, so the action bar exists by then and no window feature
	 * request of a subclass comes after it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (!hasOwnToolbar && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
